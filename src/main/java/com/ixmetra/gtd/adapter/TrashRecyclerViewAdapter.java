/*
 * Lists trashed cases ordered by CaseComparatorTrash.
 */
package com.ixmetra.gtd.adapter;

import android.support.v4.app.FragmentActivity;

import com.ixmetra.gtd.CommonActionFragment;
import com.ixmetra.gtd.comparator.CaseComparatorTrash;
import com.ixmetra.gtd.model.Case;

public class TrashRecyclerViewAdapter extends CommonRecycleViewAdapter {

    public TrashRecyclerViewAdapter(FragmentActivity activity, CommonActionFragment fragment, String dbQueryDir) {
        super(activity, fragment, dbQueryDir, new CaseComparatorTrash());
    }

    @Override
    protected boolean isAddAllowed(Case c) {
        // Accepts every case and never calls the base class rule.
        return true;
    }
}
