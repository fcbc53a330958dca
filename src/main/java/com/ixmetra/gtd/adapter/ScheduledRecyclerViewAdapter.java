/*
 * Shows scheduled action cases, those with a non-zero due_date, under date headers ordered by
 * CaseComparatorScheduled. The listeners attach to one query on the action directory ordered by
 * due_date. The runAdditionalOpOnData override adds H2 headers for overdue, today, tomorrow, next
 * 7 days and later, plus H3 month headers. The setList override lets the base class take the list
 * first, then prunes headers in dataFilter that have nothing under them.
 */
package com.ixmetra.gtd.adapter;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.ixmetra.gtd.CommonActionFragment;
import com.ixmetra.gtd.R;
import com.ixmetra.gtd.comparator.CaseComparatorScheduled;
import com.ixmetra.gtd.model.Case;
import com.ixmetra.gtd.model.EnumCaseType;
import com.ixmetra.gtd.utils.DbManager;
import com.ixmetra.gtd.utils.EnumScreenType;
import com.ixmetra.gtd.utils.TextDateUtils;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SortedSet;

public class ScheduledRecyclerViewAdapter extends CommonRecycleViewAdapter {
    private static final String TAG = "SchedPRCV";
    private Query qSched;

    public ScheduledRecyclerViewAdapter(FragmentActivity activity, CommonActionFragment fragment,
                              String dbQueryDir) {
        super(activity, fragment, dbQueryDir, new CaseComparatorScheduled());
        this.screenType = EnumScreenType.SCHEDULED;
        // Built once, so add and remove act on the same instance; children whose due_date sorts
        // below 1, missing values included, fall outside it.
        qSched = DbManager.getDirAction(false).orderByChild("due_date").startAt(1, "due_date");
    }

    @Override
    protected boolean isAddAllowed(Case c) {
        return super.isAddAllowed(c) && c.due_date != 0;
    }

    @Override
    public void setList(SortedSet<Case> list) {
        super.setList(list);
        // Pruning must come after the base call because it works on dataFilter as the base class
        // leaves it.
        removeEmptySep();
    }

    private void removeEmptySep() {
        List<Case> toRemove = new ArrayList<>();
        Case[] cit = dataFilter.toArray(new Case[0]);
        EnumCaseType H1 = EnumCaseType.META_H1;
        EnumCaseType H2 = EnumCaseType.META_H2;
        EnumCaseType H3 = EnumCaseType.META_H3;
        EnumCaseType prevCType = EnumCaseType.META_H1;
        // Walks from the end, tracking the type of the last kept entry; the start value H1 makes
        // trailing headers count as empty. A header is dropped when the kept entry after it is a
        // header of the same or a higher level (H1 over H2 over H3). Example [H2 Today, H3 May, H2
        // Tomorrow, action]: the action is kept, Tomorrow is kept, May is dropped (H2 follows),
        // and Today is dropped (H2 follows), leaving [Tomorrow, action].
        for (int i=cit.length-1; i>=0; i--) {
            EnumCaseType cType = cit[i].caseType;
            if((prevCType==H1 && (cType==H1 || cType==H2 || cType==H3)) ||
                    (prevCType==H2 && (cType==H2 || cType==H3)) ||
                    (prevCType==H3 && (cType==H3)))
                toRemove.add(cit[i]);
            else
                prevCType = cType;
        }
        dataFilter.removeAll(toRemove);
    }

    @Override
    protected void runAdditionalOpOnData() {
        addDateSeparators();
    }

    private void addDateSeparators() {
        // Headers are META_H2 cases with values 0 and TextDateUtils.getDay(0), (1), (2) and (7);
        // months are META_H3, one level lower, which removeEmptySep relies on when pruning.
        addIfNotExists(Case.createInstance(mActivity.getString(R.string.overdue), 0, EnumCaseType.META_H2));
        addIfNotExists(Case.createInstance(mActivity.getString(R.string.today), TextDateUtils.getDay(0), EnumCaseType.META_H2));
        addIfNotExists(Case.createInstance(mActivity.getString(R.string.tomorrow), TextDateUtils.getDay(1), EnumCaseType.META_H2));
        addIfNotExists(Case.createInstance(mActivity.getString(R.string.next7days), TextDateUtils.getDay(2), EnumCaseType.META_H2));
        addIfNotExists(Case.createInstance(mActivity.getString(R.string.later), TextDateUtils.getDay(7), EnumCaseType.META_H2));
        long[] monthsArr = TextDateUtils.getMonths();
        // Only months later than one calendar month before getDay(0) get a header.
        for(long m : monthsArr)
            if(minusMiesiac(TextDateUtils.getDay(0)) < m) // do daty wcześniej niż bieżący miesięcy nie pokazujemy
                addIfNotExists(Case.createInstance(TextDateUtils.getMonthName(m), m, EnumCaseType.META_H3));
    }

    /**
     * Steps back one calendar month with Calendar, so a day past the month's end clamps; March 31
     * becomes the last day of February.
     */
    private long minusMiesiac(long milis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milis);
        c.add(Calendar.MONTH, -1);
        return c.getTimeInMillis();
    }

    @Override
    public void removeChildEventListener() {
        Log.d(TAG, "DBG- removeChildEventListener");
        qSched.removeEventListener(childEventListener);
        qSched.removeEventListener(myValueEventListener);
    }

    @Override
    public void addChildEventListener() {
        Log.d(TAG, "DBG- addChildEventListener");
        qSched.addChildEventListener(childEventListener);
        qSched.addValueEventListener(myValueEventListener);
    }
}
