/*
 * Abstract base for screen fragments: subclasses supply reloadData and setRefreshing, and filter
 * changes are ignored by default.
 */
package com.ixmetra.gtd;

import android.support.v4.app.Fragment;

import com.ixmetra.gtd.utils.EnumScreenType;
import com.ixmetra.gtd.utils.FilterStateListener;

public abstract class GTDBaseFragment extends Fragment implements FilterStateListener {
    EnumScreenType mScreenType;

    abstract public void reloadData();

    abstract public void setRefreshing(boolean refreshing);

    @Override
    public void onFilterChanged() {}
}
