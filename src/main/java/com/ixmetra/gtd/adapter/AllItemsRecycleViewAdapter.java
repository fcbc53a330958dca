/*
 * Shows entries from four database directories in one list: the action, waiting, incubate and
 * reference queries all feed the same child and value listeners inherited from the base adapter.
 * The four query fields are built at construction and rebuilt on each addChildEventListener call,
 * so removeChildEventListener detaches from whichever queries were attached last.
 */
package com.ixmetra.gtd.adapter;

import android.support.v4.app.FragmentActivity;

import com.ixmetra.gtd.CommonActionFragment;
import com.ixmetra.gtd.comparator.CaseComparatorDefault;
import com.ixmetra.gtd.utils.DbManager;
import com.google.firebase.database.Query;

public class AllItemsRecycleViewAdapter extends CommonRecycleViewAdapter {


    private Query qAction = DbManager.getDirAction(true);
    private Query qWaiting = DbManager.getDirWaiting(true);
    private Query qIncubate = DbManager.getDirIncubate();
    private Query qRef = DbManager.getDirRef();

    public AllItemsRecycleViewAdapter(FragmentActivity activity, CommonActionFragment commonActionFragment, String dbQueryDir) {
        super(activity, commonActionFragment, dbQueryDir, new CaseComparatorDefault());
    }

    @Override
    public void removeChildEventListener() {
        // Must run before the next add call, because add replaces all four fields and the earlier
        // query objects could then no longer be reached to detach their listeners.
        qAction.removeEventListener(childEventListener);
        qWaiting.removeEventListener(childEventListener);
        qIncubate.removeEventListener(childEventListener);
        qRef.removeEventListener(childEventListener);
        qAction.removeEventListener(myValueEventListener);
        qWaiting.removeEventListener(myValueEventListener);
        qIncubate.removeEventListener(myValueEventListener);
        qRef.removeEventListener(myValueEventListener);



    }

    @Override
    public void addChildEventListener() {
        // The queries are made again under the current filter.
        qAction = DbManager.getDirAction(true);
        qWaiting = DbManager.getDirWaiting(true);
        qIncubate = DbManager.getDirIncubate();
        qRef = DbManager.getDirRef();
        qAction.addChildEventListener(childEventListener);
        qWaiting.addChildEventListener(childEventListener);
        qIncubate.addChildEventListener(childEventListener);
        qRef.addChildEventListener(childEventListener);
        // One value listener is shared by four queries, so it can be called once for each
        // directory that reports data rather than once per change.
        qAction.addValueEventListener(myValueEventListener);
        qWaiting.addValueEventListener(myValueEventListener);
        qIncubate.addValueEventListener(myValueEventListener);
        qRef.addValueEventListener(myValueEventListener);
    }

}
