/*
 * Fragment that shows one list screen of cases, chosen by the SCREEN_TYPE argument. Its list
 * adapter is cached per screen type in the application's globals, so the adapter outlives any one
 * fragment. onCreateView builds the adapter, binds it to the RecyclerView, applies any search
 * intent, sets up pull-to-refresh and attaches a calendar cursor helper; onResume and onPause
 * attach and detach the adapter's child listener and the activity's filter listener. On the inbox
 * screen a text field creates new cases whose type follows the screen the inbox was opened from
 * (SCREEN_TYPE_SRC). Menu actions empty the trash or move every completed item to trash in the
 * Firebase database, then go back.
 */
package com.ixmetra.gtd;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ixmetra.gtd.adapter.ActionRecyclerViewAdapter;
import com.ixmetra.gtd.adapter.AllItemsRecycleViewAdapter;
import com.ixmetra.gtd.adapter.CommonRecycleViewAdapter;
import com.ixmetra.gtd.adapter.CompletedRecyclerViewAdapter;
import com.ixmetra.gtd.adapter.InboxRecyclerViewAdapter;
import com.ixmetra.gtd.adapter.RefRecyclerViewAdapter;
import com.ixmetra.gtd.adapter.ScheduledRecyclerViewAdapter;
import com.ixmetra.gtd.adapter.SomedayRecyclerViewAdapter;
import com.ixmetra.gtd.adapter.TodayPlanRecycleViewAdapter;
import com.ixmetra.gtd.adapter.TrashRecyclerViewAdapter;
import com.ixmetra.gtd.adapter.WaitingRecyclerViewAdapter;
import com.ixmetra.gtd.model.Case;
import com.ixmetra.gtd.model.EnumCaseType;
import com.ixmetra.gtd.utils.CalendarCursorLoaderHelper;
import com.ixmetra.gtd.utils.DbManager;
import com.ixmetra.gtd.utils.DirManager;
import com.ixmetra.gtd.utils.EnumScreenType;
import com.ixmetra.gtd.utils.FilterStateListener;
import com.ixmetra.gtd.utils.GTDFragmentManager;
import com.ixmetra.gtd.utils.MySuggestionProvider;
import com.ixmetra.gtd.utils.TextDateUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CommonActionFragment extends GTDBaseFragment implements FilterStateListener {

    /**
     * Key in GtdApp's globals for a Map from screen type to adapter, shared by every instance of
     * this fragment.
     */
    static final String RECYCLERS_CACHE = "RECYCLERS_CACHE";

    private static final String TAG = "CommonActionFragment";
    /**
     * Request code for the editor; onActivityResult reloads the list only for this code together
     * with RESULT_OK.
     */
    public static final int EDITOR_REQ_CODE = 10;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private CommonRecycleViewAdapter mCaseRecycleViewAdapter;
    private RecyclerView mItemsView;
    /**
     * Screen the inbox was opened from; the inbox add button uses it to choose the new case's type
     * and whether to go back after adding.
     */
    private EnumScreenType mScreenTypeSrc;

    /**
     * Uses HOME as the source screen, so items added here become UNKNOWN cases and the inbox stays
     * open after each add.
     */
    public static CommonActionFragment newInstance(EnumScreenType screenType, GTDFragmentManager fragmentManager) {
        return newInstance(screenType,fragmentManager,EnumScreenType.HOME);
    }
    /**
     * Screen types travel as enum names in the arguments Bundle, so they survive recreation;
     * gtdFragmentManager is set only on the field and is therefore null on a fragment the
     * framework rebuilds with the no-arg constructor, which onResume checks for. A null source
     * screen is stored as INBOX.
     */
    public static  CommonActionFragment newInstance(EnumScreenType screenType, GTDFragmentManager fragmentManager, EnumScreenType mScreenTypeSrc) {
        CommonActionFragment fragment = new CommonActionFragment();
        String scrTypeSrc = mScreenTypeSrc!=null ? mScreenTypeSrc.toString() : EnumScreenType.INBOX.toString();
        Bundle args = new Bundle();
        args.putString("SCREEN_TYPE", screenType.toString());
        args.putString("SCREEN_TYPE_SRC", scrTypeSrc);
        fragment.setArguments(args);
        fragment.gtdFragmentManager = fragmentManager;
        return fragment;
    }

    public CommonActionFragment() {
    }

    /**
     * Turns the stored names back into enums, defaulting each missing name to INBOX; valueOf
     * throws IllegalArgumentException for a name outside EnumScreenType. Without arguments both
     * fields keep their previous values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String strScrType = getArguments().getString("SCREEN_TYPE");
            mScreenType = strScrType == null ? EnumScreenType.INBOX : EnumScreenType.valueOf(strScrType);
            String strScrTypeSrc = getArguments().getString("SCREEN_TYPE_SRC");
            mScreenTypeSrc = strScrTypeSrc == null ? EnumScreenType.INBOX : EnumScreenType.valueOf(strScrTypeSrc);
        }
    }
    private GTDFragmentManager gtdFragmentManager;
    /**
     * Set through setKbShow before the view is built; when true, initInboxFragment toggles the
     * soft keyboard and onCreateView then calls hideSoftInputFromWindow.
     */
    private boolean kbShow;
    /**
     * While true, the touch listener on the list intercepts every gesture; set when a
     * pull-to-refresh starts and cleared by onItemsLoadComplete.
     */
    private boolean mBlock;

    private Toolbar mToolbar;

    /**
     * initScreen must run first, because it fills mCaseRecycleViewAdapter, which setAdapter,
     * handleIntent and setCalendarCursorHelper below all use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mToolbar = getActivity().findViewById(R.id.toolbar);
        View view = initScreen(inflater, container);

        setHasOptionsMenu(true);
        View itemsView = view.findViewById(R.id.actionsItemsView);
        // If the layout's actionsItemsView is not a RecyclerView, no adapter is bound and
        // mItemsView stays null.
        if(itemsView instanceof RecyclerView){
            mItemsView = (RecyclerView) itemsView;
            mItemsView.setLayoutManager(new LinearLayoutManager(getContext()));
            mItemsView.setAdapter(mCaseRecycleViewAdapter);
            mItemsView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener(){
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    // Returning true takes the gesture away from the list's items, so taps are
                    // ignored during a refresh.
                    return mBlock;
                }
            });
        }

        if(kbShow) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Reads the activity's current intent, so a search that opened the activity filters the
        // list right away.
        handleIntent(getActivity().getIntent());

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Touches are blocked before reloading; reloadData clears the block as soon as the
                // adapter's reloadData returns.
                blockUI(true);
                reloadData();
            }
        });

        // The chosen calendar id is stored as a string, with -1 when none is set; Integer.parseInt
        // throws NumberFormatException on a non-numeric value.
        String strCId = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("calendars_list","-1");
        CalendarCursorLoaderHelper calendarCursorLoaderHelper = new CalendarCursorLoaderHelper(getActivity(),Integer.parseInt(strCId));
        // initLoader reuses an existing loader with id LOADER_EVENTS on the activity's loader
        // manager and attaches these callbacks to it.
        getActivity().getLoaderManager().initLoader(CalendarCursorLoaderHelper.LOADER_EVENTS, null, calendarCursorLoaderHelper);

        if(calendarCursorLoaderHelper != null) {
            // The permission flag is kept as an Object in the app globals; a missing entry counts
            // as not granted.
            Object permissionGranted = ((GtdApp) getActivity().getApplication()).getGlobal("PERMISSION_GRANTED");
            calendarCursorLoaderHelper.setbPermGranted(permissionGranted!=null && (boolean)permissionGranted);
            mCaseRecycleViewAdapter.setCalendarCursorHelper(calendarCursorLoaderHelper);
        }

        // The spinner is shown on every view creation and is turned off by reloadData, or by a
        // caller of the public setRefreshing.
        setRefreshing(true);
        return view;
    }

    private void blockUI(boolean bBlock){
        mBlock = bBlock;
    }
    /**
     * Only ACTION_SEARCH intents act: the query becomes the adapter's filter and is saved to
     * recent search suggestions; other actions leave the filter unchanged.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            mCaseRecycleViewAdapter.setFilterQuery(query);
            new SearchRecentSuggestions(getContext(), MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE)
                    .saveRecentQuery(query, null);
        }
    }

    /**
     * Applies the intent's search query, if any, and then reloads, which also clears the spinner
     * and the touch block.
     */
    public void onNewIntent(Intent intent){
        handleIntent(intent);
        reloadData();
    }

    @Nullable
    private CommonRecycleViewAdapter createRecyclerViewByScrType() {
        GtdApp gtdApp = (GtdApp) getActivity().getApplication();
        if(gtdApp.getGlobal(RECYCLERS_CACHE)==null){
            Map<EnumScreenType, CommonRecycleViewAdapter> rMap = new HashMap<>();
            gtdApp.putGlobal(RECYCLERS_CACHE, rMap);
        }

        Map<EnumScreenType, CommonRecycleViewAdapter> recyclersMap = (Map<EnumScreenType, CommonRecycleViewAdapter>)gtdApp.getGlobal(RECYCLERS_CACHE);
        CommonRecycleViewAdapter adapter = null;
        // NEXT, TODAY and SCHEDULED all read the ACTION directory but use different adapter
        // classes, so each screen can select or show those cases its own way.
        switch (mScreenType){
            case INBOX:
                if(!recyclersMap.containsKey(mScreenType)) {
                    recyclersMap.put(mScreenType, new InboxRecyclerViewAdapter(getActivity(), this, EnumCaseType.UNKNOWN.getDir()));
                }
                adapter = recyclersMap.get(mScreenType);
                break;
            case NEXT:
                if(!recyclersMap.containsKey(mScreenType)) {
                    recyclersMap.put(mScreenType,new ActionRecyclerViewAdapter(getActivity(), this, EnumCaseType.ACTION.getDir()));
                }
                adapter = recyclersMap.get(mScreenType);
                break;
            case REF:
                if(!recyclersMap.containsKey(mScreenType)) {
                    recyclersMap.put(mScreenType,new RefRecyclerViewAdapter(getActivity(), this, EnumCaseType.REF.getDir()));
                }
                adapter = recyclersMap.get(mScreenType);
                break;
            case SOMEDAY:
                if(!recyclersMap.containsKey(mScreenType)) {
                    recyclersMap.put(mScreenType, new SomedayRecyclerViewAdapter(getActivity(), this, EnumCaseType.INCUBATE.getDir()));
                }
                adapter = recyclersMap.get(mScreenType);
                break;
            case COMPLETED:
                if(!recyclersMap.containsKey(mScreenType)) {
                    recyclersMap.put(mScreenType, new CompletedRecyclerViewAdapter(getActivity(), this, EnumCaseType.COMPLETED.getDir()));
                }
                adapter = recyclersMap.get(mScreenType);

                break;
            case TODAY:
                if(!recyclersMap.containsKey(mScreenType)) {
                    recyclersMap.put(mScreenType, new TodayPlanRecycleViewAdapter(getActivity(), this, EnumCaseType.ACTION.getDir()));
                }
                adapter = recyclersMap.get(mScreenType);

                break;
            case TRASH:
                if(!recyclersMap.containsKey(mScreenType)) {
                    recyclersMap.put(mScreenType, new TrashRecyclerViewAdapter(getActivity(), this, EnumCaseType.TRASH.getDir()));
                }
                adapter = recyclersMap.get(mScreenType);
                break;
            case WAITING:
                if(!recyclersMap.containsKey(mScreenType)) {
                    recyclersMap.put(mScreenType, new WaitingRecyclerViewAdapter(getActivity(), this, EnumCaseType.WAITING.getDir()));
                }
                adapter = recyclersMap.get(mScreenType);
                break;
            case SCHEDULED:
                if(!recyclersMap.containsKey(mScreenType)) {
                    recyclersMap.put(mScreenType, new ScheduledRecyclerViewAdapter(getActivity(), this, EnumCaseType.ACTION.getDir()));
                }
                adapter = recyclersMap.get(mScreenType);
                break;
            case ALL:
                if(!recyclersMap.containsKey(mScreenType)) {
                    recyclersMap.put(mScreenType, new AllItemsRecycleViewAdapter(getActivity(), this, ""));
                }
                adapter = recyclersMap.get(mScreenType);
                break;
        }
        return adapter;
    }
    /**
     * INBOX gets the layout with the new-item field; every other screen gets the common list
     * layout and turns on the activity's filter.
     */
    private View initScreen(LayoutInflater inflater, ViewGroup container) {
        mCaseRecycleViewAdapter = createRecyclerViewByScrType();
        View view;
        if(mScreenType==EnumScreenType.INBOX) {
            view = inflater.inflate(R.layout.fragment_inbox, container, false);
            initInboxFragment(view);
        } else {
            view = inflater.inflate(R.layout.fragment_common_action, container, false);
            setFilterVisible(true);
        }
        return view;
    }

    /**
     * Wires the inbox's new-item field: the add button is enabled only while the trimmed text is
     * non-empty, Enter acts as the button, and a click builds a Case, adds it through the adapter,
     * then clears the field.
     */
    private void initInboxFragment(View v ) {
        final EditText textNewItem = v.findViewById(R.id.addItemEditText);
        final ImageButton btnAdd = v.findViewById(R.id.btnAdd);
        textNewItem.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){}

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString().trim();
                btnAdd.setEnabled(!str.isEmpty());
            }
        });
        textNewItem.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Acting only on key-up makes one Enter press add at most once; Enter key-down and
                // all other keys return false and fall through to the field.
                if ((event.getAction()==KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    if(btnAdd.isEnabled()) {
                        btnAdd.callOnClick();
                    }
                    return true;
                }
                return false;
            }
        });
        textNewItem.requestFocus();
        // Disabled at start because the field is empty and afterTextChanged has not yet run.
        btnAdd.setEnabled(false);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newItem = textNewItem.getText().toString().trim();
                if(!newItem.isEmpty()) {
                    Case c = new Case();
                    c.text = newItem;
                    // The source screen sets the type: for example, from TODAY the case is an
                    // ACTION flagged today, from SCHEDULED an ACTION due now in epoch
                    // milliseconds, from SOMEDAY an INCUBATE case; INBOX, NEXT, ALL and HOME give
                    // UNKNOWN.
                    switch (mScreenTypeSrc) {
                        case INBOX:
                        case NEXT:
                        case ALL:
                        case HOME:
                            c.caseType = EnumCaseType.UNKNOWN;
                            break;
                        case TODAY:
                            c.caseType = EnumCaseType.ACTION;
                            c.today = true;
                            break;
                        case REF:
                            c.caseType = EnumCaseType.REF;
                            break;
                        case SOMEDAY:
                            c.caseType = EnumCaseType.INCUBATE;
                            break;
                        case WAITING:
                            c.caseType = EnumCaseType.WAITING;
                            break;
                        case SCHEDULED:
                            c.caseType = EnumCaseType.ACTION;
                            c.due_date =  Calendar.getInstance().getTime().getTime();
                    }

                    // The item is stored in its type's directory (Case.save); dir must name it.
                    c.dir = c.caseType.getDir();
                    // Both timestamps are epoch milliseconds, and a new case counts as unmodified,
                    // so its modification date equals its creation date.
                    c.creation_date = Calendar.getInstance().getTime().getTime();
                    c.modification_date = c.creation_date;
                    mCaseRecycleViewAdapter.addItem(c);

                    textNewItem.setText("");
                            // Opened from any screen but HOME or INBOX, the inbox serves as a
                            // one-item entry form: it hides the keyboard and goes back after the
                            // add; from HOME or INBOX it stays open for more items.
                            if(!(mScreenTypeSrc == EnumScreenType.HOME || mScreenTypeSrc == EnumScreenType.INBOX)) {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                getActivity().onBackPressed();
                            }

                }
            }
        });
        if(kbShow) {
            InputMethodManager inp = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inp.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Casts the host to MainActivity, so hosting this fragment in any other activity throws
     * ClassCastException.
     */
    private void setFilterVisible(boolean bShow) {
        ((MainActivity) getActivity()).setFilterVisible(bShow);
    }

    /**
     * TRASH and COMPLETED get menus with their bulk actions; every other screen shares the common
     * menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mScreenType == EnumScreenType.TRASH) {
            inflater.inflate(R.menu.trash_activity_menu, menu);
        } else if(mScreenType == EnumScreenType.COMPLETED)
            inflater.inflate(R.menu.completed_activity_menu, menu);
        else {
            inflater.inflate(R.menu.common_activity_menu, menu);
        }
    }

    /**
     * Results for other request codes, or without RESULT_OK, leave the list as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == EDITOR_REQ_CODE ) {
            if(resultCode == Activity.RESULT_OK){
                mCaseRecycleViewAdapter.reloadData();
            }
        }
    }
    /**
     * Paired with onResume: while paused, the shared adapter's child listener is removed and this
     * fragment stops getting filter changes.
     */
    @Override
    public void onPause() {
        super.onPause();
        mCaseRecycleViewAdapter.removeChildEventListener();
        ((MainActivity)getActivity()).removeFilterChangedListener(this);
    }
    /**
     * Re-attaches the child listener and points the cached adapter at this instance, which matters
     * when the adapter was built for an earlier fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(mCaseRecycleViewAdapter!=null){
            mCaseRecycleViewAdapter.addChildEventListener();
            mCaseRecycleViewAdapter.setFragment(this);
        }
        ((MainActivity)getActivity()).addFilterChangedListener(this);

        if(gtdFragmentManager!=null){
            gtdFragmentManager.updateCurrentFragment(this);
        }

        // The inbox hides the activity's filter, and every other screen shows it.
        if ( mScreenType == EnumScreenType.INBOX) {
            setFilterVisible(false);
        } else {
            setFilterVisible(true);
        }
        if(mToolbar!=null) {
            mToolbar.setTitle(TextDateUtils.getTitleFor(mScreenType));
        }
    }

    /**
     * Any item other than the two bulk actions is treated as back navigation; the method always
     * returns true, so the menu event counts as handled.
     */
    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_empty_trash:
                    final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.empty_trash)
                            .setMessage(R.string.del_all_trash)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // removeValue deletes the whole trash node at once, with no
                                    // per-item move.
                                    DbManager.getDirTrash().getRef().removeValue();
                                    getActivity().onBackPressed();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                alert.show();
                break;
            case R.id.action_all_to_trash:
                    final AlertDialog.Builder amt = new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.delete_all_completed)
                            .setMessage(R.string.delete_all_completed_items)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Moves every completed item to trash in the background; going
                                    // back does not wait for the read to finish.
                                    moveAllToTrash(DbManager.getDirCompleted().getRef());
                                    getActivity().onBackPressed();

                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    amt.show();
                break;
            default:
                getActivity().onBackPressed();
                break;
        }
        return true;
    }

    /**
     * Reads srcRef once and, for each child, rebuilds the Case, marks it TRASH and moves it from
     * its current directory to the trash directory. A cancelled read does nothing.
     */
    protected void moveAllToTrash(DatabaseReference srcRef){
        srcRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing or childless node leaves nothing to move.
                if(dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                    for ( DataSnapshot ds : dataSnapshot.getChildren()){
                        Case c =  Case.createInstance(ds);
                        c.caseType = EnumCaseType.TRASH;
                        // The type is changed before the move so that the copy stored in trash
                        // carries the TRASH type, while c.dir still names the source directory.
                        DirManager.moveToDirByType(c,c.dir,c.caseType.getDir());
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Shows the spinner and reloads the adapter, but unlike reloadData does not turn the spinner
     * off here.
     */
    @Override
    public void onFilterChanged() {
        setRefreshing(true);
        mCaseRecycleViewAdapter.reloadData();
    }

    /**
     * Turns the spinner off and unblocks touches right after the adapter's reloadData call
     * returns.
     */
    @Override
    public void reloadData() {
        mCaseRecycleViewAdapter.reloadData();
        onItemsLoadComplete();
    }

    private void onItemsLoadComplete() {
        setRefreshing(false);
        blockUI(false);
    }

    /**
     * Requires onCreateView to have run; before that mSwipeRefreshLayout is null.
     */
    @Override
    public void setRefreshing(boolean bRefreshing) {
        mSwipeRefreshLayout.setRefreshing(bRefreshing);
    }

    /**
     * Takes effect only if called before onCreateView, which reads the flag while building the
     * view.
     */
    public void setKbShow(boolean kbShow) {
        this.kbShow = kbShow;
    }
}
