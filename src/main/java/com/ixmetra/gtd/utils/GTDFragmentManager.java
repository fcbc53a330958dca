/*
 * Contract for a host that opens a fragment for a screen type and is told which fragment is
 * current.
 */
package com.ixmetra.gtd.utils;

import com.ixmetra.gtd.GTDBaseFragment;

public interface GTDFragmentManager {
    void openFragment(GTDBaseFragment fragment, EnumScreenType screenType);

    void updateCurrentFragment(GTDBaseFragment fragment);
}
