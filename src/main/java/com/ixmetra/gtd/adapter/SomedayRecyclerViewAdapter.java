/*
 * Shows incubated cases ordered by CaseComparatorDefault, using the base class handling with its
 * own listener query.
 */
package com.ixmetra.gtd.adapter;

import android.support.v4.app.FragmentActivity;

import com.ixmetra.gtd.CommonActionFragment;
import com.ixmetra.gtd.comparator.CaseComparatorDefault;
import com.ixmetra.gtd.utils.DbManager;
import com.google.firebase.database.Query;

public class SomedayRecyclerViewAdapter extends CommonRecycleViewAdapter {

    /**
     * Built once from getDirIncubate(false), so add and remove act on the same instance.
     */
    private Query query = DbManager.getDirIncubate(false);

    public SomedayRecyclerViewAdapter(FragmentActivity activity, CommonActionFragment fragment, String dbQueryDir) {
        super(activity, fragment, dbQueryDir, new CaseComparatorDefault());
    }

    @Override
    protected Query getDir(@SuppressWarnings("unused") String strDir) {
        // Ignores strDir and returns getDirIncubate() with no argument, which is not the query the
        // listeners use.
        return DbManager.getDirIncubate();
    }

    @Override
    public void removeChildEventListener() {
        query.removeEventListener(childEventListener);
        query.removeEventListener(myValueEventListener);
    }

    @Override
    public void addChildEventListener() {
        query.addChildEventListener(childEventListener);
        query.addValueEventListener(myValueEventListener);
    }
}
