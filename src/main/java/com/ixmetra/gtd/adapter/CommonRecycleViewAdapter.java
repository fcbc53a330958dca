/*
 * Binds cases held in a sorted set to RecyclerView rows and keeps that set in step with a Firebase
 * directory. addChildEventListener attaches two listeners. onChildAdded collects the cases that
 * pass isAddAllowed into dataFilter. The value listener, which Firebase fires after the child
 * events of an update, runs the subclass hook, filters the set by the search query and refreshes
 * the list. Clicks on done, today, delete or the row write to the database, move cases between
 * directories and edit dataFilter locally before a UI refresh; subclasses choose the comparator,
 * the add rule and the query.
 */
package com.ixmetra.gtd.adapter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixmetra.gtd.CaseEditorActivity;
import com.ixmetra.gtd.CommonActionFragment;
import com.ixmetra.gtd.MainActivity;
import com.ixmetra.gtd.R;
import com.ixmetra.gtd.model.Case;
import com.ixmetra.gtd.model.EnumCaseType;
import com.ixmetra.gtd.utils.CalendarCursorLoaderHelper;
import com.ixmetra.gtd.utils.DbManager;
import com.ixmetra.gtd.utils.DirManager;
import com.ixmetra.gtd.utils.EnumScreenType;
import com.ixmetra.gtd.utils.NotificationAlarmBroadcastReceiver;
import com.ixmetra.gtd.utils.Notifier;
import com.ixmetra.gtd.utils.TextDateUtils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class CommonRecycleViewAdapter extends RecyclerView.Adapter<CommonRecycleViewAdapter.ViewHolder> {

    private static final String TAG = "CARVAdapter";
    /**
     * View type ids returned by getItemViewType and mapped to layouts in onCreateViewHolder; the
     * superclass default of 0, used when a position has no case, falls to the default case_item
     * layout.
     */
    private static final int VIEW_TYPE_STD = 1;
    private static final int VIEW_TYPE_SEP = 2;
    private static final int VIEW_TYPE_SCHED = 3;
    private static final int VIEW_TYPE_REF = 4;
    private static final int VIEW_TYPE_H1 = 5;
    private static final int VIEW_TYPE_H2 = 6;
    private static final int VIEW_TYPE_H3 = 7;

    /**
     * Created once in the constructor so removeChildEventListener can pass the same instances that
     * were added; Firebase removes a listener only by that instance.
     */
    final MyValueEventListener myValueEventListener;
    final ChildEventListener childEventListener;
    final FragmentActivity mActivity;
    EnumScreenType screenType = EnumScreenType.NEXT;
    private CalendarCursorLoaderHelper calendarCursorHelper;
    /**
     * Row positions follow this set's iteration order, fixed by the comparator; setList can
     * replace the whole set, so no other code should keep a reference to it.
     */
    SortedSet<Case> dataFilter;
    /**
     * Counts cases accepted since the last value event; onDataChange logs it and resets it to 0.
     */
    private int addedCnt = 0;//for debug
    private String mFilterQuery = null;
    /**
     * An empty string means no fixed directory: getSafeDir then uses each case's own dir, and the
     * listener methods fall back to the ACTION dir.
     */
    private final String mQueryDir;
    private Comparator<Case> mComparator;
    private CommonActionFragment mFragment;

    /**
     * Runs once per update after the child callbacks, so dataFilter already holds that update's
     * cases when onDataChange filters it.
     */
    class MyValueEventListener implements ValueEventListener {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Log.d(TAG, "DBG-  MyValueEventListener.onDataChange, added: " + addedCnt);
            runAdditionalOpOnData();
            // The search query (null keeps every row) picks the rows shown, through setList.
            CommonActionFilter filter = new CommonActionFilter(CommonRecycleViewAdapter.this, mComparator);
            // The filter works on a copy of the current set, so the set it hands to setList is
            // separate from the one the child listener was filling.
            filter.setData(new TreeSet<>(dataFilter));
            filter.filter(mFilterQuery);
            addedCnt = 0;
            // A full refresh rather than an item update, because setList may have swapped in a set
            // of a different size.
            notifyUIDataSetChanged(-1);
            // Stops the fragment's refresh indicator once the data has arrived; this needs
            // mFragment set, which resetFragment clears.
            mFragment.setRefreshing(false);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }

    class MyChildEventListener implements ChildEventListener {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            String childSnKey = (String) dataSnapshot.child("key").getValue();
            // Only existing snapshots become cases, and a case without a dir throws, which aborts
            // the rest of the callback.
            if (dataSnapshot.exists()) {
                Case cc = Case.createInstance(dataSnapshot);
                if (cc.dir == null)
                    throw new RuntimeException("dir is null");
                // The add rule decides membership; TreeSet.add also drops a case that the
                // comparator rates equal to one already present.
                if (isAddAllowed(cc)) {
                    dataFilter.add(cc);
                    addedCnt++;
                }
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            Log.d(TAG, "DBG- MyChildEventListener.onChildChanged");
            Case cc = Case.createInstance(dataSnapshot);
            // Finds the held case with the same key by a linear scan and copies the new values
            // into it, so holders bound to that instance see them; the labelled break stops at the
            // first match, and the value listener performs the redraw.
            outerloop:
            if (cc != null && cc.key != null) {
                for (Case ccIt : dataFilter) {
                    if (ccIt.key != null && cc.key.compareTo(ccIt.key) == 0) {
                        ccIt.copyValues(cc);
                        break outerloop;
                    }
                }
            }
        }


        /**
         * Nothing leaves dataFilter here; rows are removed by delClicked, doneClicked or a reload.
         */
        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            Log.d(TAG, "DBG- MyChildEventListener.onChildRemoved");
        }


        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            Log.d(TAG, "DBG- MyChildEventListener.onChildMoved");
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.d(TAG, "DBG- MyChildEventListener.onCancelled");
        }
    }

    /**
     * Optional: addItem and delClicked skip the calendar and alarm work while this is null.
     */
    public void setCalendarCursorHelper(CalendarCursorLoaderHelper calendarCursorHelper) {
        Log.d(TAG, "DBG- setCalendarCursorHelper");
        this.calendarCursorHelper = calendarCursorHelper;
    }

    /**
     * Kept across reloads: each load shows only the rows whose text holds the query.
     */
    public void setFilterQuery(String query) {
        mFilterQuery = query;
    }

    /**
     * Replaces the backing set, so positions from then on follow the new set's order.
     */
    public void setList(SortedSet<Case> list) {
        Log.d(TAG, "DBG- setList");
        dataFilter = list;
    }

    public CommonRecycleViewAdapter(FragmentActivity activity, CommonActionFragment fragment, String queryDir, Comparator<Case> comparator) {
        mQueryDir = queryDir;
        mActivity = activity;
        mFragment = fragment;
        mComparator = comparator;
        // Synchronized wrapper because Firebase callbacks and click handlers both change the set;
        // ordering and duplicate detection both use the comparator.
        dataFilter = Collections.synchronizedSortedSet(new TreeSet<>(comparator));
        myValueEventListener = new MyValueEventListener();
        childEventListener = new MyChildEventListener();
    }

    /**
     * By default adds only cases matching the current filter.
     */
    boolean isAddAllowed(Case cc) {
        // Uses the app-wide filter from DbManager, so the same case may be accepted or rejected
        // depending on the filter set at load time.
        return DbManager.getFilter().match(cc);
    }


    /**
     * Saves a new case under a freshly pushed key. Only UNKNOWN cases are added to the visible set
     * right away, and scheduled actions are also sent to the calendar when a helper is set.
     */
    public void addItem(Case newCase) {
        Query db = getDir(newCase.dir);
        // push() creates a new child reference with a unique key without writing anything; save
        // then stores the case under it.
        newCase.key = db.getRef().push().getKey();
        // Search fields are generated before save so that the stored record includes them.
        newCase.genSearchFields();
        newCase.save();
        if (newCase.caseType == EnumCaseType.UNKNOWN) {//add to the current view
            dataFilter.add(newCase);
        }
        if (EnumCaseType.ACTION == newCase.caseType && newCase.isScheduled()) {
            if (calendarCursorHelper != null)
                calendarCursorHelper.addEvent(newCase);
        }
    }

    Query getDir(String strDir) {
        Log.d(TAG, "DBG- getDir");
        return DbManager.getDir(strDir);
    }

    @Override
    public int getItemViewType(int position) {
        // A null result means the position is past the end of the set.
        Case cc = getDataItemOnPos(position);
        int viewType;
        if (cc == null) {
            viewType = super.getItemViewType(position);
        } else {
            switch (cc.caseType) {
                case META:
                    viewType = VIEW_TYPE_SEP;
                    break;
                case REF:
                    viewType = VIEW_TYPE_REF;
                    break;
                case META_H1:
                    viewType = VIEW_TYPE_H1;
                    break;
                case META_H2:
                    viewType = VIEW_TYPE_H2;
                    break;
                case META_H3:
                    viewType = VIEW_TYPE_H3;
                    break;
                default:
                    // Any case type without its own layout is split into scheduled and standard
                    // rows by isScheduled.
                    viewType = cc.isScheduled() ? VIEW_TYPE_SCHED : VIEW_TYPE_STD;
                    break;
            }
        }
        return viewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        switch (viewType) {
            case VIEW_TYPE_STD:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.case_item, parent, false);
                break;
            case VIEW_TYPE_SEP:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.case_sch_sep, parent, false);
                break;
            case VIEW_TYPE_SCHED:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.case_item_sched, parent, false);
                break;
            case VIEW_TYPE_REF:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.case_item_ref, parent, false);
                break;
            case VIEW_TYPE_H1:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.case_h1, parent, false);
                break;
            case VIEW_TYPE_H2:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.case_h2, parent, false);
                break;
            case VIEW_TYPE_H3:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.case_h3, parent, false);
                break;
            default:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.case_item, parent, false);
                break;

        }
        // The view type is passed along so the holder knows which optional views its layout has.
        return new ViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Case cc = getDataItemOnPos(position);
        if (cc == null)
            return;
        holder.c = cc;
        holder.theCaseText.setText(cc.text);
        if (holder.theCaseDesc != null)
            holder.theCaseDesc.setText(cc.desc == null ? "" : cc.desc);
        // Separators and headers get only their text and description; checkboxes, tags and click
        // handlers are skipped.
        if (cc.caseType == EnumCaseType.META
                || cc.caseType == EnumCaseType.META_H1
                || cc.caseType == EnumCaseType.META_H2
                || cc.caseType == EnumCaseType.META_H3)
            return;
        // Null for scheduled rows, whose holder leaves checkBoxDone unset.
        if (holder.checkBoxDone != null) {
            holder.checkBoxDone.setChecked(holder.c.done);
            // The listener reads holder.c when clicked, so a recycled holder acts on whatever case
            // is bound to it at that moment.
            holder.checkBoxDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doneClicked(holder);
                }
            });
        }
        if (holder.checkBoxToday != null) {

            holder.checkBoxToday.setChecked(holder.c.today);
            // Completed cases can't be marked for today; enabled is set in both branches because
            // recycled holders keep the previous row's state.
            if (holder.c.dir.compareTo(EnumCaseType.COMPLETED.getDir()) == 0)
                holder.checkBoxToday.setEnabled(false);
            else
                holder.checkBoxToday.setEnabled(true);
            holder.checkBoxToday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    todayClicked(holder);
                }
            });
        }
        // Only scheduled rows have monthDay, so the date fields are filled only for them.
        if (holder.monthDay != null) {
            holder.monthDay.setText(TextDateUtils.getDayOfMonth(holder.c.due_date));
            holder.month.setText(TextDateUtils.getMonthFormatted(holder.c.due_date));
            holder.due_date.setVisibility(View.VISIBLE);
            // Time on the first line and weekday on the second, both from due_date.
            String dateTxt = TextDateUtils.getTimeFormatted(cc.due_date) + "\n" + TextDateUtils.getWeekDayFormatted(cc.due_date);
            holder.due_date.setText(dateTxt);
        }
        if (holder.creation_date != null) {
            String date = "";

            // A creation_date of 0 means none was recorded, so the view is hidden instead of
            // showing a formatted zero.
            if (cc.creation_date == 0) {
                holder.creation_date.setVisibility(View.GONE);
            } else {
                holder.creation_date.setVisibility(View.VISIBLE);
                date = TextDateUtils.getDateFormatted(cc.creation_date);
                holder.creation_date.setText(date);
            }
        }
        // Tag, project and context are hidden when blank; otherwise project gets a "+" prefix and
        // context an "@" prefix, so project "home" shows as "+home".
        if (cc.tag != null && !cc.tag.trim().isEmpty()) {
            holder.tag.setVisibility(View.VISIBLE);
            holder.tag.setText(cc.tag);
        } else {
            holder.tag.setVisibility(View.GONE);
        }

        if (cc.project != null && !cc.project.trim().isEmpty()) {
            holder.project.setVisibility(View.VISIBLE);
            holder.project.setText("+" + cc.project);
        } else {
            holder.project.setVisibility(View.GONE);
        }

        if (cc.context != null && !cc.context.trim().isEmpty()) {
            holder.context.setVisibility(View.VISIBLE);
            holder.context.setText("@" + cc.context);
        } else {
            holder.context.setVisibility(View.GONE);
        }
        // Must run after the visibility settings above, because it hides tag, project and context
        // again for done cases.
        setTextCaseFormat(holder, cc);

        holder.mViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClicked(holder);
            }
        });

        holder.btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delClicked(holder);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataFilter.size();
    }

    /**
     * Matches on key, falling back to the text when there is none, and adds the case only if no
     * held case has the same key.
     */
    void addIfNotExists(Case cadd) {
        if (cadd.key == null)
            cadd.key = cadd.text;
        boolean bContains = false;
        for (Case cc : dataFilter) {
            if (cadd.key.compareTo(cc.key) == 0)
                bContains = true;
        }
        if (!bContains) {
            dataFilter.add(cadd);
        }
    }

    private void setTextCaseFormat(ViewHolder holder, Case c) {
        // Red-style colour when a not-done case is past due or urgent; for example, an urgent case
        // due next week is coloured, but once done it turns black.
        if ((TextDateUtils.isBeforeTodayNow(c.due_date) || c.urgent) && !c.done) {
            holder.theCaseText.setTextColor(ContextCompat.getColor(mActivity, R.color.task_overdue_color));
        } else
            holder.theCaseText.setTextColor(ContextCompat.getColor(mActivity, R.color.black));

        if (!holder.c.done) {
            // Clears strike-through left over from a recycled done row, then sets bold from the
            // important flag.
            holder.theCaseText.setPaintFlags(holder.theCaseText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            Typeface tf = holder.theCaseText.getTypeface();
            if (c.important)
                holder.theCaseText.setTypeface(Typeface.create(tf, Typeface.BOLD));
            else
                holder.theCaseText.setTypeface(Typeface.create(tf, Typeface.NORMAL));

        } else {
            // Done rows are italic and struck through and hide their tag, project and context
            // labels.
            holder.theCaseText.setTypeface(null, Typeface.ITALIC);
            holder.theCaseText.setPaintFlags(holder.theCaseText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.tag.setVisibility(View.GONE);
            holder.project.setVisibility(View.GONE);
            holder.context.setVisibility(View.GONE);
        }

    }

    /**
     * Opens the editor with the case key and directory; the result returns to the fragment under
     * EDITOR_REQ_CODE.
     */
    private void itemClicked(ViewHolder holder) {
        Log.d(TAG, "DBG- itemClicked");
        Notifier.vibrate(mActivity, MainActivity.VIBRATION_TIME);
        Intent intent = new Intent(mActivity, CaseEditorActivity.class);
        intent.putExtra("case_key", holder.c.key);
        intent.putExtra("case_dir", getSafeDir(holder.c.dir));
        // startActivityForResult on a fragment not attached to an activity would fail, so the
        // click is only logged then.
        if (mFragment.isAdded()) {
            mFragment.startActivityForResult(intent, CommonActionFragment.EDITOR_REQ_CODE);
        } else {
            Log.d(TAG, "detached fragment!!!");
        }
    }

    /**
     * A non-empty query dir overrides the case's own dir; with mQueryDir "" and a case in dir "x",
     * the result is "x".
     */
    private String getSafeDir(String strArg) {
        String str;
        if (mQueryDir.compareTo("") != 0)
            str = mQueryDir;
        else
            str = strArg;
        return str;
    }

    /**
     * Writes the new done flag and moves the case to the completed dir (or back to its type's dir
     * when unchecked); cases in trash only get the flag written and stay listed.
     */
    private void doneClicked(ViewHolder holder) {
        Notifier.vibrate(mActivity, MainActivity.VIBRATION_TIME);
        Log.d(TAG, "DBG- doneClicked");
        Case cc = holder.c;
        boolean isInTrash = cc.dir.compareTo(EnumCaseType.TRASH.getDir()) == 0;
        // Removal happens before cc.done changes: a TreeSet finds elements through its comparator,
        // so if the comparator reads that field, a later remove could miss the case.
        if (!isInTrash)
            dataFilter.remove(cc);
        cc.done = holder.checkBoxDone.isChecked();
        // The flag is written under the current directory before moveToDirByType moves the case.
        getDir(getSafeDir(cc.dir)).getRef().child(cc.key).child("done").setValue(cc.done);
        if (!isInTrash) {
            dataFilter.remove(cc);
            String from = getSafeDir(cc.dir);
            DirManager.moveToDirByType(cc, from, cc.done ? EnumCaseType.COMPLETED.getDir() : cc.caseType.getDir());
        }
        notifyUIDataSetChanged(-1);
    }

    /**
     * Deletes permanently from trash, decrementing the context, project and tag counters; any
     * other case is moved to trash. Either way it leaves the visible list, and scheduled cases
     * also lose their calendar event and alarm.
     */
    private void delClicked(ViewHolder holder) {
        Notifier.vibrate(mActivity, MainActivity.VIBRATION_TIME);
        Case c = holder.c;
        boolean bFromTrash = c.dir.compareTo(EnumCaseType.TRASH.getDir()) == 0;
        if (bFromTrash) {
            DbManager.updateMetaCounters(c.context, c.project, c.tag, -1);
            getDir(c.dir).getRef().child(c.key).removeValue();
        } else {
            DirManager.moveToDirByType(c, c.getDir(), EnumCaseType.TRASH.getDir());
        }
        dataFilter.remove(c);
        if (c.isScheduled() && calendarCursorHelper != null) {
            calendarCursorHelper.deleteCalendarEvent(c.text, c.due_date);
            unsetAlarmForCase(c.reminder, c.text, c.key);
        }
        // The message names the case text and differs between permanent deletion and moving to
        // trash.
        Notifier.notifyUser(holder.btnDel, String.format(mActivity.getString(bFromTrash ? R.string.itm_deleted : R.string.itm_moved_trash), c.text));
        notifyUIDataSetChanged(-1);
    }

    private void unsetAlarmForCase(long timeInMillis, String text, String key) {
        Log.d(TAG, "unset alarm " + text);
        AlarmManager alarmMgr = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mActivity, NotificationAlarmBroadcastReceiver.class);
        intent.putExtra("gtd", text);
        // cancel only finds the alarm if this PendingIntent matches the one used to set it (same
        // receiver, request code key.hashCode()).
        PendingIntent alarmIntent = PendingIntent.getBroadcast(mActivity, key.hashCode(), intent, 0);
        alarmMgr.cancel(alarmIntent);
    }

    /**
     * Completed cases are ignored, matching the disabled checkbox set in onBindViewHolder.
     */
    private void todayClicked(ViewHolder holder) {
        Notifier.vibrate(mActivity, MainActivity.VIBRATION_TIME);
        Log.d(TAG, "DBG- todayClicked");
        if (holder.c.dir.compareTo(EnumCaseType.COMPLETED.getDir()) != 0) {
            holder.c.today = holder.checkBoxToday.isChecked();
            DatabaseReference dbC = getDir(holder.c.dir).getRef().child(holder.c.key);
            dbC.child("today").setValue(holder.c.today);
            // The value from getXFSchedStarUrgent is recomputed after today changes and stored
            // next to it.
            dbC.child("zf_sched_star_urgent").setValue(holder.c.getXFSchedStarUrgent());
            notifyUIDataSetChanged(-1);
        }

    }

    private Case getDataItemOnPos(int position) {
        // Indexes the set's iteration order through an array copy; with 3 cases, position 3 gives
        // 3 < 4 and returns null.
        return dataFilter.size() < position + 1 ? null : (Case) dataFilter.toArray()[position];
    }

    public void removeChildEventListener() {
        Log.d(TAG, "DBG- removeChildEventListener");
        dataFilter.clear();
        String strDir = mQueryDir;
        // Same fallback as addChildEventListener, so the listeners are removed from the same
        // directory they were added to.
        if (mQueryDir.compareTo("") == 0)
            strDir = EnumCaseType.ACTION.getDir();
        getDir(strDir).removeEventListener(childEventListener);
        getDir(strDir).removeEventListener(myValueEventListener);
    }

    public void addChildEventListener() {
        String strDir = mQueryDir;
        if (mQueryDir.compareTo("") == 0)
            strDir = EnumCaseType.ACTION.getDir();
        getDir(strDir).addChildEventListener(childEventListener);
        getDir(strDir).addValueEventListener(myValueEventListener);
    }

    /**
     * Detaching and reattaching makes Firebase replay every existing child to onChildAdded and
     * then call onDataChange, rebuilding the list from scratch.
     */
    public void reloadData() {
        Log.d(TAG, "DBG- reloadData");
        dataFilter.clear();
        removeChildEventListener();
        addChildEventListener();
    }

    /**
     * Hook run at the start of onDataChange, before filtering; it does nothing here.
     */
    void runAdditionalOpOnData() {
    }

    @Keep
    class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView theCaseText;
        public final TextView theCaseDesc;
        public final TextView tag;
        public final TextView project;
        public final TextView context;
        public final ImageButton btnDel;
        public final TextView creation_date;
        public final CheckBox checkBoxDone;
        public final CheckBox checkBoxToday;
        public final TextView due_date;
        public final TextView monthDay;
        public final TextView month;
        public final View mView;
        public final View mViewBtn;
        public Case c;

        public ViewHolder(View view, int viewType) {
            super(view);
            mView = view;
            mViewBtn = view.findViewById(R.id.item_view);
            theCaseText = view.findViewById(R.id.textCase);
            theCaseDesc = view.findViewById(R.id.textDescription);
            tag = view.findViewById(R.id.textViewTag);
            project = view.findViewById(R.id.textViewProject);
            context = view.findViewById(R.id.textViewContext);
            btnDel = view.findViewById(R.id.btnDel);
            checkBoxToday = view.findViewById(R.id.checkBoxToday);
            creation_date = view.findViewById(R.id.textCreationDate);
            if (viewType == VIEW_TYPE_SCHED) {
                // In the scheduled layout the view with id checkBoxDone is read as the
                // day-of-month text, and checkBoxDone stays null, so no done listener is attached.
                monthDay = view.findViewById(R.id.checkBoxDone);
                month = view.findViewById(R.id.month);
                due_date = view.findViewById(R.id.textDueDate);
                checkBoxDone = null;
            } else {
                month = monthDay = due_date = null;
                checkBoxDone = view.findViewById(R.id.checkBoxDone);
            }
        }
    }

    /**
     * A helper thread posts the notify to the UI thread; a negative position refreshes everything,
     * any other position refreshes one row. The 300 ms sleep comes after posting and only holds
     * the helper thread.
     */
    protected void notifyUIDataSetChanged(int position) {
        new Thread() {
            @Override
            public void run() {
                try {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (position < 0) {
                                notifyDataSetChanged();
                            } else
                                notifyItemChanged(position);
                            Log.d(TAG, "DBG- UI" + " ##########");
                        }
                    });
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * onDataChange and itemClicked use this fragment; after resetFragment it is null until set
     * again.
     */
    public void setFragment(CommonActionFragment fragment) {
        mFragment = fragment;
    }

    public void resetFragment() {
        mFragment = null;
    }

}
