package com.ixmetra.gtd.comparator;

import com.ixmetra.gtd.model.Case;

import java.util.Comparator;

/**
 * Inbox order: not-done before done, then newest creation date first, then by key. Cases with
 * equal keys compare as equal, and a null second case sorts after.
 */
public class CaseComparatorInbox implements Comparator<Case> {
    @Override
    public int compare(Case aCase, Case t1) {
        int res = 1;
        if(t1 != null) {
            if (aCase.key != null && t1.key != null && aCase.key.compareTo(t1.key) == 0) {
                res = 0;
            } else if (aCase.done == t1.done) {
                if (aCase.creation_date < t1.creation_date)
                    res = 1;
                else if (aCase.creation_date > t1.creation_date)
                    res = -1;
                else
                    res = String.valueOf(aCase.key).compareTo(String.valueOf(t1.key));
            } else {
                res = aCase.done ? 1 : -1;
            }
        }
        return res;
    }
}
