/*
 * Contract for receivers of filter-change notices, which also report isAdded.
 */
package com.ixmetra.gtd.utils;

public interface FilterStateListener {
    void onFilterChanged();

    boolean isAdded();
}
