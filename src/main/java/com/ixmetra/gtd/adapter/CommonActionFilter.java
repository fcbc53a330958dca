/*
 * Filters the adapter's cases by a text constraint and hands back the matches sorted by the
 * supplied comparator. Android's Filter runs performFiltering off the main thread, where it
 * rebuilds one shared sorted set from data. publishResults then runs on the main thread, passes
 * that set to the adapter and refreshes the view. filteredList is cleared and reused on every run
 * rather than created anew.
 */
package com.ixmetra.gtd.adapter;

import android.support.v4.util.ArraySet;
import android.util.Log;
import android.widget.Filter;

import com.ixmetra.gtd.model.Case;

import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

class CommonActionFilter extends Filter {

    private static final String TAG = "CommonActFilter";

    private final CommonRecycleViewAdapter adapter;

    private Set<Case> data;
    private final SortedSet<Case> filteredList;

    public CommonActionFilter(CommonRecycleViewAdapter adapter, Comparator<Case> caseComparator) {
        Log.d(TAG, "DBG- CommonActionFilter");
        this.adapter = adapter;
        data = Collections.synchronizedSet(new ArraySet<Case>());
        // TreeSet treats cases the comparator ranks equal as duplicates, so only one of them is
        // kept in the filtered result.
        filteredList = Collections.synchronizedSortedSet(new TreeSet<>(caseComparator));
    }

    public Set<Case> getData() {
        return data;
    }

    public void setData(Set<Case> data) {
        this.data = data;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Log.d(TAG, "DBG- performFiltering, size of data to be filtered: " + data.size() + " charSeq:" + constraint);

        filteredList.clear();
        final FilterResults results = new FilterResults();

        // A null constraint keeps every case unfiltered.
        if (constraint == null) {
            Log.d(TAG, "DBG- cS=NULL: {" + filteredList.size());
            filteredList.addAll(data);
            Log.d(TAG, "DBG- cS=NULL: }" + filteredList.size());
        } else {
            for (final Case item : data) {
                // The item text is lowercased and trimmed, but the constraint is only lowercased,
                // so for example "milk " does not match an item reading "buy milk".
                if (item.text.toLowerCase().trim().contains(constraint.toString().toLowerCase())) {
                    filteredList.add(item);
                }
            }
        }

        results.values = filteredList;
        results.count = filteredList.size();
        return results;
    }

  @Override
    protected void publishResults(final CharSequence constraint, final FilterResults results) {
        Log.d(TAG, "DBG- publishResults, filterResults.count:" + results.count);
        // The cast holds because performFiltering always stores filteredList, a SortedSet, in
        // values.
        adapter.setList((SortedSet<Case>) results.values);
        adapter.notifyDataSetChanged();
    }
}
