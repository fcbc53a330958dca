/*
 * Lists the action entries not yet marked done. It attaches the shared child and value listeners,
 * inherited from the base adapter, to one query that is built when the adapter is created and
 * reused by both add and remove.
 */
package com.ixmetra.gtd.adapter;

import android.support.v4.app.FragmentActivity;

import com.ixmetra.gtd.CommonActionFragment;
import com.ixmetra.gtd.comparator.CaseComparatorDefault;
import com.ixmetra.gtd.utils.DbManager;
import com.google.firebase.database.Query;

public class ActionRecyclerViewAdapter extends CommonRecycleViewAdapter {

    /**
     * Orders action entries by their done child and ends the range at false, so entries whose done
     * value is true sort after it and are left out.
     */
    private Query qAction = DbManager.getDirAction(false).orderByChild("done").endAt(false, "done");

    public ActionRecyclerViewAdapter(FragmentActivity activity, CommonActionFragment commonActionFragment, String dbQueryDir) {
        super(activity, commonActionFragment, dbQueryDir, new CaseComparatorDefault());
           }

    @Override
    public void addChildEventListener() {
        qAction.addChildEventListener(childEventListener);
        qAction.addValueEventListener(myValueEventListener);
    }

    @Override
    public void removeChildEventListener() {
        qAction.removeEventListener(childEventListener);
        qAction.removeEventListener(myValueEventListener);
    }

}
