/*
 * Inbox list that takes every case: isAddAllowed skips the app-wide filter, and getDir returns the
 * unfiltered query, so the base class's listeners, new keys and writes all use that query. Cases
 * are ordered by CaseComparatorInbox.
 */
package com.ixmetra.gtd.adapter;

import android.support.v4.app.FragmentActivity;

import com.ixmetra.gtd.CommonActionFragment;
import com.ixmetra.gtd.comparator.CaseComparatorInbox;
import com.ixmetra.gtd.model.Case;
import com.ixmetra.gtd.utils.DbManager;
import com.google.firebase.database.Query;

public class InboxRecyclerViewAdapter extends CommonRecycleViewAdapter {

    public InboxRecyclerViewAdapter(FragmentActivity activity, CommonActionFragment fragment, String dbQueryDir) {
        super(activity, fragment, dbQueryDir, new CaseComparatorInbox());
    }

    /**
     * Inbox accepts everything
     */
    @Override
    protected boolean isAddAllowed(Case cc) {
        return true;
    }

    @Override
    protected Query getDir(String strDir) {
        return DbManager.getDirWithoutFilter(strDir);
    }


}
