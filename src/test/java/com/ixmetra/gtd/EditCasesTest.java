/*
 * Drives MainActivity as a user would, after skipping the log-in dialog as a new anonymous user,
 * and checks both what the list shows and what the database stores. The helpers open a drawer
 * screen, read the visible rows, and tap a row to start the editor from the intent MainActivity
 * asked for. Others pick popup-menu entries, fill the date and time dialog, and read a type's
 * directory back as Case objects. Each UI action is followed by AppHost.settle(), so database
 * listeners and list updates land before the next assertion.
 */
package com.ixmetra.gtd;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.google.firebase.database.DataSnapshot;
import com.ixmetra.gtd.model.Case;
import com.ixmetra.gtd.model.EnumCaseType;
import com.ixmetra.gtd.model.MetaDataItem;
import com.ixmetra.gtd.utils.DbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.ixmetra.gtd.model.EnumCaseType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J7 inbox, J8 quick add, J9 the case editor and J17 row actions, from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class EditCasesTest {

    /**
     * Set afresh before each test by skipLogIn.
     */
    private MainActivity main;

    /**
     * Each test starts with no user signed in. Pressing the log-in dialog's negative button signs
     * in a new anonymous user whose lists are empty.
     */
    @Before
    public void skipLogIn() {
        AppHost.fresh();
        main = AppHost.launch().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
    }

    @Test
    public void inboxStoresItemsAndListsThemNewestFirst() {
        open(R.id.nav_inbox);
        EditText field = main.findViewById(R.id.addItemEditText);
        View add = main.findViewById(R.id.btnAdd);
        // Blank text keeps the add button disabled, and Enter on it stores nothing: the final
        // stored list holds only the two cases added afterwards.
        field.setText("  ");
        assertFalse(add.isEnabled());
        enter(field);
        field.setText("first");
        add.performClick();
        AppHost.settle();
        field.setText("second");
        enter(field);
        // The screen lists the newest case first, while the stored directory reads back in the
        // order the cases were added.
        assertEquals(Arrays.asList("second", "first"), rows());
        assertEquals(Arrays.asList("first", "second"), texts(stored(UNKNOWN)));
    }

    @Test
    public void quickAddFromTodayAddsAnActionMarkedToday() {
        open(R.id.nav_today);
        quickAdd("call mom");
        // Adding from Today goes back to the Today list, which has no add field.
        assertNull("back on Today", main.findViewById(R.id.addItemEditText));
        assertTrue(rows().contains("call mom"));
        assertTrue(stored(ACTION, "call mom").today);
    }

    @Test
    public void quickAddTypeFollowsTheScreen() {
        // screens and types are paired by index, so each screen's quick add must store a case of
        // the type at the same position.
        int[] screens = {R.id.nav_calendar, R.id.nav_reference, R.id.nav_someday, R.id.nav_waiting};
        EnumCaseType[] types = {ACTION, REF, INCUBATE, WAITING};
        long before = System.currentTimeMillis();
        for (int i = 0; i < screens.length; i++) {
            open(screens[i]);
            quickAdd("item " + i);
            Case c = stored(types[i], "item " + i);
            // the row actions find a case by its dir
            assertEquals(types[i].getDir(), c.dir);
        }
        // The action added from the Calendar screen gets the moment it was added as its due date,
        // bounded by the times taken before and after.
        long due = stored(ACTION, "item 0").due_date;
        assertTrue(due >= before && due <= System.currentTimeMillis());
        open(R.id.nav_dashboard);
        quickAdd("idea");
        // From the dashboard the add screen stays open, and the case goes to the inbox as UNKNOWN.
        assertNotNull("the entry screen stays", main.findViewById(R.id.addItemEditText));
        assertEquals(UNKNOWN, stored(UNKNOWN, "idea").caseType);
    }

    @Test
    public void editorEditsTheCaseAndOkMovesIt() {
        Application app = RuntimeEnvironment.getApplication();
        // Write permission plus calendar id "1" let OK create an event, which is found by its
        // title further down.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("calendars_list", "1").commit();
        save("buy milk", UNKNOWN);
        open(R.id.nav_inbox);
        CaseEditorActivity e = edit("buy milk").get();
        ((EditText) e.findViewById(R.id.editText)).setText("buy oat milk");
        ((EditText) e.findViewById(R.id.editTextNote)).setText("two litres");
        e.findViewById(R.id.toggleButtonToDo).performClick();
        AppHost.settle();
        AutoCompleteTextView context = e.findViewById(R.id.multiAutoCompleteContext);
        // The drop-down button opens the context suggestions, with "Anywhere" as the first one.
        e.findViewById(R.id.imgBtnDropDownCtx).performClick();
        assertTrue(context.isPopupShowing());
        assertEquals("Anywhere", context.getAdapter().getItem(0));
        context.setText("Work");
        ((EditText) e.findViewById(R.id.multiAutoCompleteTag)).setText("shop");
        e.findViewById(R.id.checkboxUrgent).performClick();
        AppHost.settle();
        e.findViewById(R.id.buttonSetDate).performClick();
        // Tomorrow morning means 09:00 the next day, matched by at(1, 9) within one second.
        pick(R.id.option_tomorrow_morning);
        e.findViewById(R.id.buttonReminder).performClick();
        // Fifteen minutes before the due time, so a 09:00 due date gives a reminder at 08:45.
        pick(R.id.option_fifteen_minutes_before);
        shadowOf(e).clickMenuItem(R.id.option_ok);
        AppHost.settle();

        assertTrue(e.isFinishing());
        // OK with To-do on moves the case out of the inbox and into the action directory.
        assertTrue(stored(UNKNOWN).isEmpty());
        Case c = stored(ACTION, "buy oat milk");
        assertEquals("two litres", c.desc);
        assertEquals("Work", c.context);
        assertEquals("shop", c.tag);
        assertTrue(c.urgent);
        assertEquals(at(1, 9), c.due_date, 1000);
        assertEquals(c.due_date - 15 * 60000, c.reminder, 1000);
        // Storing the case with the Work context raises that context's usage count to 1.
        assertEquals(1, (int) contexts().get("Work"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(e.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(c.reminder, alarm.getTriggerAtMs());
        Cursor event = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, "title = ?", new String[]{"buy oat milk"}, null);
        assertTrue(event.moveToFirst());
        assertEquals(c.due_date, event.getLong(event.getColumnIndex("dtstart")));

        // MainActivity receives the editor's result as the system would deliver it. The case then
        // leaves the inbox list and shows under Next.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(e).getResultIntent());
        AppHost.settle();
        assertEquals(new ArrayList<String>(), rows());
        open(R.id.nav_next);
        assertEquals(Arrays.asList("buy oat milk"), rows());
    }

    @Test
    public void editorTypeTogglesAreExclusive() {
        save("plan trip", UNKNOWN);
        open(R.id.nav_inbox);
        CaseEditorActivity e = edit("plan trip").get();
        ToggleButton todo = e.findViewById(R.id.toggleButtonToDo), waiting = e.findViewById(R.id.toggleButtonWaiting);
        todo.performClick();
        AppHost.settle();
        assertEquals(View.VISIBLE, e.findViewById(R.id.otherProps).getVisibility());
        // Choosing Waiting unchecks To-do and hides the extra properties, and the type is stored
        // at once, without OK.
        waiting.performClick();
        AppHost.settle();
        assertFalse(todo.isChecked());
        assertTrue(waiting.isChecked());
        assertEquals(View.GONE, e.findViewById(R.id.otherProps).getVisibility());
        assertEquals(WAITING, stored(UNKNOWN, "plan trip").caseType);
        // Clicking Waiting a second time puts the type back to UNKNOWN.
        waiting.performClick();
        AppHost.settle();
        assertEquals(UNKNOWN, stored(UNKNOWN, "plan trip").caseType);
        e.findViewById(R.id.toggleButtonTrash).performClick();
        AppHost.settle();
        // With Trash on, OK moves the case from the inbox to the trash directory.
        shadowOf(e).clickMenuItem(R.id.option_ok);
        AppHost.settle();
        assertNotNull(stored(TRASH, "plan trip"));
        assertTrue(stored(UNKNOWN).isEmpty());
    }

    @Test
    public void editorOkSendsADoneCaseToCompletedButATrashedOneToTrash() {
        save("fix bike", ACTION);
        open(R.id.nav_next);
        CaseEditorActivity e = edit("fix bike").get();
        // Done plus OK sends the action to completed with done set. Trashing that completed case
        // later keeps done true inside the trash.
        e.findViewById(R.id.checkBoxDone).performClick();
        AppHost.settle();
        shadowOf(e).clickMenuItem(R.id.option_ok);
        AppHost.settle();
        assertTrue(stored(COMPLETED, "fix bike").done);
        assertTrue(stored(ACTION).isEmpty());
        open(R.id.nav_completed);
        e = edit("fix bike").get();
        e.findViewById(R.id.toggleButtonTrash).performClick();
        AppHost.settle();
        shadowOf(e).clickMenuItem(R.id.option_ok);
        AppHost.settle();
        assertTrue(stored(TRASH, "fix bike").done);
        assertTrue(stored(COMPLETED).isEmpty());
    }

    @Test
    public void editorDateAndReminderChoices() {
        save("dentist", ACTION);
        open(R.id.nav_next);
        CaseEditorActivity e = edit("dentist").get();
        e.findViewById(R.id.buttonSetDate).performClick();
        // Next week means 09:00 seven days from today, and it is stored without pressing OK.
        pick(R.id.option_next_week);
        assertEquals(at(7, 9), stored(ACTION, "dentist").due_date, 1000);
        long now = System.currentTimeMillis();
        e.findViewById(R.id.buttonSetDate).performClick();
        pick(R.id.option_one_hour);
        // One hour from now, with five seconds of slack for the time the clicks take.
        assertEquals(now + 3600000, stored(ACTION, "dentist").due_date, 5000);
        // a reminder in the past is put one minute from now
        now = System.currentTimeMillis();
        e.findViewById(R.id.buttonReminder).performClick();
        // With the due date at now+1h, a week before is about now−167h, so the stored reminder
        // becomes now+60000 ms.
        pick(R.id.option_week_before);
        assertEquals(now + 60000, stored(ACTION, "dentist").reminder, 5000);

        e.findViewById(R.id.buttonSetDate).performClick();
        pick(R.id.option_choose_date);
        // Three days ahead at 07:30. The one-minute tolerance covers the pickers having no
        // seconds.
        inDialog(3, 7, 30);
        e.findViewById(R.id.buttonReminder).performClick();
        pick(R.id.option_choose_reminder_date);
        inDialog(2, 20, 15);
        assertEquals(at(3, 7) + 30 * 60000, stored(ACTION, "dentist").due_date, 60000);
        assertEquals(at(2, 20) + 15 * 60000, stored(ACTION, "dentist").reminder, 60000);

        // Removing the reminder stores 0 and hides its delete button. Removing the date stores 0
        // and also hides the reminder button.
        e.findViewById(R.id.btnDelReminder).performClick();
        AppHost.settle();
        assertEquals(0, stored(ACTION, "dentist").reminder);
        assertEquals(View.GONE, e.findViewById(R.id.btnDelReminder).getVisibility());
        e.findViewById(R.id.btnDelDate).performClick();
        AppHost.settle();
        assertEquals(0, stored(ACTION, "dentist").due_date);
        assertEquals(View.GONE, e.findViewById(R.id.buttonReminder).getVisibility());
    }

    @Test
    public void editorKeepsMetaCountsAndBackStores() {
        save("gym", UNKNOWN);
        open(R.id.nav_inbox);
        // The controller is kept so that after Back the editor can be taken through pause, stop
        // and destroy.
        ActivityController<CaseEditorActivity> editor = edit("gym");
        CaseEditorActivity e = editor.get();
        AutoCompleteTextView context = e.findViewById(R.id.multiAutoCompleteContext);
        View note = e.findViewById(R.id.editTextNote);
        context.requestFocus();
        context.setText("Home");
        // Focus leaves the context field before Today is clicked, and after that the stored count
        // for Home is 1.
        note.requestFocus();
        AppHost.settle();
        e.findViewById(R.id.checkBoxToday).performClick();
        AppHost.settle();
        assertEquals(1, (int) contexts().get("Home"));
        context.requestFocus();
        context.setText("Work");
        note.requestFocus();
        ((EditText) note).setText("at six");
        // Back stores the edits: Home drops to 0, Work rises to 1, and the note and the today flag
        // are kept.
        e.onBackPressed();
        editor.pause().stop().destroy();
        AppHost.settle();
        assertEquals(0, (int) contexts().get("Home"));
        assertEquals(1, (int) contexts().get("Work"));
        Case c = stored(UNKNOWN, "gym");
        assertEquals("Work", c.context);
        assertEquals("at six", c.desc);
        assertTrue(c.today);
    }

    @Test
    public void rowActionsMarkDoneTodayAndDelete() throws Exception {
        save("write report", ACTION);
        save("call bob", ACTION);
        save("pay rent", ACTION);
        open(R.id.nav_next);
        ((CheckBox) row("write report").findViewById(R.id.checkBoxDone)).performClick();
        ((CheckBox) row("call bob").findViewById(R.id.checkBoxToday)).performClick();
        // All three row actions are pressed before a single settle. Done moves write report to
        // completed, today marks call bob, and delete sends pay rent to trash with a snackbar.
        row("pay rent").findViewById(R.id.btnDel).performClick();
        AppHost.settle();
        assertEquals(Arrays.asList("call bob"), rows());
        assertEquals("pay rent moved to trash", ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
        assertTrue(stored(COMPLETED, "write report").done);
        assertTrue(stored(ACTION, "call bob").today);
        assertNotNull(stored(TRASH, "pay rent"));

        open(R.id.nav_completed);
        // In the completed list the today box is disabled. Unticking done moves the case back to
        // the actions, no longer done.
        assertFalse(row("write report").findViewById(R.id.checkBoxToday).isEnabled());
        ((CheckBox) row("write report").findViewById(R.id.checkBoxDone)).performClick();
        AppHost.settle();
        assertFalse(stored(ACTION, "write report").done);
        assertTrue(stored(COMPLETED).isEmpty());

        open(R.id.nav_today);
        assertTrue(rows().contains("call bob"));
        // removed elsewhere (another device): the list shows it until it is pulled to refresh
        DbManager.getDirWithoutFilter(ACTION.getDir()).getRef().removeValue();
        AppHost.settle();
        assertTrue(rows().contains("call bob"));
        // Robolectric ends the pull's animation without View.onAnimationEnd, where
        // SwipeRefreshLayout calls its listener: call that listener as the finished pull does
        SwipeRefreshLayout pull = main.findViewById(R.id.swipeRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        AppHost.settle();
        assertFalse(rows().contains("call bob"));
        // The refresh reloads from the database and turns the spinner off.
        assertFalse(pull.isRefreshing());
    }

    /**
     * Selects the drawer item as a tap would, then lets that screen's list load.
     */
    private void open(int navItem) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navItem, 0);
        AppHost.settle();
    }

    /**
     * Reads only the row views currently attached, in their on-screen order.
     */
    private List<String> rows() {
        RecyclerView list = main.findViewById(R.id.actionsItemsView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.textCase)).getText().toString());
        }
        return texts;
    }

    private View row(String text) {
        RecyclerView list = main.findViewById(R.id.actionsItemsView);
        // Uses the same child order as rows(). For a text that is not shown the index is -1, and
        // ViewGroup.getChildAt then returns null.
        return list.getChildAt(rows().indexOf(text));
    }

    private void quickAdd(String text) {
        // The floating button opens the add screen, where the text is entered and added.
        main.findViewById(R.id.fab).performClick();
        AppHost.settle();
        ((EditText) main.findViewById(R.id.addItemEditText)).setText(text);
        main.findViewById(R.id.btnAdd).performClick();
        AppHost.settle();
    }

    private static void enter(View field) {
        // Enter is sent as a key-down followed by a key-up, as a keyboard sends it.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        AppHost.settle();
    }

    /** Taps the row and starts the editor it asks for. */
    private ActivityController<CaseEditorActivity> edit(String text) {
        row(text).findViewById(R.id.item_view).performClick();
        // peek leaves the request recorded, so a later step can still take it with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        ActivityController<CaseEditorActivity> editor = Robolectric.buildActivity(CaseEditorActivity.class, intent).setup();
        AppHost.settle();
        return editor;
    }

    /** Picks an item of the shown popup menu. */
    private static void pick(int itemId) {
        AppHost.settle();
        // The popup menu shown is a ListView of MenuItem entries, and the entry whose id matches
        // is clicked.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == itemId) {
                list.performItemClick(null, i, 0);
            }
        }
        AppHost.settle();
    }

    /** Chooses days from today at hour:minute in the shown date and time dialog, then OK. */
    private static void inDialog(int days, int hour, int minute) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Days are added through Calendar, so month ends roll over: three days after 30 April is 3
        // May.
        day.add(Calendar.DAY_OF_MONTH, days);
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        TimePicker time = dialog.findViewById(R.id.timePicker);
        time.setHour(hour);
        time.setMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    private static void save(String text, EnumCaseType type) {
        // Stored straight to the database with no UI. dir must match the type, so that the screens
        // and stored() can find the case.
        Case c = new Case();
        c.text = text;
        c.caseType = type;
        c.dir = type.getDir();
        c.save();
        AppHost.settle();
    }

    /** days from today at hour:00 */
    private static long at(int days, int hour) {
        // For example, at(1, 9) is tomorrow at 09:00:00.000 in the default time zone.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static List<Case> stored(EnumCaseType type) {
        List<Case> cases = new ArrayList<>();
        // Reads the type's whole directory once, in stored order.
        for (DataSnapshot s : AppHost.read(DbManager.getDirWithoutFilter(type.getDir())).getChildren()) {
            cases.add(Case.createInstance(s));
        }
        return cases;
    }

    private static Case stored(EnumCaseType type, String text) {
        List<Case> cases = stored(type);
        int i = texts(cases).indexOf(text);
        // Fails with the text and type when no stored case has that text. When several cases share
        // the text, the first one is returned.
        assertTrue(text + " stored as " + type, i >= 0);
        return cases.get(i);
    }

    private static List<String> texts(List<Case> cases) {
        List<String> texts = new ArrayList<>();
        for (Case c : cases) {
            texts.add(c.text);
        }
        return texts;
    }

    private static Map<String, Integer> contexts() {
        Map<String, Integer> counts = new HashMap<>();
        // Maps each context name to its usage count; a name that is not under the context root
        // gets no entry.
        for (DataSnapshot s : AppHost.read(DbManager.getContextRoot()).getChildren()) {
            MetaDataItem m = MetaDataItem.createInstance(s);
            counts.put(m.name, m.count);
        }
        return counts;
    }
}
