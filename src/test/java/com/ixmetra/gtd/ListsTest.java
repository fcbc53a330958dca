/*
 * Drives MainActivity under Robolectric as a user would, one test per list screen. Each test calls
 * start, writes cases straight into their directories with put, then works the screen through home
 * buttons, drawer items, toolbar menu items and filter-tab entries, and compares the texts of the
 * list's rows. The helpers share the controller and main fields, so start must run before any
 * other helper. Every action is followed by AppHost.settle before the screen is read.
 */
package com.ixmetra.gtd;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixmetra.gtd.model.Case;
import com.ixmetra.gtd.model.EnumCaseType;
import com.ixmetra.gtd.model.MetaDataItem;
import com.ixmetra.gtd.utils.DbManager;
import com.ixmetra.gtd.utils.DirManager;
import com.ixmetra.gtd.utils.TextDateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import static android.os.Looper.getMainLooper;
import static com.ixmetra.gtd.model.EnumCaseType.ACTION;
import static com.ixmetra.gtd.model.EnumCaseType.COMPLETED;
import static com.ixmetra.gtd.model.EnumCaseType.INCUBATE;
import static com.ixmetra.gtd.model.EnumCaseType.REF;
import static com.ixmetra.gtd.model.EnumCaseType.TRASH;
import static com.ixmetra.gtd.model.EnumCaseType.UNKNOWN;
import static com.ixmetra.gtd.model.EnumCaseType.WAITING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lists J10 to J16, the filter drawer (J18) and search (J19), from a fresh anonymous start. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Replaced whenever a test relaunches the activity; main is set from it in the same step each
     * time.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Test
    public void nextActionsAreOpenActionsOfTheFilterUrgentThenImportantThenText() {
        start();
        put("B plain", ACTION, "Work", null);
        put("a plain", ACTION, "Work", null);
        put("a plain", ACTION, "Work", null); // a second case with the same text
        put("y important", ACTION, "Work", c -> c.important = true);
        put("z urgent", ACTION, "Work", c -> c.urgent = true);
        put("d done", ACTION, "Work", c -> c.done = true);
        put("e home", ACTION, "Home", null);
        put("f someday", INCUBATE, "Work", null);
        tap(R.id.tab_menu_ctx, "Work");
        click(R.id.btnAkcje);
        // Urgent comes first, then important, then the rest by text ignoring case, so "a plain"
        // (twice) precedes "B plain". The done action, the Home action and the incubated case are
        // left out.
        assertEquals(Arrays.asList("z urgent", "y important", "a plain", "a plain", "B plain"), rows());
    }

    @Test
    public void todayPlanShowsDueMarkedAndUrgentUnderTheirHeaders() {
        start();
        put("g due today", ACTION, null, c -> c.due_date = TextDateUtils.getDay(0));
        put("f overdue", ACTION, null, c -> c.due_date = TextDateUtils.getDay(-1));
        // Tomorrow's day start plus one hour falls inside tomorrow, so this case must not count as
        // due today.
        put("t tomorrow", ACTION, null, c -> c.due_date = TextDateUtils.getDay(1) + 3600_000);
        put("e marked", ACTION, null, c -> c.today = true);
        put("e marked", ACTION, null, c -> c.today = true);
        // Done, so it stays out of the plan although it is marked for today.
        put("x done", ACTION, null, c -> c.today = c.done = true);
        put("p plain", ACTION, null, null);
        click(R.id.btnToday);
        List<String> rows = rows();
        // The first row is a header beginning with today's date as yyyy-MM-dd. It is removed so
        // the remaining rows can be compared as a list.
        assertTrue(rows.remove(0).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        // no urgent action: its header is dropped
        assertEquals(Arrays.asList("Scheduled for today", "f overdue", "g due today", "Marked for today", "e marked", "e marked"), rows);
        // The list is not reopened: after settling, the new urgent action appears under an Urgent
        // header as the last two rows.
        put("u urgent", ACTION, null, c -> c.urgent = true);
        rows = rows();
        assertEquals(Arrays.asList("Urgent", "u urgent"), rows.subList(rows.size() - 2, rows.size()));
    }

    @Test
    public void scheduledGroupsDueActionsAndDropsEmptyHeaders() {
        start();
        put("h later", ACTION, null, c -> c.due_date = TextDateUtils.getDay(40));
        put("g tomorrow", ACTION, null, c -> c.due_date = TextDateUtils.getDay(1) + 3600_000);
        put("f overdue", ACTION, null, c -> c.due_date = TextDateUtils.getDay(-3));
        put("p plain", ACTION, null, null);
        open(R.id.nav_calendar);
        List<String> rows = rows();
        rows.removeIf(r -> r.matches("\\d{4}, .*")); // month headers: where they fall depends on today's date
        // Due dates three days back, tomorrow and 40 days ahead land under Overdue, Tomorrow and
        // Later. The action without a due date is not listed, and headers with no cases are not
        // shown.
        assertEquals(Arrays.asList("Overdue", "f overdue", "Tomorrow", "g tomorrow", "Later", "h later"), rows);
    }

    @Test
    public void somedayReferenceAndWaitingShowTheirDirectoriesFiltered() {
        start();
        // Each type gets one Work and one Home case, and the type's text form starts the case
        // text, e.g. "incubate work".
        for (EnumCaseType type : new EnumCaseType[]{INCUBATE, REF, WAITING, ACTION}) {
            put(type + " work", type, "Work", null);
            put(type + " home", type, "Home", null);
        }
        tap(R.id.tab_menu_ctx, "Work");
        click(R.id.btnSomeday);
        // Only the INCUBATE case of the Work context is shown, not the ACTION or other types.
        assertEquals(Arrays.asList("incubate work"), rows());
        open(R.id.nav_reference);
        assertEquals(Arrays.asList("reference work"), rows());
        open(R.id.nav_waiting);
        assertEquals(Arrays.asList("waiting work"), rows());
        tap(R.id.tab_menu_ctx, "Work"); // again: no filter
        assertEquals(Arrays.asList("waiting home", "waiting work"), rows());
        open(R.id.nav_reference); // its list was first made under the filter
        assertEquals(Arrays.asList("reference home", "reference work"), rows());
    }

    @Test
    public void allShowsActionsWaitingSomedayAndReferenceFiltered() {
        start();
        put("a action", ACTION, "Work", null);
        put("w waiting", WAITING, "Home", null);
        put("s someday", INCUBATE, "Work", null);
        put("r reference", REF, "Home", null);
        put("i inbox", UNKNOWN, "Work", null);
        put("d completed", COMPLETED, "Work", c -> c.done = true);
        tap(R.id.tab_menu_ctx, "Work");
        click(R.id.btnAll);
        // Inbox (UNKNOWN) and completed cases are never part of All; under the Work filter only
        // the Work action and someday case remain.
        assertEquals(Arrays.asList("a action", "s someday"), rows());
        tap(R.id.tab_menu_ctx, "Work");
        // Tapping Work again clears the filter; the four kinds show sorted by text.
        assertEquals(Arrays.asList("a action", "r reference", "s someday", "w waiting"), rows());
    }

    @Test
    public void completedListsDoneCasesAndMovesThemAllToTrash() {
        start();
        put("b done", COMPLETED, null, c -> c.done = true);
        put("a done", COMPLETED, null, c -> c.done = true);
        put("c open", ACTION, null, null);
        click(R.id.btnCompleted);
        // Only done cases, sorted by text; the open action is absent.
        assertEquals(Arrays.asList("a done", "b done"), rows());
        // The toolbar action asks first; answer checks the dialog title and confirms.
        menu(R.id.action_all_to_trash);
        answer("Move completed to trash", DialogInterface.BUTTON_POSITIVE);
        open(R.id.nav_trash);
        assertEquals(Arrays.asList("a done", "b done"), rows());
        open(R.id.nav_completed);
        assertEquals(Arrays.asList(), rows());
    }

    @Test
    public void trashDeletesForGoodLoweringCountsAndEmpties() {
        start();
        put("y trashed", TRASH, null, null);
        Case x = put("x work", ACTION, "Work", null);
        // Counters are recalculated so the Work tab reads "Work (1)" before the case is trashed.
        DbManager.recalcMetaCounters();
        AppHost.settle();
        assertTrue(titles(R.id.tab_menu_ctx).contains("Work (1)"));
        // Moved through DirManager from its current directory to the trash directory, not through
        // the screen.
        DirManager.moveToDirByType(x, x.dir, TRASH.getDir());
        click(R.id.btnTrash);
        assertEquals(Arrays.asList("x work", "y trashed"), rows());
        // The row's delete button removes the case for good and lowers the Work count to 0.
        row("x work").findViewById(R.id.btnDel).performClick();
        assertEquals(Arrays.asList("y trashed"), rows());
        assertTrue(titles(R.id.tab_menu_ctx).contains("Work (0)"));
        // Leaving and reopening the trash reloads it, showing the deletion was stored and not only
        // dropped from the screen.
        open(R.id.nav_next);
        open(R.id.nav_trash);
        assertEquals(Arrays.asList("y trashed"), rows());
        menu(R.id.action_empty_trash);
        answer("Empty trash", DialogInterface.BUTTON_POSITIVE);
        open(R.id.nav_trash);
        assertEquals(Arrays.asList(), rows());
    }

    @Test
    public void filterDrawerFiltersByItsTabsAndFlagsAndSurvivesARestart() {
        start();
        put("a", ACTION, "Work", c -> { c.project = "P1"; c.tag = "t1"; c.urgent = true; });
        put("b", ACTION, "Work", c -> { c.project = "P2"; c.tag = "t1"; });
        put("c", ACTION, "Home", c -> { c.project = "P1"; c.tag = "t2"; });
        put("d", ACTION, "Home", c -> c.urgent = true);
        // Projects and tags are written with count 0; recalcMetaCounters then sets each count from
        // the cases, as the titles below show.
        for (String name : new String[]{"P1", "P2"}) MetaDataItem.writeToDB(DbManager.getProjectRoot(), MetaDataItem.createInstance(name, 0));
        for (String name : new String[]{"t1", "t2"}) MetaDataItem.writeToDB(DbManager.getTagRoot(), MetaDataItem.createInstance(name, 0));
        DbManager.recalcMetaCounters();
        open(R.id.nav_next);
        menu(R.id.action_show_filter);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Lets the drawer's opening animation time pass on the main looper.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the slide the screen's frames would run
        assertTrue(drawer.isDrawerVisible(Gravity.END));
        // The five context entries appear even where their count is 0.
        assertEquals(Arrays.asList("Anywhere (0)", "Errands (0)", "Home (2)", "Meeting (0)", "Work (2)"), titles(R.id.tab_menu_ctx));
        assertEquals(Arrays.asList("P1 (2)", "P2 (1)"), titles(R.id.tab_menu_proj));
        assertEquals(Arrays.asList("t1 (2)", "t2 (1)"), titles(R.id.tab_menu_tag));

        tap(R.id.tab_menu_ctx, "Work");
        assertEquals(Arrays.asList("a", "b"), rows());
        // The subtitle reads context/project/tag, with "-" for each part not set.
        assertEquals("Work/-/-", subtitle());
        tap(R.id.tab_menu_ctx, "Work");
        // Unfiltered order again puts urgent before the rest: "a" and "d", then "b" and "c".
        assertEquals(Arrays.asList("a", "d", "b", "c"), rows());
        tap(R.id.tab_menu_proj, "P1");
        tap(R.id.tab_menu_tag, "t1");
        assertEquals(Arrays.asList("a"), rows());
        // Checking urgent adds "*" after the tag in the subtitle.
        main.findViewById(R.id.checkBoxUrgent).performClick();
        assertEquals("-/P1/t1*", subtitle());

        // The activity is destroyed and a new one launched, to show the filter and its checkbox
        // are kept across a restart.
        controller.pause().stop().destroy();
        controller = AppHost.launch();
        main = controller.get();
        open(R.id.nav_next);
        assertEquals(Arrays.asList("a"), rows());
        assertEquals("-/P1/t1*", subtitle());
        assertTrue(((CheckBox) main.findViewById(R.id.checkBoxUrgent)).isChecked());
        // Reset clears context, project, tag and the urgent flag together.
        main.findViewById(R.id.buttonReset).performClick();
        assertEquals(Arrays.asList("a", "d", "b", "c"), rows());
        assertEquals("-/-/-", subtitle());
    }

    @Test
    public void searchKeepsMatchingRowsAcrossReloadsAndIsRemembered() {
        start();
        put("buy milk", ACTION, null, null);
        put("call Bob", ACTION, null, null);
        put("Milkshake", ACTION, null, null);
        click(R.id.btnAkcje);
        assertEquals(Arrays.asList("buy milk", "call Bob", "Milkshake"), rows());
        // Delivers a search intent to the running activity; "milk" matches both "buy milk" and
        // "Milkshake", so matching ignores case and position.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "milk"));
        assertEquals(Arrays.asList("buy milk", "Milkshake"), rows());
        // The refresh listener is read from the layout's mListener field so a pull-to-refresh runs
        // without a swipe gesture.
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh(); // a pull
        assertEquals(Arrays.asList("buy milk", "Milkshake"), rows());
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "tea"));
        assertEquals(Arrays.asList(), rows());
        // Sorting by the query column gives saved queries in text order, so both searches are
        // checked.
        Cursor recent = main.getContentResolver().query(
                Uri.parse("content://com.ixmetra.gtd.utils.MySuggestionProvider/suggestions"), null, null, null, "query");
        List<String> queries = new ArrayList<>();
        while (recent.moveToNext()) queries.add(recent.getString(recent.getColumnIndex("query")));
        recent.close();
        assertEquals(Arrays.asList("milk", "tea"), queries);
    }

    @Test
    public void aNewUserSeesNothingOfTheListsOrFilterTabsOfTheOneBefore() {
        start();
        put("pay rent", ACTION, null, c -> c.urgent = true);
        click(R.id.btnToday);
        assertTrue(rows().contains("pay rent"));
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.buttonLogin).performClick();
        AppHost.settle();
        // The intent the login button started is kept to relaunch the screen as the new user.
        Intent again = shadowOf(main).getNextStartedActivity();
        controller.pause().stop().destroy(); // the new task clears the old screen
        // A context written after the old screen is gone must not show up in any filter tab left
        // from it.
        MetaDataItem.writeToDB(DbManager.getContextRoot(), MetaDataItem.createInstance("Garden", 0));
        AppHost.settle();
        assertFalse(titles(R.id.tab_menu_ctx).contains("Garden (0)"));

        // The new screen is built from the captured intent, and its first dialog dismissed like at
        // start.
        controller = Robolectric.buildActivity(MainActivity.class, again).setup();
        main = controller.get();
        skip();
        click(R.id.btnToday);
        // The urgent case of the previous user is no longer in today's plan.
        assertFalse(rows().contains("pay rent"));
    }

    // --- the app as a user runs it

    private void start() {
        AppHost.fresh();
        controller = AppHost.launch();
        main = controller.get();
        skip();
    }

    /**
     * Presses the negative button on the latest dialog; precondition is that a dialog is showing,
     * or the call fails with an exception.
     */
    private static void skip() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
    }

    /** A case stored in its type's directory through the app's model code. */
    private static Case put(String text, EnumCaseType type, String context, Consumer<Case> set) {
        Case c = new Case();
        c.text = text;
        c.caseType = type == COMPLETED ? ACTION : type; // a done action, moved to Completed
        c.dir = type.getDir();
        c.context = context;
        // Both dates get the same current time.
        c.creation_date = c.modification_date = System.currentTimeMillis();
        // Runs after the defaults, so it can override any field, e.g. done or due_date.
        if (set != null) set.accept(c);
        // Written under the unfiltered directory's reference, so the filter active on screen does
        // not decide where the case lands.
        Case.writeToDB(DbManager.getDirWithoutFilter(c.dir).getRef(), c);
        AppHost.settle();
        return c;
    }

    private void click(int homeButtonId) {
        main.findViewById(homeButtonId).performClick();
        AppHost.settle();
    }

    private void open(int drawerItemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItemId, 0);
        AppHost.settle();
    }

    private void menu(int itemId) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        AppHost.settle();
    }

    private void answer(String title, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title view's id comes from the appcompat library that lays out the dialog.
        assertEquals(title, ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(button).performClick();
        AppHost.settle();
    }

    /** Taps the entry of a filter tab that starts with the name, as a finger on the drawer does. */
    private void tap(int tabId, String name) {
        // Matching on "name (" picks "Work (2)" but not an entry such as "Workshop (1)". From that
        // text it climbs to the first ancestor with a click listener, the view the drawer handles.
        View v = find(laidOut(main.findViewById(tabId)), name + " (");
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        AppHost.settle();
    }

    private List<String> titles(int tabId) {
        Menu m = ((NavigationView) main.findViewById(tabId)).getMenu();
        List<String> titles = new ArrayList<>();
        // Titles come in menu order, with counts as shown, e.g. "Home (2)".
        for (int i = 0; i < m.size(); i++) titles.add(m.getItem(i).getTitle().toString());
        return titles;
    }

    private String subtitle() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getSubtitle().toString();
    }

    /** The texts of the list's rows (all laid out on a tall screen). */
    private List<String> rows() {
        AppHost.settle();
        // Laying out first makes the RecyclerView attach a child for each row before they are read
        // in order.
        ViewGroup list = laidOut(main.findViewById(R.id.actionsItemsView));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.textCase)).getText().toString());
        }
        return rows;
    }

    private View row(String text) {
        // Searches without a fresh layout, so the rows must already be laid out by an earlier rows
        // call. It then climbs until the parent is the RecyclerView, giving the whole row view.
        View v = find(main.findViewById(R.id.actionsItemsView), text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private static ViewGroup laidOut(ViewGroup v) {
        // EXACTLY specs fix the size at 1080 by 20000 pixels whatever the view's own layout
        // parameters ask.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 20000);
        return v;
    }

    private static View find(View v, String prefix) {
        // Depth-first in child order; returns the first TextView whose text starts with the
        // prefix, or null if none does.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }
}
