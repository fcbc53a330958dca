/*
 * Builds today's plan from action cases whose zf_sched_star_urgent lies between 1 and
 * TextDateUtils.getDay(1), ordered by CaseComparatorToday, and leaves out cases marked done. The
 * runAdditionalOpOnData override adds a date-and-weekday H1 title and three H2 sections:
 * scheduled, marked for today and urgent. The setList override prunes the incoming set before
 * handing it to the base class.
 */
package com.ixmetra.gtd.adapter;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.ixmetra.gtd.CommonActionFragment;
import com.ixmetra.gtd.R;
import com.ixmetra.gtd.comparator.CaseComparatorToday;
import com.ixmetra.gtd.model.Case;
import com.ixmetra.gtd.model.EnumCaseType;
import com.ixmetra.gtd.utils.DbManager;
import com.ixmetra.gtd.utils.TextDateUtils;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

public class TodayPlanRecycleViewAdapter extends CommonRecycleViewAdapter {
    private static final String TAG = "TodayPRCV";
    private Query qToday;

    public TodayPlanRecycleViewAdapter(FragmentActivity activity, CommonActionFragment fragment,
                              String dbQueryDir) {
        super(activity, fragment, dbQueryDir, new CaseComparatorToday());
        // Built once, so add and remove act on the same instance; children sorting below 1 or
        // above getDay(1) fall outside the range.
        qToday = DbManager.getDirAction(false).orderByChild("zf_sched_star_urgent")
                .startAt(1,"zf_sched_star_urgent").endAt(TextDateUtils.getDay(1));
    }

    @Override
    protected boolean isAddAllowed(Case c) {
        return super.isAddAllowed(c) && !c.done;
    }

    @Override
    public void setList(SortedSet<Case> list) {
        // Pruning comes first so the base class receives the already pruned set; removeEmptySep
        // removes entries from the caller's own set.
        removeEmptySep(list);
        super.setList(list);
    }

    @Override
    protected void runAdditionalOpOnData() {
        long now = System.currentTimeMillis();
        String strTitle = String.format("%s, %s", TextDateUtils.getDateFormatted(now), TextDateUtils.getWeekDayFormatted(now));
        // The title joins the formatted date and weekday of the current time with a comma.
        addIfNotExists(Case.createInstance(strTitle, 1, EnumCaseType.META_H1));
        // extra pusty case dla sortowania do dodatnie zaplanowane na dzisiaj
        Case cSch = Case.createInstance(mActivity.getString(R.string.today_lbl_scheduled), new Date().getTime(), EnumCaseType.META_H2);
        // Its value is the current time at the moment the header is built.
        addIfNotExists(cSch);
        // The marked and urgent headers share the value 0 and differ in the today and urgent flags
        // and in their keys.
        Case c1 = Case.createInstance(mActivity.getString(R.string.today_lbl_marked), 0, EnumCaseType.META_H2);
        c1.today = true;
        c1.key=c1.text; // important to be unique
        addIfNotExists(c1);
        Case c2 = Case.createInstance(mActivity.getString(R.string.today_lbl_urgent), 0, EnumCaseType.META_H2);
        c2.urgent = true;
        c2.key=c2.text; // important to be unique
        addIfNotExists(c2);
    }

    private void removeEmptySep(SortedSet<Case> list) {
        List<Case> toRemove = new ArrayList<>();
        Case[] cit = list.toArray(new Case[0]);
        EnumCaseType H1 = EnumCaseType.META_H1;
        EnumCaseType H2 = EnumCaseType.META_H2;
        EnumCaseType H3 = EnumCaseType.META_H3;
        EnumCaseType prevCType = EnumCaseType.META_H1;
        for (int i=cit.length-1; i>=0; i--) {
            // An action with zfSchedStarUrgent 0 is dropped and leaves prevCType unchanged, so a
            // header above it can then be pruned as empty. The rest of the walk matches the
            // Scheduled adapter's: going backwards, a header is dropped when the kept entry after
            // it is a header of the same or a higher level, and the start value H1 drops trailing
            // headers.
            if(cit[i].caseType == EnumCaseType.ACTION && cit[i].zfSchedStarUrgent == 0)
                toRemove.add(cit[i]); // TODO test - dane niezgodne z querry
            else {
                EnumCaseType cType = cit[i].caseType;
                if ((prevCType == H1 && (cType == H1 || cType == H2 || cType == H3)) ||
                        (prevCType == H2 && (cType == H2 || cType == H3)) ||
                        (prevCType == H3 && (cType == H3)))
                    toRemove.add(cit[i]);
                else
                    prevCType = cType;
            }
        }
        list.removeAll(toRemove);
    }

    @Override
    public void removeChildEventListener() {
        Log.d(TAG, "DBG- removeChildEventListener");
        qToday.removeEventListener(childEventListener);
        qToday.removeEventListener(myValueEventListener);
    }

    @Override
    public void addChildEventListener() {
        Log.d(TAG, "DBG- addChildEventListener");
        qToday.addChildEventListener(childEventListener);
        qToday.addValueEventListener(myValueEventListener);
    }
}
