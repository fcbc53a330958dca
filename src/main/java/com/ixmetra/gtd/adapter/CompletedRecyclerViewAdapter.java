/*
 * Lists completed cases ordered by CaseComparatorCompleted, listening on a single unfiltered
 * query.
 */
package com.ixmetra.gtd.adapter;

import android.support.v4.app.FragmentActivity;

import com.ixmetra.gtd.CommonActionFragment;
import com.ixmetra.gtd.comparator.CaseComparatorCompleted;
import com.ixmetra.gtd.utils.DbManager;
import com.google.firebase.database.Query;

public class CompletedRecyclerViewAdapter extends CommonRecycleViewAdapter {
    /**
     * Built once so that removal detaches from the same query object the listeners were added to;
     * unlike the base class, an empty dir gets no ACTION fallback.
     */
    private Query qCompleted;

    public CompletedRecyclerViewAdapter(FragmentActivity activity, CommonActionFragment fragment, String dbQueryDir) {
        super(activity, fragment, dbQueryDir, new CaseComparatorCompleted());
        qCompleted = DbManager.getDirWithoutFilter(dbQueryDir);
    }

    @Override
    public void addChildEventListener() {
        qCompleted.addChildEventListener(childEventListener);

        qCompleted.addValueEventListener(myValueEventListener);


    }

    @Override
    public void removeChildEventListener() {
        dataFilter.clear();
        qCompleted.removeEventListener(childEventListener);
        qCompleted.removeEventListener(myValueEventListener);
    }
}
