/*
 * Robolectric tests for the start of the app: the log-in dialog MainActivity shows, the Skip path,
 * the Google path through LogInActivity, sign-out from the drawer header, and the home screen's
 * counts and navigation. Each test begins from AppHost.fresh(). FirebaseAuth posts its auth-state
 * callbacks to the main looper. For that reason, checks made after a sign-in or sign-out come
 * after AppHost.settle(). The helpers at the end press the dialog, answer Google's sign-in request
 * with a built account, seed cases for the counts, and read which screen the content frame holds.
 */
package com.ixmetra.gtd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.ixmetra.gtd.model.Case;
import com.ixmetra.gtd.model.EnumCaseType;
import com.ixmetra.gtd.utils.EnumScreenType;
import com.ixmetra.gtd.utils.TextDateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J1 to J6: start, Skip, Google sign-in, sign-out, the home screen and the left drawer. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * MainActivity and LogInActivity are expected to start each other with both task flags; tests
     * mask the intent's flags with this value, so other flags may be set as well.
     */
    private static final int NEW_CLEAR = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    @Before
    public void setUp() {
        AppHost.fresh();
    }

    @Test
    public void startAsksToLogInAndBackFinishes() {
        MainActivity main = AppHost.launch().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is read from the alertTitle view inside the support AlertDialog's layout.
        assertEquals("Log in", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Log in", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Skip", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        // Backing out of the dialog without choosing must finish MainActivity and leave no user
        // signed in.
        dialog.onBackPressed();
        AppHost.settle();
        assertTrue(main.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // back after Skip, before the sign-in has answered
        main = AppHost.launch().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // No settle after Skip: the anonymous sign-in's callback is still queued on the main
        // looper when back is pressed, which is the case checked here.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void skipShowsMainScreenWithSeededContexts() {
        MainActivity main = AppHost.signIn();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertNotNull(user);
        // A null e-mail marks the anonymous user Skip signs in, as against a Google user.
        assertNull(user.getEmail());

        assertTrue(main.findViewById(R.id.toolbar).isShown());
        assertTrue(main.findViewById(R.id.fab).isShown());
        // Before any case is saved, the home titles are expected to carry no count suffix.
        assertEquals(Arrays.asList("Inbox", "Today", "Next actions", "Scheduled", "Someday", "Reference",
                "Waiting for", "All", "Completed", "Trash"), texts(main, R.id.textViewTitle, R.id.textViewTitleToday,
                R.id.textViewActions, R.id.textViewScheduled, R.id.textViewSomeday, R.id.textViewRef,
                R.id.textViewWaiting, R.id.textViewAll, R.id.textViewCompleted, R.id.textViewTrash));
        assertTrue(main.findViewById(R.id.btnManage).isShown());

        Menu contexts = ((NavigationView) main.findViewById(R.id.tab_menu_ctx)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < contexts.size(); i++) {
            titles.add(contexts.getItem(i).getTitle().toString());
        }
        // Each seeded context in the drawer shows its count in brackets, zero since nothing has
        // been saved.
        assertEquals(Arrays.asList("Anywhere (0)", "Errands (0)", "Home (0)", "Meeting (0)", "Work (0)"), titles);
    }

    @Test
    public void googleSignInStartsMainSignedIn() throws Exception {
        LogInActivity logIn = logIn(AppHost.launch().get());
        // The e-mail inside the built account's token is what the signed-in user must end up with.
        answer(logIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account("ann@example.com"))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));

        assertEquals("ann@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(logIn.isFinishing());
        // After signing in, LogInActivity finishes and restarts MainActivity with both task flags;
        // the next MainActivity is built from that very intent.
        Intent again = shadowOf(logIn).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(NEW_CLEAR, again.getFlags() & NEW_CLEAR);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        AppHost.settle();
        assertTrue(main.findViewById(R.id.toolbar).isShown());
        // The drawer header shows the user's e-mail, and its login button now reads Log out.
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("ann@example.com", ((TextView) header.findViewById(R.id.textViewUser)).getText().toString());
        assertEquals("Log out", ((TextView) header.findViewById(R.id.buttonLogin)).getText().toString());
    }

    @Test
    public void googleSignInCancelOrFailureToastsAuthFailed() throws Exception {
        LogInActivity cancelled = logIn(AppHost.launch().get());
        // A cancelled answer carries no data at all.
        answer(cancelled, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast());

        // This LogInActivity is built directly, without going through the dialog.
        LogInActivity failed = Robolectric.buildActivity(LogInActivity.class).setup().get();
        // RESULT_OK alone is not enough: a status with a network error code must still fail and
        // toast.
        answer(failed, Activity.RESULT_OK, new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.NETWORK_ERROR)));
        assertTrue(failed.isFinishing());
        // Toasts add up over the test, so a count of two means the failure added exactly one.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void headerButtonSignsOut() {
        MainActivity main = AppHost.signIn();

        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.buttonLogin).performClick();
        AppHost.settle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(NEW_CLEAR, again.getFlags() & NEW_CLEAR);

        // The restarted MainActivity has no user, so the log-in dialog must show again.
        Robolectric.buildActivity(MainActivity.class, again).setup();
        AppHost.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Skip", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void homeCountsListsAndOpensThem() {
        MainActivity main = AppHost.signIn();
        // Nine cases are saved; All is expected to count five of them and each other list one or
        // two.
        fillLists();
        assertEquals(Arrays.asList("Inbox (2)", "Today (1)", "Next actions (2)", "Scheduled (1)", "Someday (1)",
                "Reference (1)", "Waiting for (1)", "All (5)", "Completed (1)", "Trash (1)"), homeCounts(main));

        // The buttons and screens arrays are paired by index, so both must keep the same order and
        // length.
        int[] buttons = {R.id.btnInbox, R.id.btnToday, R.id.btnAkcje, R.id.btnCalendar, R.id.btnSomeday,
                R.id.btnNotes, R.id.btnWaitingFor, R.id.btnAll, R.id.btnCompleted, R.id.btnTrash};
        EnumScreenType[] screens = {EnumScreenType.INBOX, EnumScreenType.TODAY, EnumScreenType.NEXT,
                EnumScreenType.SCHEDULED, EnumScreenType.SOMEDAY, EnumScreenType.REF, EnumScreenType.WAITING,
                EnumScreenType.ALL, EnumScreenType.COMPLETED, EnumScreenType.TRASH};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            AppHost.settle();
            assertEquals(screens[i], shown(main));
            // Back from each list must return to HOME, so every button is pressed from the home
            // screen.
            main.onBackPressed();
            AppHost.settle();
            assertEquals(EnumScreenType.HOME, shown(main));
        }
        main.findViewById(R.id.btnManage).performClick();
        // The manage button starts MetaManagerActivity as its own activity instead of swapping the
        // content fragment.
        assertEquals(MetaManagerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeCountsFollowTheFilter() {
        MainActivity main = AppHost.signIn();
        fillLists();
        // Lists the urgent filter leaves empty are expected to show a bare title, e.g. Scheduled
        // goes from "Scheduled (1)" to "Scheduled".
        main.findViewById(R.id.checkBoxUrgent).performClick();
        AppHost.settle();
        // Only the urgent action is left where the counts are filtered; Inbox, Completed and Trash are not.
        assertEquals(Arrays.asList("Inbox (2)", "Today (1)", "Next actions (1)", "Scheduled", "Someday",
                "Reference", "Waiting for", "All (1)", "Completed (1)", "Trash (1)"), homeCounts(main));
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity main = AppHost.signIn();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer opens through the toolbar's navigation button, found as an ImageButton child.
        navigationButton((Toolbar) main.findViewById(R.id.toolbar)).performClick();
        // The drawer slides open over time, so it counts as open only after the frames have been
        // drawn.
        frames(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // items and screens are paired by index; nav_dashboard comes last and returns to HOME.
        int[] items = {R.id.nav_inbox, R.id.nav_today, R.id.nav_next, R.id.nav_calendar, R.id.nav_someday,
                R.id.nav_reference, R.id.nav_waiting, R.id.nav_all, R.id.nav_completed, R.id.nav_trash, R.id.nav_dashboard};
        EnumScreenType[] screens = {EnumScreenType.INBOX, EnumScreenType.TODAY, EnumScreenType.NEXT,
                EnumScreenType.SCHEDULED, EnumScreenType.SOMEDAY, EnumScreenType.REF, EnumScreenType.WAITING,
                EnumScreenType.ALL, EnumScreenType.COMPLETED, EnumScreenType.TRASH, EnumScreenType.HOME};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            AppHost.settle();
            assertEquals(screens[i], shown(main));
        }
        // After the items have been chosen and the frames drawn, the drawer is expected to be
        // closed again.
        frames(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Manage, like the home button, starts MetaManagerActivity instead of changing the content
        // fragment.
        menu.performIdentifierAction(R.id.nav_manage, 0);
        assertEquals(MetaManagerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------------------------------------

    /** Presses Log in on the dialog and starts LogInActivity as asked. */
    private static LogInActivity logIn(MainActivity main) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the click's handling start LogInActivity, whose intent must carry both
        // task flags.
        AppHost.settle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LogInActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(NEW_CLEAR, intent.getFlags() & NEW_CLEAR);
        LogInActivity logIn = Robolectric.buildActivity(LogInActivity.class, intent).setup().get();
        AppHost.settle();
        return logIn;
    }

    /** Google's sign-in screen answers LogInActivity's request. */
    private static void answer(LogInActivity logIn, int resultCode, Intent data) {
        // LogInActivity must have built its Google API client during setup before the request can
        // be answered.
        assertNotNull(LogInActivity.theGoogleApiClient);
        // The request LogInActivity started for a result is answered with the given code and data,
        // as the sign-in screen would answer it.
        ShadowActivity.IntentForResult google = shadowOf(logIn).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", google.intent.getAction());
        shadowOf(logIn).receiveResult(google.intent, resultCode, data);
        AppHost.settle();
    }

    /** A Google account whose id token is a JWT that carries the e-mail. */
    private static GoogleSignInAccount account(String email) throws Exception {
        // The payload is a JSON object with an email field, encoded as URL-safe Base64 without
        // padding or line breaks, the form of a JWT segment.
        String payload = Base64.encodeToString(("{\"email\":\"" + email + "\"}").getBytes("UTF-8"),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // The id token has the three dot-separated parts of a JWT with one-letter header and
        // signature; FirebaseAuth takes the e-mail from the second part.
        return GoogleSignInAccount.zaa("{\"tokenId\":\"h." + payload + ".s\",\"email\":\"" + email
                + "\",\"expirationTime\":\"0\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"x\"}");
    }

    /** Two in the inbox, an urgent action and one due in three days, one (done) completed, one in each other list. */
    private static void fillLists() {
        put(EnumCaseType.UNKNOWN, "call Bob", false, 0);
        put(EnumCaseType.UNKNOWN, "buy milk", false, 0);
        put(EnumCaseType.ACTION, "pay rent", true, 0);
        // Due one hour, 3600000 ms, past the value TextDateUtils.getDay(3) returns.
        put(EnumCaseType.ACTION, "dentist", false, TextDateUtils.getDay(3) + 3600000);
        put(EnumCaseType.WAITING, "parcel", false, 0);
        put(EnumCaseType.REF, "wifi code", false, 0);
        put(EnumCaseType.INCUBATE, "learn piano", false, 0);
        // Through the check in put, this is the only case saved as done.
        put(EnumCaseType.COMPLETED, "old task", false, 0);
        put(EnumCaseType.TRASH, "junk", false, 0);
        AppHost.settle();
    }

    /**
     * Creates one case from the text, due time and type, takes its dir from the type, sets urgent,
     * marks it done only for COMPLETED, and saves it.
     */
    private static void put(EnumCaseType type, String text, boolean urgent, long due) {
        Case c = Case.createInstance(text, due, type);
        c.dir = type.getDir();
        c.urgent = urgent;
        c.done = type == EnumCaseType.COMPLETED;
        c.save();
    }

    /**
     * Reads the ten home titles in the order the tests list them, from Inbox to Trash.
     */
    private static List<String> homeCounts(MainActivity main) {
        return texts(main, R.id.textViewTitle, R.id.textViewTitleToday, R.id.textViewActions, R.id.textViewScheduled,
                R.id.textViewSomeday, R.id.textViewRef, R.id.textViewWaiting, R.id.textViewAll,
                R.id.textViewCompleted, R.id.textViewTrash);
    }

    /**
     * Returns the texts of the given views in the order of the ids; a missing view or one that is
     * not a TextView throws and fails the test.
     */
    private static List<String> texts(Activity activity, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) activity.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static EnumScreenType shown(MainActivity main) {
        // The fragment in the flContent frame must be a GTDBaseFragment, or the cast throws; its
        // screen type tells which list is showing.
        return ((GTDBaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.flContent)).mScreenType;
    }

    /** Draws the window's frames for a second, as the device does, so that the drawer slides. */
    private static void frames(Activity activity) {
        Canvas canvas = new Canvas();
        // Sixty 16 ms steps move the main looper on by 960 ms, about one second at sixty frames,
        // drawing the decor view after each so the drawer's animation advances.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The first ImageButton child is taken as the navigation button; with none, the test
            // fails.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }
}
