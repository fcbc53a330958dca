/*
 * Shows the home menu of list screens, each button labelled with a live item count read from
 * Firebase. Each button opens a CommonActionFragment through the injected GTDFragmentManager,
 * except Manage, which starts MetaManagerActivity. onCreateView builds one ValueEventListener per
 * counter. onResume attaches them and onPause detaches them, so counting runs only while the
 * screen is visible. Each callback stores its count in the application's globals under the label
 * text and rewrites that label. Four of the counters also add into countersMap, whose sum is shown
 * on the "all" label. A filter change detaches and reattaches every listener, so the filtered
 * counts are recomputed.
 */
package com.ixmetra.gtd;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmetra.gtd.model.Case;
import com.ixmetra.gtd.utils.DbManager;
import com.ixmetra.gtd.utils.EnumScreenType;
import com.ixmetra.gtd.utils.FilterStateListener;
import com.ixmetra.gtd.utils.GTDFragmentManager;
import com.ixmetra.gtd.utils.Notifier;
import com.ixmetra.gtd.utils.TextDateUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class HomeScreenFragment extends GTDBaseFragment implements FilterStateListener {
    private TextView tvSomedayTitle, tvInboxTitle, tvTrashTitle, tvScheduledTitle,
            tvActionsTitle, tvWaitingTitle, tvReferenceTitle, tvTodayTitle,
            tvCompletedTitle, tvAllItemsTitle;

    private GTDFragmentManager gtdFragmentManager;

    /**
     * Keyed by the label's string resource id and holding that counter's latest count. Only the
     * next actions, waiting, reference and someday listeners write here, so the "all" total is the
     * sum of those four.
     */
    private final SparseIntArray countersMap = new SparseIntArray();
    private ValueEventListener cntListenerInbox,
            cntListenerTrash,
            cntListenerSomeday,
            cntListenerSched,
            cntListenerNextActions,
            cntListenerWaiting,
            cntListenerReference,
            cntListenerToday,
            cntListenerCompleted;

    Map<EnumScreenType, CommonActionFragment> fragmentsCache = new HashMap<>();

    private Toolbar mToolbar;
    /**
     * Starts at -1, so the first callback always rewrites the "all" label, even when the total is
     * 0.
     */
    private int allItemsCount = -1;

    public HomeScreenFragment () {
        mScreenType = EnumScreenType.HOME;
    }

    public static HomeScreenFragment newInstance() {
        HomeScreenFragment fragment = new HomeScreenFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home_screen, container, false);
        // Looked up on the host activity, not in this fragment's layout. It may be null, which
        // onResume checks for.
        mToolbar = getActivity().findViewById(R.id.toolbar);
        initMenuButtons(view);
        initCounters(view);
        // Listeners are built here and attached only in onResume, which runs later in the fragment
        // lifecycle, so the fields are set before any add or remove call uses them.
        createCntListeners();
        return view;
    }

    private void initMenuButtons(View v) {
        setBtnOnClick(v.findViewById(R.id.btnInbox), EnumScreenType.INBOX,
                CommonActionFragment.class, true);
        setBtnOnClick(v.findViewById(R.id.btnToday), EnumScreenType.TODAY,
                CommonActionFragment.class, true);
        setBtnOnClick(v.findViewById(R.id.btnAkcje), EnumScreenType.NEXT,
                CommonActionFragment.class, true);
        setBtnOnClick(v.findViewById(R.id.btnSomeday), EnumScreenType.SOMEDAY,
                CommonActionFragment.class, true);
        setBtnOnClick(v.findViewById(R.id.btnNotes), EnumScreenType.REF,
                CommonActionFragment.class, true);
        setBtnOnClick(v.findViewById(R.id.btnCalendar), EnumScreenType.SCHEDULED,
                CommonActionFragment.class, true);
        setBtnOnClick(v.findViewById(R.id.btnAll), EnumScreenType.ALL,
                CommonActionFragment.class, true);
        setBtnOnClick(v.findViewById(R.id.btnTrash), EnumScreenType.TRASH,
                CommonActionFragment.class, true);
        setBtnOnClick(v.findViewById(R.id.btnCompleted), EnumScreenType.COMPLETED,
                CommonActionFragment.class, true);
        setBtnOnClick(v.findViewById(R.id.btnWaitingFor), EnumScreenType.WAITING,
                CommonActionFragment.class, true);
        setBtnOnClick(v.findViewById(R.id.btnManage), EnumScreenType.MANAGE,
                MetaManagerActivity.class, false);
    }

    /**
     * When bFragment is true, clazz is ignored and a CommonActionFragment is always opened. That
     * path needs setFrManager to have been called before the click.
     */
    private void setBtnOnClick(ViewGroup theButton, final EnumScreenType screenActivity,
                               final Class<?> clazz, final boolean bFragment) {
        theButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Notifier.vibrate(HomeScreenFragment.this.getContext(), MainActivity.VIBRATION_TIME);
                if (bFragment){
                    gtdFragmentManager.openFragment(CommonActionFragment.newInstance
                            (screenActivity, gtdFragmentManager), screenActivity);
                }else{
                    startSubActivity(clazz, screenActivity);
                }
            }
        });
    }

    /**
     * Passes the screen type's name under the "SCREEN_TYPE" extra and starts the activity for a
     * result with request code 1.
     */
    private void startSubActivity(Class<?> clazz, EnumScreenType screenActivity) {
        Intent intent = new Intent(getContext(), clazz);
        if (screenActivity != null) {
            intent.putExtra("SCREEN_TYPE", screenActivity.toString());
        }
        startActivityForResult(intent, 1);
    }

    /**
     * Each label first shows the count already stored in the app globals, so earlier values appear
     * before any listener fires. The "all" label is then reset to its plain text until a callback
     * computes a total.
     */
    private void initCounters(View v){
        tvAllItemsTitle = v.findViewById(R.id.textViewAll);
        updateLabel(tvAllItemsTitle, R.string.l_all);
        tvAllItemsTitle.setText(getString(R.string.l_all));

        tvInboxTitle = v.findViewById(R.id.textViewTitle);
        updateLabel(tvInboxTitle, R.string.l_inbox);

        tvTrashTitle = v.findViewById(R.id.textViewTrash);
        updateLabel(tvTrashTitle, R.string.trash);

        tvActionsTitle = v.findViewById(R.id.textViewActions);
        updateLabel(tvActionsTitle, R.string.l_nxt_actions);

        tvWaitingTitle = v.findViewById(R.id.textViewWaiting);
        updateLabel(tvWaitingTitle, R.string.l_waiting_for);

        tvScheduledTitle = v.findViewById(R.id.textViewScheduled);
        updateLabel(tvScheduledTitle, R.string.l_sched_tasks);

        tvSomedayTitle = v.findViewById(R.id.textViewSomeday);
        updateLabel(tvSomedayTitle, R.string.l_someday);

        tvReferenceTitle = v.findViewById(R.id.textViewRef);
        updateLabel(tvReferenceTitle, R.string.l_reference);

        tvTodayTitle = v.findViewById(R.id.textViewTitleToday);
        updateLabel(tvTodayTitle, R.string.l_today);

        tvCompletedTitle = v.findViewById(R.id.textViewCompleted);
        updateLabel(tvCompletedTitle, R.string.completed);
    }


    /**
     * Arguments after the resource id are filter, only-scheduled, add-to-total and, where given,
     * count-done. Inbox and completed count done items. Inbox, trash, scheduled, today and
     * completed stay out of the total. Scheduled, the four total counters and today are matched
     * against the current filter.
     */
    private void createCntListeners() {
        cntListenerInbox = getValueEventListener(tvInboxTitle, R.string.l_inbox, false, false, false, true);
        cntListenerTrash = getValueEventListener(tvTrashTitle, R.string.trash, false, false, false);
        cntListenerSched = getValueEventListener(tvScheduledTitle, R.string.l_sched_tasks, true, true, false);
        cntListenerNextActions = getValueEventListener(tvActionsTitle, R.string.l_nxt_actions, true, false, true);
        cntListenerWaiting = getValueEventListener(tvWaitingTitle, R.string.l_waiting_for, true, false, true);
        cntListenerReference = getValueEventListener(tvReferenceTitle, R.string.l_reference, true, false, true);
        cntListenerSomeday = getValueEventListener(tvSomedayTitle, R.string.l_someday, true, false, true);
        cntListenerToday = getValueEventListener(tvTodayTitle, R.string.l_today, true, false, false);
        cntListenerCompleted = getValueEventListener(tvCompletedTitle, R.string.l_completed, false, false, false, true);
    }

    @NonNull
    private ValueEventListener getValueEventListener(final TextView tv,
                                                     final int resId,
                                                     final boolean bFilter,
                                                     final boolean bOnlyScheduled,
                                                     final boolean addToTotal) {
        // Defaults countDone to false, so done items are skipped.
        return getValueEventListener(tv,resId, bFilter,bOnlyScheduled, addToTotal,  false);
    }

    @NonNull
    private ValueEventListener getValueEventListener(final TextView tv,
                                                     final int resId,
                                                     final boolean bFilter,
                                                     final boolean bOnlyScheduled,
                                                     final boolean addToTotal,
                                                     final boolean countDone) {
        // Each callback recounts the whole snapshot from scratch rather than adjusting a previous
        // value.
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getString and getActivity below need an attached fragment, so callbacks that
                // arrive after detachment are dropped.
                if (!HomeScreenFragment.this.isAdded()) return;
                long count = 0;
                if (dataSnapshot.exists()) {
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        Case c = Case.createInstance(ds);

                        // With bOnlyScheduled, items whose due_date is 0 are not counted.
                        if (bOnlyScheduled && c.due_date == 0l) {
                            continue;
                        }
                        // The filter is read from DbManager at callback time. A filter change only
                        // shows after onFilterChanged reattaches the listeners, which makes them
                        // fire again.
                        if (bFilter && !DbManager.getFilter().match(c)) {
                            continue;
                        }

                        // Done items are skipped unless countDone is set. So completed and inbox
                        // count them, and every other counter does not.
                        if (!countDone && c.done) continue;

                        count++;
                    }
                }

                // A missing snapshot gives count 0, which replaces the entry from an earlier
                // callback in the total.
                if (addToTotal) {
                    countersMap.put(resId, (int) count);
                }

                // The label text doubles as the globals key. For a label L and a count of 3,
                // updateLabel then shows "L (3)".
                String cntStr = getString(resId);
                updateGlobalCntFor(cntStr, count);
                updateLabel(tv, resId);

                // For example, next actions 2, waiting 1, reference 0 and someday 4 give a total
                // of 7, and the label becomes the "all" text followed by " (7)". A total of 0
                // shows the bare text. The label is rewritten only when the total changes.
                int localCount = getAllItemsCount();
                if (HomeScreenFragment.this.allItemsCount != localCount) {
                    HomeScreenFragment.this.allItemsCount = localCount;

                    String s = HomeScreenFragment.this.allItemsCount > 0 ?
                            " (" + getAllItemsCount() + ")" : "";
                    HomeScreenFragment.this.tvAllItemsTitle.setText(String.format("%s%s",
                            HomeScreenFragment.this.getString(R.string.l_all), s));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
    }

    /**
     * Reads the global stored under the label text. A missing entry or a count of zero or less
     * shows the plain label, otherwise " (n)" is appended. The stored value must be a Long, as
     * updateGlobalCntFor stores it.
     */
    private void updateLabel(TextView tv, int resId) {
        String cntStr = getString(resId);
        GtdApp gtdApp = (GtdApp) getActivity().getApplication();
        Long v = (Long) gtdApp.getGlobal(cntStr);
        if (v != null && v > 0) {
            tv.setText(String.format("%s%s%s%s", cntStr, " (", v, ")"));
        } else {
            tv.setText(cntStr);
        }
    }

    /**
     * The application object keeps the value, so it outlives this fragment's views and seeds the
     * labels in initCounters.
     */
    private void updateGlobalCntFor(String key, long count) {
        GtdApp gtdApp = (GtdApp) getActivity().getApplication();
        gtdApp.putGlobal(key, count);
    }

    /**
     * Sums whatever entries are present. Before any total listener has fired after
     * addCountersListeners, the result is 0.
     */
    private int getAllItemsCount() {
        int res = 0;
        for (int i = 0; i < countersMap.size(); i++) {
            res += countersMap.valueAt(i);
        }
        return res;
    }

    private void addCountersListeners() {
        // Cleared so the total is rebuilt only from callbacks of this attachment, not from stale
        // entries of a previous filter.
        countersMap.clear();
        DbManager.getDirInbox().addValueEventListener(cntListenerInbox);
        DbManager.getDirTrash().addValueEventListener(cntListenerTrash);
        // The scheduled and next actions listeners both watch the same action directory and differ
        // only in their flags.
        DbManager.getDirAction(true).addValueEventListener(cntListenerSched);
        DbManager.getDirAction(true).addValueEventListener(cntListenerNextActions);
        DbManager.getDirWaiting(true).addValueEventListener(cntListenerWaiting);
        DbManager.getDirRef().addValueEventListener(cntListenerReference);
        DbManager.getDirIncubate().addValueEventListener(cntListenerSomeday);
        DbManager.getDirCompleted().addValueEventListener(cntListenerCompleted);

        // Today counts action items ordered by zf_sched_star_urgent, with values from 1 up to
        // TextDateUtils.getDay(1) inclusive.
        DbManager.getDirAction(false).orderByChild("zf_sched_star_urgent").startAt(1).endAt(TextDateUtils.getDay(1))
                 .addValueEventListener(cntListenerToday);
    }

    /**
     * Detaching needs the same listener instances that addCountersListeners attached. The today
     * query is built again with the same ordering and bounds to remove its listener.
     */
    private void removeCountListeners() {
        DbManager.getDirInbox().removeEventListener(cntListenerInbox);
        DbManager.getDirTrash().removeEventListener(cntListenerTrash);
        DbManager.getDirAction(true).removeEventListener(cntListenerSched);
        DbManager.getDirAction(true).removeEventListener(cntListenerNextActions);
        DbManager.getDirWaiting(true).removeEventListener(cntListenerWaiting);
        DbManager.getDirRef().removeEventListener(cntListenerReference);
        DbManager.getDirIncubate().removeEventListener(cntListenerSomeday);
        DbManager.getDirCompleted().removeEventListener(cntListenerCompleted);

        DbManager.getDirAction(false).orderByChild("zf_sched_star_urgent").startAt(1).endAt(TextDateUtils.getDay(1))
                .removeEventListener(cntListenerToday);
    }

    /**
     * Removing before adding keeps each listener attached once. The re-add also clears countersMap
     * and makes every listener deliver fresh data.
     */
    private void reloadCounters(){
        removeCountListeners();
        addCountersListeners();
    }

    @Override
    public void reloadData() {
    }

    @Override
    public void setRefreshing(boolean bRefreshing) {
    }

    @Override
    public void onPause(){
        super.onPause();
        // Detached on pause so no callbacks or filter events reach this fragment while it is not
        // shown.
        removeCountListeners();
        ((MainActivity)getActivity()).removeFilterChangedListener(this);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Attaching here triggers an initial callback for each listener, refreshing every count on
        // each return to the screen.
        addCountersListeners();
        MainActivity mainActivity = ((MainActivity)getActivity());
        mainActivity.showFilterState();
        mainActivity.addFilterChangedListener(this);
        // The manager is injected through setFrManager and may still be null when onResume runs.
        if (gtdFragmentManager != null){
            gtdFragmentManager.updateCurrentFragment(this);
        }
        ((MainActivity)getActivity()).setDrawerIcon(R.drawable.ic_hamburger_24dp);
        ((MainActivity)getActivity()).setFilterVisible(true);
        if (mToolbar != null) {
            mToolbar.setTitle(TextDateUtils.getTitleFor(EnumScreenType.HOME));
        }
    }

    /**
     * Must be called before a menu button that opens a fragment is tapped.
     */
    public void setFrManager(GTDFragmentManager fragmentManager){
        this.gtdFragmentManager = fragmentManager;
    }

    @Override
    public void onFilterChanged() {
        // Reloads all counters, including the ones that ignore the filter, since detach and
        // reattach is done for the whole set.
        reloadCounters();
    }
}
