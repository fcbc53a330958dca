/*
 * Hosts the app's task screens behind a Firebase sign-in. onCreate either asks the user to log in
 * or skip, or goes straight to userIsSignedIn. The auth listener registered in onStart calls
 * userIsSignedIn again, so the bSignedIn flag lets the layout, drawers, filter menus and calendar
 * loader be built only once. Screens are fragments swapped into one container through openScreen
 * and openFragment: the left drawer chooses among them, and the right drawer holds a filter made
 * of urgent/important checkboxes and context, project and tag menus fed live from the database.
 * The shared FilterData is handed to the application globals and DbManager, saved on pause, and
 * every change passes through applyFilter. An uncaught-exception handler writes crash details to
 * the database before passing the crash on.
 */
package com.ixmetra.gtd;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArraySet;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmetra.gtd.model.FilterData;
import com.ixmetra.gtd.model.MetaDataItem;
import com.ixmetra.gtd.utils.CalendarCursorLoaderHelper;
import com.ixmetra.gtd.utils.DataLoader;
import com.ixmetra.gtd.utils.DbManager;
import com.ixmetra.gtd.utils.EnumScreenType;
import com.ixmetra.gtd.utils.FilterStateListener;
import com.ixmetra.gtd.utils.GTDFragmentManager;
import com.ixmetra.gtd.utils.Notifier;
import com.ixmetra.gtd.utils.PermissionUtil;
import com.ixmetra.gtd.utils.TextDateUtils;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the selection listener for all four drawer NavigationViews, as the GTDFragmentManager
 * that fragments use to open screens, and as the receiver of the calendar permission result.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        GTDFragmentManager, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Preference key under which the last seen version code is stored in this activity's private
     * preferences; a missing key reads as 0, which userIsSignedIn treats as a first run.
     */
    private final static String      VERSION_CODE = "version_code",
                                     TAG          = "MainActivity";
    /**
     * Passed to Notifier.vibrate on every options-menu and drawer selection.
     */
    public  final static long        VIBRATION_TIME = 20;
    /**
     * Request code given to requestPermissions; onRequestPermissionsResult acts only on this
     * value.
     */
    private final static int         CALENDAR_PERMISSION_CODE = 1;
    /**
     * Key of a Boolean in the GtdApp globals, written by both permission methods and read when the
     * calendar helper is created.
     */
    public  final static String      PERMISSION_GRANTED = "PERMISSION_GRANTED";
    /**
     * Used both as the intent extra name read at startup and as the GtdApp global key updated on
     * every screen change.
     */
    public  final static String      SCREEN_TYPE = "SCREEN_TYPE";
    public  final static String      SCREEN_TYPE_SRC = "SCREEN_TYPE_SRC";

    private FloatingActionButton fab;
    private FragmentManager      fragmentManager;
    private GTDBaseFragment      currentFragment;
    private CheckBox             checkBoxUrgent, checkBoxImportant;
    private Button               buttonReset;
    private FilterData           filterData;
    /**
     * Fragments that react to filter changes; an ArraySet keeps a fragment only once, however
     * often it registers.
     */
    private final Set<FilterStateListener> mFilterStateListeners;
    private NavigationView       navigationViewRight, navigationView, navigationMenuCtx, navigationMenuProj, navigationMenuTag;
    /**
     * bSignedIn becomes true the first time userIsSignedIn builds the UI and is never reset, so
     * later calls skip that setup.
     */
    private boolean              bFilterVisible, bSignedIn;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private FirebaseAuth         mFirebaseAuth;
    private FirebaseUser         mFirebaseUser;
    private ActionBarDrawerToggle toggle;
    /**
     * Stays null until the signed-in setup has run; the permission callback checks it before
     * touching the loader.
     */
    private CalendarCursorLoaderHelper calendarCursorLoaderHelper;
    private Toolbar toolbar;
    /**
     * Kept so onDestroy can detach exactly these listeners from the three database roots.
     */
    private ValueEventListener contextMenuListener, projectMenuListener, tagMenuListener;

    private final String         ADMOB_ID                 =
            "ca-app-pub-0000000000000000~0000000000";
    private final String         ADMOB_JED_REKL_ID        =
            "ca-app-pub-0000000000000000/0000000000";
    /**
     * Static, so it survives activity recreation: DbManager.convertMeta runs at most once per
     * process.
     */
    private static boolean       bConvert = true;
    private AdView mAdView;

    static {
        // Runs once when the class loads, before any layout of this activity is inflated, so
        // vector drawables can be used from resources on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

     //---------------------------------------------------------------------------------------------
    public MainActivity() {

        // The listener set is created here because the field is final; the filter starts out
        // visible and the user is not yet signed in.
        mFilterStateListeners = new ArraySet<>();

        bFilterVisible = true;
        bSignedIn = false;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is not inflated here; that waits until a user is signed in, so until then the
        // activity shows no content view.
        super.onCreate(savedInstanceState);

        // Initialize FirebaseAuth
        mFirebaseAuth = FirebaseAuth.getInstance();

        // Initialize AuthStateListener object for mFirebaseAuth, a method to be executed when the state of the sign-in changes.
        mAuthListener = new FirebaseAuth.AuthStateListener() {

            @SuppressWarnings("VisibleForTests")
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

                // The listener ignores sign-outs and reacts only to a present user; repeated calls
                // are absorbed by the bSignedIn guard in userIsSignedIn.
                mFirebaseUser = firebaseAuth.getCurrentUser();

                if (mFirebaseUser != null) {
                    userIsSignedIn();
                }
            }
        };
        mFirebaseUser = mFirebaseAuth.getCurrentUser();
        // With no cached user, the dialog decides between the login screen, anonymous sign-in or
        // leaving the app.
        if (mFirebaseUser == null) {
            askIfUserWillLogin();

        } else {
            userIsSignedIn();
        }
        // Installed on every creation; the handler's constructor avoids chaining to a handler left
        // by an earlier instance.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));

    }

    //---------------------------------------------------------------------------------------------
    private int getVersionCode(){
        // Stays -1 if the package lookup fails, so the comparison in userIsSignedIn can never see
        // a newer version and skips the update step.
        int v = -1;

        try {
            v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return v;
    }

    //---------------------------------------------------------------------------------------------
    private void userIsSignedIn() {

        // Runs before anything else reads the database so that DbManager's references match the
        // user now signed in.
        DbManager.reload();

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        // Example: a fresh install reads 0 and gets 12 from the package, so checkUpdate(0, 12)
        // runs and 12 is stored; the next start reads 12 and skips it.
        int oldVersion = sp.getInt(VERSION_CODE, 0);
        int newVersion = getVersionCode();
        if (newVersion > oldVersion) {

            DbManager.checkUpdate(oldVersion, newVersion);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(VERSION_CODE, newVersion);
            editor.apply();
        }

        // oldVersion still holds the value read before the store above, so on a first run this
        // check stays true within the same call; bSignedIn keeps the second call from the auth
        // listener from seeding again.
        if (oldVersion == 0 && !bSignedIn) {
            // wypełnij przykładowymi danymi, aby user po instalacji miał co zobaczyć

            DbManager.getContextRoot().addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Sample data is loaded only when the user has no context root at all; any
                    // existing data is left alone.
                    if (!dataSnapshot.exists()) {

                        DataLoader.loadInitialData();

                    } else {
                        Log.d(TAG, "DBG- ddddd");

                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        // A new FilterData is created on every call and reloaded from preferences, so DbManager
        // and the application globals always point at the same object as this activity.
        filterCreateAndStore();
        DbManager.setFilterData(filterData);

        // Everything in this block inflates views or registers listeners, which must happen once
        // per activity instance.
        if (!bSignedIn) {
            bSignedIn = true;

            // The result arrives asynchronously in onRequestPermissionsResult; the global flag is
            // set right away from the current grant state.
            verifyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);

            if (bConvert) {
                DbManager.convertMeta();
                bConvert = false;
            }

            // Must come before every findViewById below, which would otherwise return null.
            setContentView(R.layout.activity_main);

            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            final DrawerLayout drawer = findViewById(R.id.drawer_layout);

            toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
            // With the built-in indicator off, the toolbar shows the icon set through
            // setDrawerIcon, and the click listener below takes over the toggling of the left
            // drawer.
            toggle.setDrawerIndicatorEnabled(false);

            // Toggles only the START drawer; the filter drawer at END is opened from the options
            // menu.
            toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (drawer.isDrawerOpen(Gravity.START)) {
                        drawer.closeDrawer(Gravity.START);
                    } else {
                        drawer.openDrawer(Gravity.START);
                    }
                }
            });

            fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    fabClicked();
                }
            });

            // Must run before filterInitView and filterAttachListeners, which dereference these
            // views.
            filterFindComponents();

            navigationViewRight = findViewById(R.id.nav_view_right);
            // The filter tabs are set up only if the layout has a right drawer; navigationMenuCtx,
            // navigationMenuProj and navigationMenuTag stay null otherwise.
            if (navigationViewRight != null) {
                navigationViewRight.setNavigationItemSelectedListener(this);

                // Initialize the tabs
                initMenuTabs();
                // Kept so the reset button can uncheck every entry in the three filter menus.
                navigationMenuCtx = findViewById(R.id.tab_menu_ctx);
                navigationMenuProj = findViewById(R.id.tab_menu_proj);
                navigationMenuTag = findViewById(R.id.tab_menu_tag);
            }

            navigationView = findViewById(R.id.nav_view);
            if (navigationView != null) {

                navigationView.setNavigationItemSelectedListener(this);

                // nav view header
                View headerView = navigationView.getHeaderView(0);
                TextView navUsername = headerView.findViewById(R.id.textViewUser);
                // Shows the signed-in user's email in the drawer header.
                navUsername.setText(mFirebaseUser.getEmail());

                Button loginBtn = headerView.findViewById(R.id.buttonLogin);
                // The button signs out when a Firebase user exists and opens the login screen
                // otherwise.
                if (mFirebaseAuth.getCurrentUser() != null) {
                    loginBtn.setText(R.string.l_log_out);
                    loginBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Firebase and, when a client is present, Google sign-in are both
                            // signed out, so the next sign-in starts fresh.
                            mFirebaseAuth.signOut();
                            mFirebaseUser = null;
                                if (LogInActivity.theGoogleApiClient != null) {
                                Auth.GoogleSignInApi.signOut(LogInActivity.theGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(Status status) {

                                    }
                                });
                            }
                            // Restarts this activity in a new, cleared task; with no user,
                            // onCreate then shows the login dialog again.
                            Intent intent = new Intent(MainActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                        }
                    });
                } else {
                    loginBtn.setText(R.string.l_log_in);
                    loginBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing the task removes this activity, so the back button cannot
                            // return to the signed-in screens.
                            Intent intent = new Intent(MainActivity.this, LogInActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                        }
                    });

                }
            }

            // Tells DbManager a user is now signed in.
            DbManager.setIsSignedIn();

            // start on the home screen unless the intent asks for the inbox
            fragmentManager = getSupportFragmentManager();

            String strScreenType = getIntent().getStringExtra(SCREEN_TYPE);

            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            String strScreenTypeSaved = EnumScreenType.HOME.toString();
            // valueOf needs the exact name of a constant; any constant other than INBOX leaves the
            // start screen at HOME.
            if (strScreenType != null && EnumScreenType.valueOf(strScreenType) == EnumScreenType.INBOX) {
                strScreenTypeSaved = strScreenType;
            }
            EnumScreenType est = EnumScreenType.valueOf(strScreenTypeSaved);
            openScreen(est);

            // restore values persistent during application lifetime.
            filterData.deserialize(sharedPref);
            filterInitView();

            filterSetAdapters();

            // add event listeners to UI widgets
            filterAttachListeners();

            SharedPreferences spr = PreferenceManager.getDefaultSharedPreferences(this);
            // The calendar id is stored as a string and parsed here; the default "-1" gives -1.
            String strCId = spr.getString("calendars_list", "-1");
            Notifier.bVibrateOn = spr.getBoolean("enable_vibration_switch", true);

            // The helper starts with the permission flag from the globals, which verifyPermissions
            // set a moment earlier.
            calendarCursorLoaderHelper = new CalendarCursorLoaderHelper(this, Integer.parseInt(strCId));
            calendarCursorLoaderHelper.setbImportCalendarEvents(true);
            calendarCursorLoaderHelper.setbPermGranted(Boolean.TRUE.equals(((GtdApp) getApplication()).getGlobal(PERMISSION_GRANTED)));
            // Loader id LOADER_EVENTS identifies the calendar loader. A second initLoader with the
            // same id reuses the existing loader instead of creating a new one.
            getLoaderManager().initLoader(CalendarCursorLoaderHelper.LOADER_EVENTS, null, calendarCursorLoaderHelper);

            // Recomputes the per-item counters that the filter menus show in brackets.
            DbManager.recalcMetaCounters();

        }
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the calendar request code is handled; any other code is ignored.
        switch (requestCode) {

            case CALENDAR_PERMISSION_CODE: {

                GtdApp gtdApp = (GtdApp)getApplication();

                // Granting also stores true in the globals, so an activity created later starts
                // its helper with permission.
                if (PermissionUtil.verifyPermissions(grantResults)) {
                    Notifier.notifyToast(this, "Permission granted");

                    if (calendarCursorLoaderHelper != null) {
                        calendarCursorLoaderHelper.setbPermGranted(true);
                        // No loader was made before the grant (onCreateLoader gives none without
                        // it), and restartLoader can't replace a missing one: make it now.
                        getLoaderManager().destroyLoader(CalendarCursorLoaderHelper.LOADER_EVENTS);
                        getLoaderManager().initLoader(CalendarCursorLoaderHelper.LOADER_EVENTS, null, calendarCursorLoaderHelper);
                    }
                    gtdApp.putGlobal(PERMISSION_GRANTED, true);

                }
                else{
                    // On denial the helper is told as well, and the global flag is cleared so
                    // later helpers start without permission.
                    Notifier.notifyToast(this, "Permission NOT granted");

                    if (calendarCursorLoaderHelper != null) {
                        calendarCursorLoaderHelper.setbPermGranted(false);
                    }
                    gtdApp.putGlobal(PERMISSION_GRANTED, false);
                }
            }
            break;

            default:
                break;
        }
    }

    //---------------------------------------------------------------------------------------------
    void verifyPermissions(@NonNull String... permissionsId) {

        boolean valid = true;
        for (String p : permissionsId) {
            // valid becomes the AND of all checks and short-circuits after the first missing
            // permission; e.g. read granted but write missing gives false.
            valid = valid && ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
        }

        GtdApp gtdApp = (GtdApp)getApplication();
        gtdApp.putGlobal(PERMISSION_GRANTED, valid);
        if (!valid) {
            // All listed permissions are requested again, including any already granted; the
            // answer comes back under CALENDAR_PERMISSION_CODE.
            ActivityCompat.requestPermissions(this, permissionsId, CALENDAR_PERMISSION_CODE);
        }
    }

    //---------------------------------------------------------------------------------------------
    private void initMenuTabs() {
        FrameLayout nvr = findViewById(R.id.nav_view_right);
        TabHost tabs = nvr.findViewById(R.id.tabhost_menu);
        // A TabHost found by id, rather than one supplied by a TabActivity, needs setup() before
        // any tab is added.
        tabs.setup();

        TabHost.TabSpec tabpage1 = tabs.newTabSpec("contextManager");
        tabpage1.setContent(R.id.tab_menu_ctx);
        tabpage1.setIndicator(getString(R.string.context_label));

        TabHost.TabSpec tabpage2 = tabs.newTabSpec("projectManager");
        tabpage2.setContent(R.id.tab_menu_proj);
        tabpage2.setIndicator(getString(R.string.project_label));

        TabHost.TabSpec tabpage3 = tabs.newTabSpec("tagManager");
        tabpage3.setContent(R.id.tab_menu_tag);
        tabpage3.setIndicator(getString(R.string.tag_label));

        tabs.addTab(tabpage1);
        tabs.addTab(tabpage2);
        tabs.addTab(tabpage3);

        // Each tab's content is a NavigationView, and this activity handles their selections
        // together with the left drawer's in onNavigationItemSelected.
        NavigationView nvCtx = findViewById(R.id.tab_menu_ctx);
        nvCtx.setNavigationItemSelectedListener(this);
        NavigationView nvProj = findViewById(R.id.tab_menu_proj);
        nvProj.setNavigationItemSelectedListener(this);
        NavigationView nvTag = findViewById(R.id.tab_menu_tag);
        nvTag.setNavigationItemSelectedListener(this);
    }

    //---------------------------------------------------------------------------------------------
    private void fabClicked() {
        // Opens the inbox entry screen with the keyboard shown and passes the type of the screen
        // now displayed; currentFragment is set from the first openScreen call.
        CommonActionFragment fr = CommonActionFragment.newInstance(EnumScreenType.INBOX, this, currentFragment.mScreenType);
        fr.setKbShow(true);
        openFragment(fr, EnumScreenType.INBOX);
    }

    //---------------------------------------------------------------------------------------------
    public void addFilterChangedListener(FilterStateListener fragment) {

        // Listeners are notified only through notifyListenersFilterChanged, and only while their
        // fragment is added.
        mFilterStateListeners.add(fragment);
    }

    //---------------------------------------------------------------------------------------------
    public void removeFilterChangedListener(FilterStateListener fragment) {

        mFilterStateListeners.remove(fragment);
    }

    //---------------------------------------------------------------------------------------------
    private void openScreen(EnumScreenType screenActivity) {

        // Reopening the screen already shown does nothing, so tapping the current entry adds no
        // back-stack entry.
        if (currentFragment == null ||
                 currentFragment.mScreenType != screenActivity) {
            GTDBaseFragment fr;

            if (screenActivity == EnumScreenType.HOME) {
                HomeScreenFragment fragment;
                fragment = HomeScreenFragment.newInstance();
                fragment.setFrManager(this);

                fr = fragment;

            } else {
                fr = CommonActionFragment.newInstance(screenActivity, this);
            }

            // The home screen gets this activity as its fragment manager; every other type goes to
            // a CommonActionFragment built for that type.
            openFragment(fr, screenActivity);
        }
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void openFragment(GTDBaseFragment fragment, EnumScreenType screenType) {

        // The global lets other parts of the app read which screen is shown.
        storeScreenType2Global(screenType.toString());

        boolean bHideFab = false;

        // The FAB opens the inbox entry screen, so it is hidden while that screen is shown.
        if ((screenType == EnumScreenType.INBOX)) {
            bHideFab = true;
        }

        FragmentTransaction ft;
        ft = fragmentManager.beginTransaction();

        fab.setVisibility(bHideFab ? View.GONE : View.VISIBLE);
        // currentFragment changes before the commit, so the back and search handlers see the new
        // screen at once.
        updateCurrentFragment(fragment);

        ft.replace(R.id.flContent, fragment);
        // Every opened screen adds a back-stack entry; onBackPressed finishes the activity when
        // only one entry is left.
        ft.addToBackStack(null).commit();

        // Resolved from the type name through getIconIdFor into the toolbar's navigation icon.
        setDrawerIcon(getIconIdFor(screenType.toString()));
    }

    //---------------------------------------------------------------------------------------------
    private void storeScreenType2Global(String screenType) {

        GtdApp gtdApp = (GtdApp)getApplication();
        gtdApp.putGlobal(SCREEN_TYPE, screenType);

    }

    //---------------------------------------------------------------------------------------------
    public void setDrawerIcon(int drawableId) {
        toggle.setHomeAsUpIndicator(drawableId);
    }

    //---------------------------------------------------------------------------------------------
    private int getIconIdFor(String screenType) {
        // The string comes from an EnumScreenType name, so valueOf always finds a constant here.
        EnumScreenType est = EnumScreenType.valueOf(screenType);
        int iconId;

        switch (est) {
            case MANAGE:
                iconId = R.drawable.ic_build_black_24dp;
                break;

            case TODAY:
                iconId = R.drawable.ic_today_black_24dp;
                break;

            case INBOX:
                iconId = R.drawable.ic_move_to_inbox_black_24dp;
                break;

            case NEXT:
                iconId = R.drawable.ic_done_all_black_24dp;
                break;

            case ALL:
                iconId = R.drawable.ic_view_headline_black_24dp;
                break;

            case WAITING:
                iconId = R.drawable.ic_av_timer_black_24dp;
                break;

            case SCHEDULED:
                iconId = R.drawable.ic_date_range_white_24dp;
                break;

            case SOMEDAY:
                iconId = R.drawable.ic_event_seat_black_24dp;
                break;

            case REF:
                iconId = R.drawable.ic_folder_open_black_24dp;
                break;

            case TRASH:
                iconId = R.drawable.ic_delete_black_48px;
                break;

            // Types without their own case, such as HOME and COMPLETED, get the menu icon.
            default:
                iconId = R.drawable.ic_hamburger_24dp;
                break;
        }

        return iconId;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A search (MainActivity is the searchable activity) goes to the list shown.
        if (currentFragment instanceof CommonActionFragment) {
            ((CommonActionFragment) currentFragment).onNewIntent(intent);
        }
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void updateCurrentFragment(GTDBaseFragment fragment) {

        // Part of GTDFragmentManager, so fragments can also set which screen counts as current.
        currentFragment = fragment;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();

        // Saves the filter to the same private preferences that filterCreateAndStore reads.
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        filterData.serialize(editor);
        editor.apply();
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();

        // Makes sure a FilterData exists and is registered globally before anything reads it.
        if (filterData == null) {

            filterCreateAndStore();
        }
        // Nothing is refreshed before sign-in, because the views these calls use do not exist yet.
        if (mFirebaseUser != null) {

            DbManager.setFilterData(filterData);

            showFilterState();
            // checkBoxUrgent is non-null only once the layout has been inflated; the checkboxes
            // are then restored from the filter.
            if (checkBoxUrgent != null) {
                filterInitView();
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();

        // Firebase invokes an AuthStateListener once on registration with the current state. A
        // user already signed in in onCreate therefore reaches userIsSignedIn again here, which is
        // why bSignedIn guards the one-time setup.
        mFirebaseAuth.addAuthStateListener(mAuthListener);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onStop() {
        super.onStop();

        // if mAuthListener is still active, remove it.
        if (mAuthListener != null) {
            // Detaching here pairs with the registration in onStart, so each start registers the
            // listener once.
            mFirebaseAuth.removeAuthStateListener(mAuthListener);
        }
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The filter menus' listeners go with the activity, and so do the lists cached for its
        // screens, which hold it.
        if (contextMenuListener != null) {
            DbManager.getContextRoot().removeEventListener(contextMenuListener);
            DbManager.getProjectRoot().removeEventListener(projectMenuListener);
            DbManager.getTagRoot().removeEventListener(tagMenuListener);
        }
        ((GtdApp) getApplication()).putGlobal(CommonActionFragment.RECYCLERS_CACHE, null);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {

        DrawerLayout leftDrawer = findViewById(R.id.drawer_layout);
        // Open drawers are closed first, left before right, before back reaches the fragments.
        // Before a sign-in has answered nothing is inflated, and back leaves.
        if (leftDrawer == null) {
            super.onBackPressed();

        } else if (leftDrawer.isDrawerOpen(Gravity.START)) {
            leftDrawer.closeDrawer(Gravity.START);

        } else if (leftDrawer.isDrawerOpen(Gravity.END)) {
            leftDrawer.closeDrawer(Gravity.END);

        } else {

            // The FAB may have been hidden by the inbox screen; it is shown again before leaving
            // that screen.
            fab.setVisibility(View.VISIBLE);

            // Example: after start plus two opened screens, the back stack holds 3 entries and
            // back pops one; at 1 entry, or on the home screen, the activity finishes.
            if (currentFragment instanceof HomeScreenFragment || fragmentManager.getBackStackEntryCount() == 1) {
                finish();

            } else {

                super.onBackPressed();
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        // Every item vibrates, including ones passed on to the superclass.
        Notifier.vibrate(this, VIBRATION_TIME);

        switch (item.getItemId()) {
            case R.id.action_settings: {

                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);

            }
            break;

            case R.id.action_show_filter: {

                final DrawerLayout drawer_view = findViewById(R.id.drawer_layout);
                // The filter lives in the END drawer; the toolbar's navigation icon only toggles
                // the START drawer.
                drawer_view.openDrawer(Gravity.END);
            }
            break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Notifier.vibrate(this, VIBRATION_TIME);
        // Filter selections keep the right drawer open; screen selections below switch this to
        // START so the left drawer closes.
        int gravity = Gravity.END;

        int id = item.getItemId();

        if (item.getGroupId() == R.id.group_projects) {
            // Titles have the form "name (count)" from fillFilterMenuDrawer; cutting at the last
            // space keeps names with spaces, e.g. "Home office (2)" gives "Home office".
            String strProject = item.getTitle().toString();
            int lastSpaceIdx = strProject.lastIndexOf(" ");
            strProject = strProject.substring(0, lastSpaceIdx);

            // An item that is already checked when clicked clears this filter ("" matches nothing
            // in the menus) instead of setting it.
            if (item.isChecked()) {
                item.setChecked(false);
                strProject = "";
            }
            filterData.project = strProject;

            // The project, context and tag branches each set only their own field; the other
            // filter values are kept.
            applyFilter();

        } else if (item.getGroupId() == R.id.group_contexts) {
            String strCtx = item.getTitle().toString();
            int lastSpaceIdx = strCtx.lastIndexOf(" ");
            strCtx = strCtx.substring(0, lastSpaceIdx);

            if (item.isChecked()) {
                item.setChecked(false);
                strCtx = "";
            }
            filterData.context = strCtx;

            applyFilter();

        } else if (item.getGroupId() == R.id.group_tags) {
            String strTag = item.getTitle().toString();
            int lastSpaceIdx = strTag.lastIndexOf(" ");
            strTag = strTag.substring(0, lastSpaceIdx);

            if (item.isChecked()) {
                item.setChecked(false);
                strTag = "";
            }
            filterData.tag = strTag;

            applyFilter();

        } else {

            // Items in no filter group are treated as screen choices from the left drawer.
            gravity = Gravity.START;

            switch(id) {

                case R.id.nav_all: {
                    openScreen(EnumScreenType.ALL);
                }
                break;

                case R.id.nav_calendar: {
                    openScreen(EnumScreenType.SCHEDULED);
                }
                break;

                case R.id.nav_completed: {
                    openScreen(EnumScreenType.COMPLETED);
                }
                break;

                case R.id.nav_dashboard: {
                    openScreen(EnumScreenType.HOME);
                }
                break;

                case R.id.nav_inbox: {
                    openScreen(EnumScreenType.INBOX);
                }
                break;

                case R.id.nav_manage: {
                    // The manage screen is a separate activity started with request code 1; the
                    // enum goes in as a Serializable extra.
                    Intent intent = new Intent(this, MetaManagerActivity.class);
                    intent.putExtra(SCREEN_TYPE, EnumScreenType.MANAGE);
                    startActivityForResult(intent, 1);
                }
                break;

                case R.id.nav_next: {
                    openScreen(EnumScreenType.NEXT);
                }
                break;

                case R.id.nav_reference: {
                    openScreen(EnumScreenType.REF);
                }
                break;

                case R.id.nav_someday: {
                    openScreen(EnumScreenType.SOMEDAY);
                }
                break;

                case R.id.nav_today: {
                    openScreen(EnumScreenType.TODAY);
                }
                break;

                case R.id.nav_trash: {
                    openScreen(EnumScreenType.TRASH);
                }
                break;

                case R.id.nav_waiting: {
                    openScreen(EnumScreenType.WAITING);
                }
                break;

                default:
                    break;
            }
        }

        // Only the left drawer closes after a choice, so several filters can be set in a row.
        if (gravity != Gravity.END) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(gravity);
        }

        return true;
    }

    //---------------------------------------------------------------------------------------------
    private void filterCreateAndStore() {

        // Replaces any earlier instance, and the globals entry is replaced with it.
        filterData = FilterData.createInstance();

        // pass filterData object to application
        GtdApp gtdApp = (GtdApp)getApplication();
        // Other parts of the app can fetch the same object under the key "filter_data".
        gtdApp.putGlobal("filter_data", filterData);

        // restore values persistent during application lifetime.
        filterData.deserialize(getPreferences(MODE_PRIVATE));

    }

    //---------------------------------------------------------------------------------------------
    void showFilterState() {

        // toolbar is null before sign-in, so the subtitle is then left alone.
        if (toolbar != null) {

            toolbar.setSubtitle(String.format("%s", filterData.getStateInfo()));
        }
        navigationView.invalidate();
    }

    //---------------------------------------------------------------------------------------------
    private void filterInitView() {


        // Only the two checkboxes are restored here; the menu items get their checked state when
        // fillFilterMenuDrawer rebuilds them.
        checkBoxUrgent.setChecked(filterData.urgent);
        checkBoxImportant.setChecked(filterData.important);
    }

    //---------------------------------------------------------------------------------------------
    private void filterSetAdapters() {

        // context root
        contextMenuListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // An empty or missing root leaves the previous menu untouched rather than clearing
                // it. These listeners stay attached until the activity is destroyed and fire on
                // every change.
                if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                    // The view is looked up on every change so the current NavigationView of the
                    // tab is used.
                    NavigationView menuDrawerNR = findViewById(R.id.tab_menu_ctx);

                    // Each root fills its own tab with its own group id, which
                    // onNavigationItemSelected uses to tell which filter field to set.
                    fillFilterMenuDrawer(dataSnapshot, menuDrawerNR, R.id.group_contexts);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // addValueEventListener fires once with the current data and then on every change, so the
        // menus fill right after setup.
        DbManager.getContextRoot().addValueEventListener(contextMenuListener);

        // project root
        projectMenuListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                    NavigationView menuDrawerNR = findViewById(R.id.tab_menu_proj);

                    fillFilterMenuDrawer(dataSnapshot, menuDrawerNR, R.id.group_projects);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        DbManager.getProjectRoot().addValueEventListener(projectMenuListener);

        // tag root
        tagMenuListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                    NavigationView menuDrawerNR = findViewById(R.id.tab_menu_tag);

                    fillFilterMenuDrawer(dataSnapshot, menuDrawerNR, R.id.group_tags);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        DbManager.getTagRoot().addValueEventListener(tagMenuListener);
    }

    //---------------------------------------------------------------------------------------------
    private void fillFilterMenuDrawer(DataSnapshot dataSnapshot, NavigationView menuDrawerNR, int idGroup) {

        Menu menu = menuDrawerNR.getMenu();
        // The menu is rebuilt from scratch on each change, so removed entries disappear and counts
        // stay current.
        menu.clear();
        List<MetaDataItem> mdiList = new ArrayList<>();
        for (DataSnapshot ds : dataSnapshot.getChildren()) {
            MetaDataItem m;
            m = MetaDataItem.createInstance(ds);

            mdiList.add(m);
        }
        // Sorted by MetaDataItem's own ordering, so the menu order does not depend on the
        // database's child order.
        Collections.sort(mdiList);

        String filterStr = "";

        // Picks the current filter value for the group being built, so the matching entry can be
        // checked again after the rebuild.
        switch (idGroup) {
            case R.id.group_contexts:
                filterStr = filterData.context;
                break;

            case R.id.group_projects:
                filterStr = filterData.project;
                break;

            case R.id.group_tags:
                filterStr = filterData.tag;
                break;

            default:
                break;
        }

        for (MetaDataItem m : mdiList) {

            // Locale.US keeps the count in ASCII digits, so the "name (count)" title splits
            // reliably at its last space in onNavigationItemSelected; every item shares id 0 and
            // is told apart by group and title.
            MenuItem item = menu.add(idGroup, 0, 0, String.format(Locale.US, "%s (%d)", m.name, m.count));
            item.setCheckable(true);
            // A null or empty filter checks nothing; otherwise only the item whose name matches
            // exactly is checked, e.g. context "Work" checks "Work (3)" but not "Workshop (1)".
            item.setChecked(filterStr != null && !filterStr.isEmpty() && filterStr.compareTo(m.name) == 0);
        }
        // Requests a redraw of the left drawer view as well after the menu changes.
        navigationView.invalidate();
    }

    //---------------------------------------------------------------------------------------------
    private void filterFindComponents() {

        // These widgets live in the right drawer and exist only after setContentView.
        checkBoxUrgent = findViewById(R.id.checkBoxUrgent);
        checkBoxImportant = findViewById(R.id.checkBoxImportant);
        buttonReset = findViewById(R.id.buttonReset);

    }

    //---------------------------------------------------------------------------------------------
    private void filterAttachListeners() {

        checkBoxUrgent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The value is also read again in applyFilter; setting it here keeps the field
                // current before that call.
                filterData.urgent = checkBoxUrgent.isChecked();
                applyFilter();
            }
        });

        checkBoxImportant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                filterData.important = checkBoxImportant.isChecked();
                applyFilter();
            }
        });

        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setChecked does not fire the click listeners, so the reset runs applyFilter only
                // once, which then reads these false states.
                checkBoxUrgent.setChecked(false);
                checkBoxImportant.setChecked(false);
                filterData.context = "";
                filterData.project = "";
                filterData.tag = "";

                fab.setVisibility(View.VISIBLE);

                // Flips the flag on every reset rather than setting a fixed value.
                bFilterVisible = !bFilterVisible;
                applyFilter();

                final DrawerLayout drawer = findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(Gravity.END)) {
                    drawer.closeDrawer(Gravity.END);
                }
                // Only the checked marks are cleared; the entries and their counts stay in place.
                resetMenu(navigationMenuCtx);
                resetMenu(navigationMenuProj);
                resetMenu(navigationMenuTag);
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    protected void resetMenu(NavigationView nv) {
        // Unchecks every item in the given menu, whatever its group.
        Menu menu = nv.getMenu();
        for (int index = 0; index < menu.size(); index++) {
            menu.getItem(index).setChecked(false);
        }
    }

    //---------------------------------------------------------------------------------------------
    private void applyFilter() {

        // The checkboxes are read first so the filter holds their current state before it is
        // published.
        readUrgentImportantState();

        // DbManager gets the filter before the fragments are told, so any reload they start sees
        // the new values.
        DbManager.setFilterData(filterData);

        showFilterState();

        // Runs last, after the subtitle already shows the new state.
        notifyListenersFilterChanged();
    }

    //---------------------------------------------------------------------------------------------
    private void notifyListenersFilterChanged() {

        for (FilterStateListener fsl : mFilterStateListeners) {
            // Fragments that are registered but not added to the activity are skipped.
            if ( fsl.isAdded()) {
                fsl.onFilterChanged();
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    private void readUrgentImportantState() {

        // The checkboxes are the single source for these two fields on every apply.
        filterData.urgent = checkBoxUrgent.isChecked();
        filterData.important = checkBoxImportant.isChecked();
    }

    //---------------------------------------------------------------------------------------------
    private void askIfUserWillLogin() {

        // Shown while no user is signed in; nothing else is shown until the user picks an option.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.log_in)
                .setMessage(R.string.login_txt_2)
                .setPositiveButton(getString(R.string.login_button_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(MainActivity.this, LogInActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                })
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Skipping still signs in, anonymously, so that database access has a
                        // user.
                        signInAnonymously();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Leaving the dialog by back or by tapping outside closes the app instead
                        // of staying on an empty screen.
                        dialog.dismiss();
                        finish();
                    }
                })
                .show();
    }

    //---------------------------------------------------------------------------------------------
    private void signInAnonymously() {

        // The listener is bound to this activity, so it is dropped if the activity stops before
        // the sign-in finishes.
        mFirebaseAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    Toast.makeText(MainActivity.this, R.string.auth_failed, Toast.LENGTH_SHORT).show();
                } else {

                    // On success the user is read directly; the auth listener may report the same
                    // user too, which the bSignedIn guard absorbs.
                    mFirebaseUser = mFirebaseAuth.getCurrentUser();

                    userIsSignedIn();
                }
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    public void setFilterVisible(boolean bShow) {

        Toolbar toolbar = findViewById(R.id.toolbar);

        bFilterVisible = bShow;
        // Hiding clears the subtitle; showing rebuilds it from the filter state.
        if (!bShow) {
            toolbar.setSubtitle("");
        }
        else {
            showFilterState();
        }
        // Rebuilds the options menu after the filter visibility changes.
        invalidateOptionsMenu();
    }

    //---------------------------------------------------------------------------------------------
    private class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

            // The handler this one replaced, which ends the process; one left by an earlier
            // MainActivity is passed over, as it would report a second time.
            private final Thread.UncaughtExceptionHandler previous;

            public DefaultExceptionHandler(MainActivity mainActivity) {
                Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
                // Example: system handler S; the first activity installs H1 with previous S; a
                // recreated activity finds H1 installed and also takes S, so a crash is reported
                // once and then reaches S.
                previous = current instanceof DefaultExceptionHandler ? ((DefaultExceptionHandler) current).previous : current;
            }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // Any failure while reporting still reaches the finally block, so the crash is always
            // passed on.
            try {
                Map<String,Object> m = new HashMap<>();
                m.put("msg", throwable.getMessage());
                // The version comes from the build constants, not from the package manager as in
                // getVersionCode.
                m.put("version", BuildConfig.VERSION_CODE);

                // get stack trace
                StringWriter errors = new StringWriter();
                throwable.printStackTrace(new PrintWriter(errors));
                String stack = errors.toString();
                m.put("stack", stack);

                m.put("date", TextDateUtils.getTimestamp());

                // User details are added only when someone is signed in; otherwise the record has
                // no email or uid.
                FirebaseUser fAuthUser = FirebaseAuth.getInstance().getCurrentUser();
                if (fAuthUser != null) {
                    m.put("email", fAuthUser.getEmail());
                    m.put("user", fAuthUser.getUid());
                }

                Log.e(TAG, (String)m.get("msg"));
                Log.e(TAG, (String)m.get("stack"));

                // Written next to the user's node under "EXCEPTION", and push() gives each report
                // its own key so reports do not overwrite each other.
                DbManager.getUserRoot().getParent().child("EXCEPTION").push().setValue(m);
            } finally {
                // Passing the crash on lets the previous handler end the process as usual.
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        }
    }
}
