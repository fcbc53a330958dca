/*
 * Orders cases for the scheduled list: not-done before done, then earliest due date first. Equal
 * keys compare as equal, a null second case sorts after, and equal due dates give 0.
 */
package com.ixmetra.gtd.comparator;

import com.ixmetra.gtd.model.Case;

import java.util.Comparator;

public class CaseComparatorScheduled implements Comparator<Case> {
    @Override
    public int compare(Case aCase, Case t1) {
        return t1 == null ? 1 :
                     (aCase.key != null && t1.key != null && aCase.key.compareTo(t1.key) == 0) ? 0 :
                             (aCase.done == t1.done ?
                                      (aCase.due_date > t1.due_date ? 1 : (aCase.due_date < t1.due_date ? -1 : 0)) :
                                      (aCase.done ? 1 : -1));
    }
}
