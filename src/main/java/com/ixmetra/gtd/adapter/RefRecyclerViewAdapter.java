package com.ixmetra.gtd.adapter;

import android.support.v4.app.FragmentActivity;

import com.ixmetra.gtd.CommonActionFragment;
import com.ixmetra.gtd.comparator.CaseComparatorDefault;
import com.ixmetra.gtd.utils.DbManager;
import com.google.firebase.database.Query;

/**
 * Shows the entries under DbManager.getDirRef(), sorted by CaseComparatorDefault.
 */
public class RefRecyclerViewAdapter extends CommonRecycleViewAdapter {

    /**
     * The listeners attach to this query, not to one built from dbQueryDir; it is made again under
     * the current filter each time they attach.
     */
    private Query query = DbManager.getDirRef();

    public RefRecyclerViewAdapter(FragmentActivity activity, CommonActionFragment fragment, String dbQueryDir) {
        super(activity, fragment, dbQueryDir, new CaseComparatorDefault());
    }

    /**
     * Ignores strDir and always returns the dir ref.
     */
    @Override
    protected Query getDir(@SuppressWarnings("unused") String strDir) {
        return DbManager.getDirRef();
    }

    @Override
    public void removeChildEventListener() {
        query.removeEventListener(childEventListener);
        query.removeEventListener(myValueEventListener);
    }

    @Override
    public void addChildEventListener() {
        query = DbManager.getDirRef();
        query.addChildEventListener(childEventListener);
        query.addValueEventListener(myValueEventListener);
    }
}
