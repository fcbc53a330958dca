/*
 * Edits one case stored in Firebase, located by the intent extras "case_key" and "case_dir", and
 * writes each change straight back to that case's node. onCreate finds the views, builds the
 * database references and builds three listeners that fill the suggestion lists for context,
 * project and tag. onStart attaches these listeners and onStop detaches them. Each snapshot of the
 * case rebuilds mTheCase, refills the views and rebinds the view listeners. storeValuesToDb diffs
 * the comma lists against mTheOrigCase to keep the usage counts of the meta items in step. The OK
 * menu item moves the case to the directory for its type and sets its alarm and calendar event.
 */
package com.ixmetra.gtd;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.ixmetra.gtd.model.Case;
import com.ixmetra.gtd.model.EnumCaseType;
import com.ixmetra.gtd.model.EnumMetaDataType;
import com.ixmetra.gtd.model.MetaDataItem;
import com.ixmetra.gtd.utils.CalendarCursorLoaderHelper;
import com.ixmetra.gtd.utils.DbManager;
import com.ixmetra.gtd.utils.DirManager;
import com.ixmetra.gtd.utils.NotificationAlarmBroadcastReceiver;
import com.ixmetra.gtd.utils.Notifier;
import com.ixmetra.gtd.utils.TextDateUtils;
import com.ixmetra.gtd.utils.TextUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/**
 * Keeps two copies of the case: mTheCase follows the latest snapshot and the views, while
 * mTheOrigCase holds what was last stored and is the baseline for the meta count diff.
 */
public class CaseEditorActivity extends AppCompatActivity {

    /**
     * The PREV_* strings are keys into GtdApp's globals. saveCtxProjTag writes them on OK, and
     * fillEmptyValues reads them back when the next case has no context, project or tag.
     */
    private static final String PREV_TAG = "prev_tag";
    private static final String PREV_CONTEXT = "prev_context";
    private static final String PREV_PROJECT = "prev_project";
    /**
     * This result extra carries the case key, and it is put only when OK sends the case to a
     * directory other than mSourceDir.
     */
    private static final String RETURN_CASE_KEY = "return_case_key";
    private static final String TAG = "CaseEditorActivity";
    private DatabaseReference mTheCaseDbRef;
    private Case mTheCase;
    /**
     * Built from the first snapshot only. After that, only storeValuesToDb changes it, by copying
     * mTheCase once the counts have been adjusted. onOptionsItemSelected reads it as "the case
     * before this save".
     */
    private Case mTheOrigCase;
    private DatabaseReference mContextDbRef;
    private DatabaseReference mProjectDbRef;
    private DatabaseReference mTagDbRef;
    /**
     * The directory named by the "case_dir" extra. It locates mTheCaseDbRef, is the source of the
     * move on OK, and is compared with the target directory to decide on RETURN_CASE_KEY.
     */
    private String mSourceDir;

    private CalendarCursorLoaderHelper calendarCursorLoaderHelper;

    /**
     * These three listeners are built in reloadMultiEditAdapters, attached in onStart and removed
     * in onStop. Removal needs these same instances, so they are kept in fields.
     */
    private ValueEventListener projectDbRefListener;
    private ValueEventListener tagDbRefListener;
    private ValueEventListener contextDbRefListener;

    // UI controls
    private CheckBox checkBoxDone;
    private CheckBox checkBoxToday;
    private EditText editText;
    private EditText editTextDesc;

    private LinearLayout otherProps;
    private GridLayout chooseActionButtons;

    /**
     * Maps each toggle button's view id to the button. The same ids are the switch cases in
     * chooseActBtnPressed and loadFromDataSnapshot.
     */
    private Map<Integer, ToggleButton> toggleButtonsMap;
    private CheckBox checkBoxImportant;
    private CheckBox checkBoxUrgent;
    private AutoCompleteTextView autoCompleteContext;
    private AutoCompleteTextView autoCompleteProject;
    private MultiAutoCompleteTextView multiAutoCompleteTag;
    private Button btnReminder;
    private Button btnDate;
    private ImageButton btnDelReminder;
    private ImageButton btnDelDate;
    private ImageView imgViewReminder;
    private ImageView imgViewDate;
    /**
     * A single final instance, so the listener that onStop removes is the one onStart added.
     */
    private final MyValueEventListener theCaseValueListener = new MyValueEventListener();
    /**
     * The root layout. Notifier.notifyUser uses it as the anchor when OK moves a case to Trash.
     */
    private TableLayout tableLayout;
    private ImageButton imgBtnDropDownCtx;
    private ImageButton imgBtnDropDownProject;
    private ImageButton imgBtnDropDownTag;
    /**
     * Set by the menu paths after they have stored the case themselves. onStop then skips a second
     * storeValuesToDb. A hardware Back or leaving the app keeps it false, so onStop stores.
     */
    private boolean bBackPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_editor);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        tableLayout = findViewById(R.id.activity_case_editor);
        final FirebaseUser mFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        // Without a signed-in user there is no case to show: the editor closes, and a finish in
        // onCreate skips onStart and onStop, which need the references made below.
        if (mFirebaseUser == null) {
            finish();
            return;
        }

        final Intent intent = getIntent();
        final String key = intent.getStringExtra("case_key");
        mSourceDir = intent.getStringExtra("case_dir");
        Log.d("_al_3", key);
        Log.d("_al_3", mSourceDir);

        // setup calendar
        String calendarId = PreferenceManager.getDefaultSharedPreferences(this).getString("calendars_list", "-1");
        // The chosen calendar is kept in preferences as a string and parsed to an int. "-1" is
        // what is read when nothing was saved.
        calendarCursorLoaderHelper = new CalendarCursorLoaderHelper(this, Integer.parseInt(calendarId));

        GtdApp gtdApp = (GtdApp) getApplication();
        Object permissionGranted = gtdApp.getGlobal("PERMISSION_GRANTED");
        // A missing global counts as no permission. Only a stored Boolean true enables calendar
        // access in the helper.
        calendarCursorLoaderHelper.setbPermGranted(permissionGranted != null && (Boolean) permissionGranted);
        getLoaderManager().initLoader(CalendarCursorLoaderHelper.LOADER_EVENTS, null, calendarCursorLoaderHelper);

        // The views must be found first, because the suggestion listeners built next write
        // adapters into them. Nothing is attached to the database until onStart.
        findUIControls();
        initFirebaseDBRefs(key);


        reloadMultiEditAdapters();
    }

    /**
     * Builds the three suggestion listeners but does not attach them. Each one rebuilds its
     * adapter from the full list of names whenever its node changes.
     */
    private void reloadMultiEditAdapters() {
        contextDbRefListener = new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An empty or missing node leaves the adapter set earlier in place, so old
                // suggestions stay until new names arrive.
                if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                    List<String> contextList = new ArrayList<>();

                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        MetaDataItem m = MetaDataItem.createInstance(ds);
                        contextList.add(m.name);
                    }

                    String[] ctxArr = contextList.toArray(new String[] {});
                    // Arrays.sort uses String's natural order, which is case sensitive. Names
                    // "work", "home" and "Zeta" become "Zeta", "home", "work", since capitals sort
                    // before lowercase letters.
                    Arrays.sort(ctxArr);
                    autoCompleteContext.setAdapter(new ArrayAdapter<String>(CaseEditorActivity.this,
                            android.R.layout.simple_dropdown_item_1line, ctxArr));

                }
            }

            public void onCancelled(DatabaseError databaseError) {
            }
        };

        projectDbRefListener = new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                    List<String> projectList = new ArrayList<>();

                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        MetaDataItem m = MetaDataItem.createInstance(ds);
                        projectList.add(m.name);
                    }

                    String[] prArr = projectList.toArray(new String[] {});
                    Arrays.sort(prArr);
                    autoCompleteProject.setAdapter(new ArrayAdapter<String>(CaseEditorActivity.this,
                            android.R.layout.simple_dropdown_item_1line, prArr));

                }
            }

            public void onCancelled(DatabaseError databaseError) {
            }
        };


        tagDbRefListener = new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                    List<String> tagList = new ArrayList<>();

                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        MetaDataItem m = MetaDataItem.createInstance(ds);
                        tagList.add(m.name);
                    }

                    String[] tagArr = tagList.toArray(new String[] {});
                    Arrays.sort(tagArr);
                    multiAutoCompleteTag.setAdapter(new ArrayAdapter<String>(CaseEditorActivity.this,
                            android.R.layout.simple_dropdown_item_1line, tagArr));

                }
            }

            public void onCancelled(DatabaseError databaseError) {
            }
        };

    }

    /**
     * On focus loss, stores the fields: storeValuesToDb reads them into mTheCase, adjusts the
     * counters against mTheOrigCase and then makes mTheOrigCase match, so the next diff starts
     * from what was just saved.
     */
    private void setOnChangeFocusListener(final AutoCompleteTextView multiView,
                                          final boolean bPrzecinek) {
        multiView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    storeValuesToDb();
                }
            }
        });
    }

    private void updateMetaCount(String metaOld,
                                 String metaNew,
                                 String directory,
                                 DatabaseReference dbReference) {
    }

    /**
     * Normalizes one comma list, writes it to the case, then moves the counts: each item of the
     * previous value loses one and each item of the new value gains one. An item present in both
     * ends unchanged, through two separate read-and-write rounds.
     */
    private void multiViewUpdateToDb(String txt,
                                     EnumMetaDataType directory,
                                     DatabaseReference dbReference) {
        // Example: "b,a" splits to ["b", "a"] and sorts to ["a", "b"], which getMetaTags joins as
        // "a, b".
        String[] items = txt.split(",");
        Arrays.sort(items);
        String strTags = getMetaTags(items);
        // The field name on the case node is the enum constant's toString, so the case is stored
        // under whatever that returns for CONTEXT, PROJECT or TAG.
        mTheCaseDbRef.child(directory.toString()).setValue(strTags);

        // Needs mTheOrigCase to be non-null. loadFromDataSnapshot creates it together with
        // mTheCase, and storeValuesToDb calls this only when mTheCase exists.
        String[] itemsOld = null;
        switch (directory) {
            case CONTEXT:
                itemsOld = mTheOrigCase.context.split(",");
                break;
            case PROJECT:
                itemsOld = mTheOrigCase.project.split(",");
                break;
            case TAG:
                itemsOld = mTheOrigCase.tag.split(",");
                break;
        }

        // The decrement is issued before the increment, but both are asynchronous single reads, so
        // the order in which their writes land is up to the database.
        updateMeta(dbReference, itemsOld, -1);
        updateMeta(dbReference, items,    +1);
    }

    /**
     * For each non-blank item, looks up the meta entries whose "name" equals the trimmed item,
     * then either creates an entry or shifts the count of every match by delta.
     */
    private void updateMeta(final DatabaseReference dbReference,
                            String[] items,
                            final int delta) {
        for (final String item : items) {
            if (!item.trim().isEmpty()) {
                final String metaTxt = item.trim();
                dbReference.
                        orderByChild("name").
                        equalTo(item.trim()).
                        addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // No entry has this name, so a new one with count 1 is written
                                // through MetaDataItem.writeToDB at the location the query came
                                // from. Delta is not applied in this branch.
                                if (!dataSnapshot.exists()) {
                                    MetaDataItem mdi = MetaDataItem.createInstance(metaTxt, 1);
                                    MetaDataItem.writeToDB(dataSnapshot.getRef(), mdi);
                                } else {
                                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                        int cnt = ds.child("count").getValue(Integer.class);
                                        cnt += delta;
                                        // Counts stay at zero or above. A count of 0 with delta -1
                                        // gives -1, which is clamped back to 0.
                                        if (cnt <0) {
                                            cnt = 0;
                                        }
                                        ds.child("count").getRef().setValue(cnt);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
            }
        }
    }

    @NonNull
    private String getMetaTags(String[] items) {
        StringBuilder strTags = new StringBuilder();

        for (String s : items) {
            if (s.trim().length()!=0) {
                if (strTags.length() > 0) {
                    strTags.append(", ");
                }
                strTags.append(s);
            }
        }
        return strTags.toString();
    }

    /**
     * A null string becomes "", so the trimmed text written to the database is never null.
     */
    private String getSafeTextTrimmed(String str) {
        return str == null ? "" : str.trim();
    }

    /**
     * Called after every snapshot of the case. The setOn...Listener calls replace the listener
     * each view held, so they do not pile up.
     */
    private void setListeners() {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // A focus loss on the title updates only mTheCase.text and the "text" field.
                    // The full store happens through the other controls.
                    mTheCase.text = getSafeTextTrimmed(editText.getText().toString());
                    mTheCaseDbRef.child("text").setValue(mTheCase.text);
                }
            }
        });

        editTextDesc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mTheCase.desc = editTextDesc.getText().toString().trim();
                    mTheCaseDbRef.child("desc").setValue(mTheCase.desc);
                }
            }
        });


        setOnChangeFocusListener(autoCompleteContext, true);

        // Picking a context suggestion moves focus to the project field. The focus loss then runs
        // storeValuesToDb through setOnChangeFocusListener.
        autoCompleteContext.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                autoCompleteProject.requestFocus();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        setOnChangeFocusListener(autoCompleteProject, true);
        autoCompleteProject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                multiAutoCompleteTag.requestFocus();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        setOnChangeFocusListener(multiAutoCompleteTag, false);


        setupActionTypeBtns();

        // Pending typed text is stored before the popup opens, because the chosen date leads to a
        // snapshot that refills every field from the database.
        btnDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                storeValuesToDb();
                showPopupMenu(view, EnumDateType.DUE_DATE);
            }
        });


        btnReminder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                storeValuesToDb();
                showPopupMenu(view, EnumDateType.REMINDER);
            }
        });

        // The alarm is cancelled only when a reminder is set. The PendingIntent is matched by the
        // case key.
        btnDelReminder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mTheCase.reminder > 0) {
                    unsetAlarmForCase(mTheCase.reminder, mTheCase.text, mTheCase.key, mTheCase.getDir());
                }
                mTheCaseDbRef.child("reminder").removeValue();
                updateSchedStarUrgent();
            }
        });


        // The reminder goes with the due date, alarm included, since reminder controls are shown
        // only while a due date exists.
        btnDelDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mTheCase.reminder > 0) {
                    unsetAlarmForCase(mTheCase.reminder, mTheCase.text, mTheCase.key, mTheCase.getDir());
                }
                mTheCaseDbRef.child("due_date").removeValue();
                mTheCaseDbRef.child("reminder").removeValue();
                updateSchedStarUrgent();

            }
        });

        // Stores the typed fields first and then writes the flag from the box's new state. The
        // four check boxes all follow this same order.
        checkBoxDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                storeValuesToDb();
                mTheCase.done = checkBoxDone.isChecked();
                mTheCaseDbRef.child("done").setValue(mTheCase.done);

                updateSchedStarUrgent();
            }
        });

        checkBoxToday.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                storeValuesToDb();
                mTheCase.today = checkBoxToday.isChecked();
                mTheCaseDbRef.child("today").setValue(mTheCase.today);

                updateSchedStarUrgent();
            }
        });

        checkBoxUrgent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                storeValuesToDb();
                mTheCase.urgent = checkBoxUrgent.isChecked();
                mTheCaseDbRef.child("urgent").setValue(mTheCase.urgent);
                updateSchedStarUrgent();
            }
        });

        checkBoxImportant.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                storeValuesToDb();
                mTheCase.important = checkBoxImportant.isChecked();
                mTheCaseDbRef.child("important").setValue(mTheCase.important);
                updateSchedStarUrgent();
            }
        });


        // The drop-down buttons open the full suggestion list without typing, because the list is
        // shown only when it is not already on screen.
        imgBtnDropDownCtx.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                toggleAutoCompletePopup(autoCompleteContext);
            }
        });

        imgBtnDropDownProject.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                toggleAutoCompletePopup(autoCompleteProject);
            }
        });

        imgBtnDropDownTag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                toggleAutoCompletePopup(multiAutoCompleteTag);
            }
        });
    }

    /**
     * Computes the derived field from the in-memory mTheCase. Fields removed in the database just
     * before the call are not cleared from mTheCase.
     */
    private void updateSchedStarUrgent() {
        mTheCaseDbRef.child("zf_sched_star_urgent").setValue(mTheCase.getXFSchedStarUrgent());
    }

    /**
     * Inflates either the due date menu or the reminder menu and binds its click handler. Each
     * choice writes to the case node and then redraws the date buttons.
     */
    private void showPopupMenu(View view, final EnumDateType enumDateType) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();

        switch (enumDateType) {
            case DUE_DATE:
                inflater.inflate(R.menu.menu_date_simple, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.option_evening:
                                // The arguments are days ahead and hour of day. "Tomorrow morning"
                                // is (1, 9), meaning 09:00 on the next day. A result already in
                                // the past is moved by verifyAndCorrect.
                                setDueDate(0, 18);
                                break;
                            case R.id.option_tomorrow_morning:
                                setDueDate(1, 9);
                                break;
                            case R.id.option_tomorrow_evening:
                                setDueDate(1, 18);
                                break;
                            case R.id.option_next_week:
                                setDueDate(7, 9);
                                break;
                            // Adds one hour to the current time and keeps minutes and seconds.
                            // This path skips verifyAndCorrect, since now plus one hour is never
                            // in the past.
                            case R.id.option_one_hour: {
                                Calendar newDate = Calendar.getInstance();
                                newDate.add(Calendar.HOUR, 1);
                                mTheCaseDbRef.child("due_date").setValue(newDate.getTime().getTime());
                                updateSchedStarUrgent();
                                break;
                            }
                            case R.id.option_choose_date:
                                showDialogDateTime(EnumDateType.DUE_DATE);
                                break;
                            case R.id.option_tomorrow_noon:
                                setDueDate(1, 12);
                                break;
                        }

                        // Redraws from mTheCase. The value just written reaches mTheCase when its
                        // snapshot arrives through theCaseValueListener, which redraws again.
                        reloadDateAndReminder();

                        return true;
                    }
                });

                break;

            case REMINDER:
                inflater.inflate(R.menu.menu_reminder_simple, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {

                            case R.id.option_fifteen_minutes_before:
                                // The arguments are days, hours and minutes before the due date.
                                // "One hour before" is (0, 1, 0).
                                prepareReminderDate(0, 0, 15);
                                break;
                            case R.id.option_five_minutes_before:
                                prepareReminderDate(0, 0, 5);
                                break;
                            case R.id.option_zero_minutes_before:
                                prepareReminderDate(0, 0, 0);
                                break;
                            case R.id.option_one_day_before:
                                prepareReminderDate(1, 0, 0);
                                break;
                            case R.id.option_one_hour_before:
                                prepareReminderDate(0, 1, 0);
                                break;
                            case R.id.option_week_before:
                                prepareReminderDate(7, 0, 0);
                                break;
                            case R.id.option_choose_reminder_date:
                                showDialogDateTime(EnumDateType.REMINDER);
                                break;
                        }

                        reloadDateAndReminder();

                        return true;
                    }
                });

                break;
        }

        popup.show();
    }

    /**
     * Example: called at 20:00 with (0, 18), it targets today at 18:00, which has passed, so
     * verifyAndCorrect returns now plus 60 seconds. Milliseconds are kept from the current time.
     */
    private void setDueDate(int d, int hour) {
        Calendar newDate = Calendar.getInstance();
        // Adding to DAY_OF_WEEK moves whole days and crosses week and month ends. Adding 7 lands
        // on the same weekday one week later.
        newDate.add(Calendar.DAY_OF_WEEK, d);
        newDate.set(Calendar.HOUR_OF_DAY, hour);
        newDate.set(Calendar.MINUTE, 0);
        newDate.set(Calendar.SECOND, 0);
        newDate = verifyAndCorrect(newDate);
        mTheCaseDbRef.child("due_date").setValue(newDate.getTime().getTime());
        updateSchedStarUrgent();
    }

    // a date in the past is replaced by one minute from now
    private Calendar verifyAndCorrect(Calendar newDate) {
        // Returns a new Calendar and leaves the argument unchanged. A date equal to now is kept,
        // because only a strictly earlier one is replaced.
        Calendar c = Calendar.getInstance();

        if (c.after(newDate)) {
            c.add(Calendar.SECOND, 60);
        } else {
            c.setTimeInMillis(newDate.getTimeInMillis());
        }
        return c;
    }

    /**
     * Counts back from the due date. A due date of 10:00 with (0, 1, 0) gives 09:00. If the due
     * date is 30 minutes away, one hour before is in the past and becomes now plus 60 seconds. A
     * due date of 0 also ends in the past.
     */
    private void prepareReminderDate(int d, int hour, int minutes) {
        Calendar newDate = Calendar.getInstance();
        newDate.setTimeInMillis(mTheCase.due_date);

        newDate.add(Calendar.MINUTE, -minutes);
        newDate.add(Calendar.DAY_OF_WEEK, -d);
        newDate.add(Calendar.HOUR_OF_DAY, -hour);
        newDate.set(Calendar.SECOND, 0);

        newDate = verifyAndCorrect(newDate);
        setReminderDate(newDate);
    }

    /**
     * Only writes the time. The alarm itself is set when OK is chosen.
     */
    private void setReminderDate(Calendar newDate) {
        mTheCaseDbRef.child("reminder").setValue(newDate.getTime().getTime());
        updateSchedStarUrgent();
    }

    /**
     * PendingIntent matching ignores extras. With the same component, the key's hash code is what
     * tells alarms apart, one per case. timeInMillis plays no part here.
     */
    private void unsetAlarmForCase(long timeInMillis, String text, String key, String dir) {
        int requestCode = key.hashCode();
        Intent intent = prepareIntent(text, key, dir);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, requestCode,  intent,  0);
        // Cancelling the PendingIntent makes it unusable for firing from then on.
        // AlarmManager.cancel removes any alarm scheduled with a matching intent.
        alarmIntent.cancel();
        AlarmManager alarmManager  = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * An existing PendingIntent for the same key hash is reused with the current extras. The alarm
     * uses wall-clock time and wakes the device.
     */
    private void setAlarmForCase(long timeInMillis, String text, String key, String dir) {
        int requestCode = key.hashCode();
        Intent intent = prepareIntent(text, key, dir);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.set first cancels an earlier alarm scheduled with a matching intent, so
        // each case keeps at most one alarm.
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, alarmIntent);
    }

    @NonNull
    private Intent prepareIntent(String text, String key, String dir) {
        // The explicit receiver class and the key-based request code decide which alarm an intent
        // matches. The three extras only travel with the broadcast.
        Intent intent = new Intent(this, NotificationAlarmBroadcastReceiver.class);
        intent.putExtra("key_k", key);
        intent.putExtra("gtd_k", text);
        intent.putExtra("dir_k", dir);
        return intent;
    }

    /**
     * Only shows the list, when the field is not showing it already.
     */
    private void toggleAutoCompletePopup(AutoCompleteTextView tv) {
            if (!tv.isPopupShowing()) {
                tv.showDropDown();
            }
    }

    /// generic version
    private void showDialogDateTime(final EnumDateType enumDateType) {

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.dialog_date_time, findViewById(R.id.tabhost));

        TabHost tabs = layout.findViewById(R.id.tabhost);

        // A TabHost that is not hosted by a TabActivity needs setup() before addTab, or adding
        // tabs fails.
        tabs.setup();

        TabHost.TabSpec tabpage1 = tabs.newTabSpec("datePicker");
        tabpage1.setContent(R.id.datePicker);
        tabpage1.setIndicator(getString(R.string.date_tab_indicator));

        TabHost.TabSpec tabpage2 = tabs.newTabSpec("timePicker");

        tabpage2.setContent(R.id.timePicker);
        tabpage2.setIndicator(getString(R.string.time_tab_indicator));

        tabs.addTab(tabpage1);
        tabs.addTab(tabpage2);

        final DatePicker datePicker = layout.findViewById(R.id.datePicker);
        final TimePicker timePicker = layout.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);

        // The minimum lies one second in the past, so today can still be picked while earlier days
        // cannot.
        datePicker.setMinDate(System.currentTimeMillis() - 1000);
        long due_date;
        if (enumDateType == EnumDateType.DUE_DATE) {
            due_date = mTheCase.due_date;
        } else {
            due_date = mTheCase.reminder;
        }
        // A field of 0 means it is not set, and the pickers then keep their default of the current
        // date and time.
        if (due_date > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(due_date);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);
            datePicker.updateDate(year, month, day);

            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(min);

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Not cancelable, so only the two buttons close the dialog.
        builder.setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int d = datePicker.getDayOfMonth();
                        int m = datePicker.getMonth();
                        int y = datePicker.getYear();

                        int h = timePicker.getCurrentHour();
                        int min = timePicker.getCurrentMinute();

                        Calendar newDate = Calendar.getInstance();
                        // set(y, m, d, h, min) leaves seconds and milliseconds at the current
                        // time. Unlike the menu choices, this value is not passed through
                        // verifyAndCorrect, so a past time picked today is stored as is.
                        newDate.set(y, m, d, h, min);
                        long time = newDate.getTime().getTime();

                        if (enumDateType == EnumDateType.DUE_DATE) {
                            mTheCaseDbRef.child("due_date").setValue(time);
                            updateSchedStarUrgent();
                        } else {
                            setReminderDate(newDate);
                        }
                    }
                })

                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })

        ;

        builder.setView(layout);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Gives each toggle button a listener that captures its view id. Since setListeners runs on
     * every snapshot, these listeners are replaced each time.
     */
    private void setupActionTypeBtns() {
        for (final Integer k : toggleButtonsMap.keySet()) {
            ToggleButton tbtn = toggleButtonsMap.get(k);

            tbtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (view instanceof ToggleButton) {
                        storeValuesToDb();
                        chooseActBtnPressed(tbtn, k);
                    }
                }
            });

        }
    }

    /**
     * Sets the case type from the pressed button and writes it. The buttons become exclusive only
     * through the round trip: the write brings a snapshot, and loadFromDataSnapshot unchecks every
     * button and checks the one for the stored type.
     */
    private void chooseActBtnPressed(ToggleButton tbtn, Integer k) {
        Notifier.vibrate(this, MainActivity.VIBRATION_TIME);

        if (mTheCase != null) {
            if (tbtn.isChecked()) {
                switch (k) {
                    case R.id.toggleButtonNote:
                        mTheCase.caseType = EnumCaseType.REF;
                        break;

                    case R.id.toggleButtonSomeday:
                        mTheCase.caseType = EnumCaseType.INCUBATE;
                        break;

                    case R.id.toggleButtonToDo:
                        mTheCase.caseType = EnumCaseType.ACTION;
                        break;

                    case R.id.toggleButtonTrash:
                        mTheCase.caseType = EnumCaseType.TRASH;
                        break;

                    case R.id.toggleButtonWaiting:
                        mTheCase.caseType = EnumCaseType.WAITING;
                        break;

                }
            } else {
                // Unchecking the active button leaves the case with no type, UNKNOWN, instead of
                // keeping the previous one.
                mTheCase.caseType = EnumCaseType.UNKNOWN;
            }

            mTheCaseDbRef.child("caseType").setValue(mTheCase.caseType);

            // Moving focus to the title takes it from any meta field, which triggers that field's
            // store on focus loss.
            editText.requestFocus();
        }
    }

    /**
     * Reads every text field into mTheCase, writes text and description, and then rewrites each
     * meta list and its counts. Each write reaches theCaseValueListener, which rebuilds mTheCase
     * and resets the fields from the snapshot. Calling it twice with no change leaves the counts
     * as they were, since the second diff is -1 and +1 per item.
     */
    private void storeValuesToDb() {
        if (mTheCase != null) {
            mTheCase.context = TextUtils.s(TextDateUtils.cutPrzecinek(autoCompleteContext.getText().toString().trim()));
            mTheCase.project = TextUtils.s(TextDateUtils.cutPrzecinek(autoCompleteProject.getText().toString().trim()));

            mTheCase.tag = TextUtils.s(TextDateUtils.cutPrzecinek(multiAutoCompleteTag.getText().toString().trim()));
            mTheCase.text = getSafeTextTrimmed(editText.getText().toString());
            // The derived field is computed here from the meta values just read, before they are
            // written.
            updateSchedStarUrgent();

            mTheCaseDbRef.child("text").setValue(mTheCase.text);

            mTheCase.desc = editTextDesc.getText().toString().trim();
            mTheCaseDbRef.child("desc").setValue(mTheCase.desc);

            multiViewUpdateToDb(mTheCase.context, EnumMetaDataType.CONTEXT, mContextDbRef);
            multiViewUpdateToDb(mTheCase.project, EnumMetaDataType.PROJECT, mProjectDbRef);
            multiViewUpdateToDb(mTheCase.tag,     EnumMetaDataType.TAG,     mTagDbRef);

            // Must come last. The three calls above diff against mTheOrigCase, and copying earlier
            // would make the old lists equal the new ones.
            mTheOrigCase.copyValues(mTheCase);
        }
    }

    /**
     * Replaces mTheCase with the snapshot's values and refills the views from it. Only ACTION
     * shows the extra properties. WAITING, INCUBATE, REF, TRASH and UNKNOWN hide them.
     */
    private void loadFromDataSnapshot(DataSnapshot dataSnapshot) {
        mTheCase = Case.createInstance(dataSnapshot);

        // Only the first snapshot sets the baseline. Later snapshots, including those caused by
        // this editor's own writes, leave it to storeValuesToDb.
        if (mTheOrigCase == null) {
            mTheOrigCase = new Case();
            mTheOrigCase.copyValues(mTheCase);
        }

        editText.setText(mTheCase.text);
        editTextDesc.setText(mTheCase.desc);
        // The values are filled in before initUIControlsValues, so the carried-over context,
        // project and tag appear in the fields. They reach the database only when the fields are
        // next stored.
        fillEmptyValues();

        // Every button is cleared before the one matching the stored type is checked, so at most
        // one stays on.
        for (ToggleButton tb : toggleButtonsMap.values()) {
            tb.setChecked(false);
        }

        switch (mTheCase.caseType) {
            case ACTION:
                toggleButtonsMap.get(R.id.toggleButtonToDo).setChecked(true);
                showOtherProps(true);
                break;
            case WAITING:
                toggleButtonsMap.get(R.id.toggleButtonWaiting).setChecked(true);
                showOtherProps(false);
                break;
            case INCUBATE:
                toggleButtonsMap.get(R.id.toggleButtonSomeday).setChecked(true);
                showOtherProps(false);
                break;
            case REF:
                toggleButtonsMap.get(R.id.toggleButtonNote).setChecked(true);
                showOtherProps(false);
                break;
            case TRASH:
                toggleButtonsMap.get(R.id.toggleButtonTrash).setChecked(true);
                showOtherProps(false);
                break;
            case UNKNOWN:
                showOtherProps(false);
                break;
        }


        // The type buttons appear only once a case has been loaded.
        chooseActionButtons.setVisibility(View.VISIBLE);


        initUIControlsValues();

    }

    /**
     * Applies only when context, project and tag are all empty or null. A case with only a tag set
     * keeps empty context and project. Missing globals pass through TextUtils.s.
     */
    private void fillEmptyValues() {
        GtdApp gtdApp = (GtdApp) getApplication();
        if (
                (mTheCase.context == null || mTheCase.context.isEmpty()) &&
                (mTheCase.project == null || mTheCase.project.isEmpty()) &&
                (mTheCase.tag     == null || mTheCase.tag.isEmpty())
            ) {
            // kopiuj wartosc z poprzedniego jesli puste
            mTheCase.context = TextUtils.s((String) gtdApp.getGlobal(PREV_CONTEXT));
            mTheCase.project = TextUtils.s((String) gtdApp.getGlobal(PREV_PROJECT));
            mTheCase.tag = TextUtils.s((String) gtdApp.getGlobal(PREV_TAG));
        }
    }

    /**
     * Records this case's meta values for fillEmptyValues. Only the OK path calls it.
     */
    private void saveCtxProjTag() {
            GtdApp gtdApp = (GtdApp) getApplication();
            gtdApp.putGlobal(PREV_CONTEXT, mTheCase.context);
            gtdApp.putGlobal(PREV_PROJECT, mTheCase.project);
            gtdApp.putGlobal(PREV_TAG,     mTheCase.tag);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The menu paths have already stored and set bBackPressed, so this store covers a hardware
        // Back and the app going to the background.
        if (!bBackPressed) {
            storeValuesToDb();
        }
        // Every listener added in onStart is removed here. When the activity comes back, onStart
        // adds them again, and the case listener delivers the current data once more.
        mTheCaseDbRef.removeEventListener(theCaseValueListener);

        mContextDbRef.removeEventListener(contextDbRefListener);
        mProjectDbRef.removeEventListener(projectDbRefListener);
        mTagDbRef.removeEventListener(tagDbRefListener);
    }

    @Override
    protected void onStart() {
        super.onStart();


        mTheCaseDbRef.addValueEventListener(theCaseValueListener);
        mContextDbRef.addValueEventListener(contextDbRefListener);
        mProjectDbRef.addValueEventListener(projectDbRefListener);
        mTagDbRef.addValueEventListener(tagDbRefListener);
    }

    /**
     * The case lives at key under the directory named by mSourceDir. Context, project and tag each
     * have one shared root.
     */
    private void initFirebaseDBRefs(String key) {
        mTheCaseDbRef = DbManager.getDir(mSourceDir).getRef().child(key);
        mContextDbRef = DbManager.getContextRoot();
        mProjectDbRef = DbManager.getProjectRoot();
        mTagDbRef = DbManager.getTagRoot();
    }

    private void findUIControls() {
        checkBoxDone = findViewById(R.id.checkBoxDone);
        checkBoxToday = findViewById(R.id.checkBoxToday);
        editText = findViewById(R.id.editText);
        editTextDesc = findViewById(R.id.editTextNote);
        otherProps = findViewById(R.id.otherProps);

        chooseActionButtons = findViewById(R.id.chooseActionButtons);

        checkBoxImportant = findViewById(R.id.checkboxImportant);
        checkBoxUrgent = findViewById(R.id.checkboxUrgent);
        btnReminder = findViewById(R.id.buttonReminder);
        btnDate = findViewById(R.id.buttonSetDate);

        btnDelReminder = findViewById(R.id.btnDelReminder);
        btnDelDate = findViewById(R.id.btnDelDate);

        imgViewReminder = findViewById(R.id.imageViewReminder);
        imgViewDate = findViewById(R.id.imageViewDate);

        autoCompleteContext = findViewById(R.id.multiAutoCompleteContext);

        // Suggestions start after one typed character.
        autoCompleteContext.setThreshold(1);

        autoCompleteProject = findViewById(R.id.multiAutoCompleteProject);
        autoCompleteProject.setThreshold(1);
        multiAutoCompleteTag = findViewById(R.id.multiAutoCompleteTag);
        multiAutoCompleteTag.setThreshold(1);
        // The comma tokenizer lets each tag between commas be completed on its own. Context and
        // project use a plain AutoCompleteTextView, where a pick replaces the whole text even
        // though they are also stored as comma lists.
        multiAutoCompleteTag.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

        toggleButtonsMap = new HashMap<>();

        toggleButtonsMap.put(R.id.toggleButtonNote,     findViewById(R.id.toggleButtonNote));
        toggleButtonsMap.put(R.id.toggleButtonSomeday,  findViewById(R.id.toggleButtonSomeday));
        toggleButtonsMap.put(R.id.toggleButtonToDo,     findViewById(R.id.toggleButtonToDo));
        toggleButtonsMap.put(R.id.toggleButtonWaiting,  findViewById(R.id.toggleButtonWaiting));
        toggleButtonsMap.put(R.id.toggleButtonTrash,    findViewById(R.id.toggleButtonTrash));

        imgBtnDropDownCtx     = findViewById(R.id.imgBtnDropDownCtx);
        imgBtnDropDownProject = findViewById(R.id.imgBtnDropDownProject);
        imgBtnDropDownTag     = findViewById(R.id.imgBtnDropDownTag);
    }

    private void initUIControlsValues() {
        checkBoxDone.setChecked(mTheCase.done);
        checkBoxToday.setChecked(mTheCase.today);
        checkBoxImportant.setChecked(mTheCase.important);
        checkBoxUrgent.setChecked(mTheCase.urgent);

        autoCompleteContext.setText(mTheCase.context);
        autoCompleteProject.setText(mTheCase.project);
        multiAutoCompleteTag.setText(mTheCase.tag);

        reloadDateAndReminder();
    }

    /**
     * Reminder controls depend on the due date. With no due date, the reminder button, its icon
     * and its delete button are all hidden. With a due date, the reminder button shows either its
     * time or the "set reminder" text.
     */
    private void reloadDateAndReminder() {
        if (mTheCase.due_date != 0) {
            btnDate.setText(TextDateUtils.getDateTimeFormatted(mTheCase.due_date));
            btnDelDate.setVisibility(View.VISIBLE);
            imgViewDate.setVisibility(View.VISIBLE);

            btnReminder.setVisibility(View.VISIBLE);

            imgViewReminder.setVisibility(View.VISIBLE);

            if (mTheCase.reminder != 0) {
                btnReminder.setText(TextDateUtils.getDateTimeFormatted(mTheCase.reminder));
                btnDelReminder.setVisibility(View.VISIBLE);
            } else {
                btnReminder.setText(R.string.set_reminder);
                btnDelReminder.setVisibility(View.GONE);
            }
        } else {
            btnDate.setText(R.string.set_date_and_reminder);
            btnDelDate.setVisibility(View.GONE);
            // The date icon stays visible in both branches, while the delete button is shown only
            // for a set date.
            imgViewDate.setVisibility(View.VISIBLE);

            btnReminder.setVisibility(View.GONE);
            btnDelReminder.setVisibility(View.GONE);
            imgViewReminder.setVisibility(View.GONE);
        }
    }

    private void showOtherProps(boolean b) {
        if (b)
            otherProps.setVisibility(View.VISIBLE);
        else
            otherProps.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu is cleared before inflating, so a repeated call does not duplicate its items.
        menu.clear();
        inflater.inflate(R.menu.menu_case_editor, menu);

        return true;
    }

    /**
     * OK stores the case, refreshes the calendar event, moves the case by type (a done one to
     * Completed) and replaces its alarm. Every other item, including the Up arrow, stores and
     * leaves without moving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Case oldCase;
        switch (item.getItemId()) {
            case R.id.option_ok:
                // With no snapshot loaded, there is no baseline to diff against. The item is
                // reported unhandled and nothing is stored.
                if (mTheOrigCase != null) {
                    oldCase = new Case();

                    // The copy is taken before storeValuesToDb overwrites mTheOrigCase. The
                    // calendar and alarm steps below need the values the case had before this
                    // save.
                    oldCase.copyValues(mTheOrigCase);

                    storeValuesToDb();

                    if (calendarCursorLoaderHelper != null) {
                        if (oldCase.text != null) {
                            // Passes the text and due date from before the save, so the helper
                            // receives the values the existing event was created with.
                            calendarCursorLoaderHelper.deleteCalendarEvent(oldCase.text,
                                                                           oldCase.due_date);
                        }
                    }

                    // A done case goes to Completed, as ticking done on its row does; one in
                    // Trash stays there.
                    String toDir = mTheCase.done && mTheCase.caseType != EnumCaseType.TRASH
                            ? EnumCaseType.COMPLETED.getDir() : mTheCase.caseType.getDir();
                    DirManager.moveToDirByType(mTheCase, mSourceDir, toDir);
                    if (mTheCase.caseType == EnumCaseType.TRASH) {
                        // A trashed case reminds of nothing, as when it is deleted from its row.
                        unsetAlarmForCase(oldCase.reminder, oldCase.text, mTheCase.key, oldCase.getDir());
                        Notifier.notifyUser(tableLayout, String.format("%s moved to Trash", mTheCase.text));
                    } else if (mTheCase.caseType == EnumCaseType.ACTION && mTheCase.isScheduled()) {
                        if (calendarCursorLoaderHelper != null) {
                            calendarCursorLoaderHelper.addEvent(mTheCase);
                        }

                        // The old alarm is found by the case's key, so a renamed case does not
                        // keep its earlier alarm.
                        unsetAlarmForCase(oldCase.reminder, oldCase.text, mTheCase.key, oldCase.getDir());
                        setAlarmForCase(mTheCase.reminder, mTheCase.text, mTheCase.key, mTheCase.getDir());
                    }


                    Intent resultIntent = new Intent();
                    // Example: a case opened from the ACTION directory and saved as ACTION and not
                    // done keeps toDir equal to mSourceDir, so no key is returned.
                    if (toDir.compareTo(mSourceDir)!=0) {
                        resultIntent.putExtra(RETURN_CASE_KEY, mTheCase.key);
                    }

                    setResult(Activity.RESULT_OK, resultIntent);
                    // Set before finishing, so onStop does not store the case a second time after
                    // it has been moved.
                    bBackPressed = true;
                    saveCtxProjTag();

                    finish();
                    onBackPressed();
                } else {
                    return false;
                }
                break;

            default:
                // Any other item, including the Up arrow, stores and leaves without moving the
                // case, setting an alarm or returning a result.
                storeValuesToDb();
                bBackPressed = true;
                onBackPressed();
                break;
        }

        return true;
    }

    /**
     * Chooses which field the popup menu and the date and time dialog work on.
     */
    private enum EnumDateType { DUE_DATE, REMINDER }

    /**
     * Rebuilds the editor from every snapshot of the case node, including snapshots caused by the
     * editor's own writes.
     */
    class MyValueEventListener implements ValueEventListener {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // A missing node, for example a case removed elsewhere, leaves the views and mTheCase
            // as they were.
            if (dataSnapshot.exists()) {
                loadFromDataSnapshot(dataSnapshot);
                // The view listeners are bound only after mTheCase exists, because their handlers
                // read and write it.
                setListeners();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }

}
