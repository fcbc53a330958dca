package com.ixmetra.gtd.comparator;

import com.ixmetra.gtd.model.Case;

import java.util.Comparator;

/**
 * Default list order: not-done before done, then urgent first, then important first, then text
 * ignoring case, then key. Cases with equal keys compare as equal.
 */
public class CaseComparatorDefault implements Comparator<Case> {
    @Override
    public int compare(Case aCase, Case t1) {
        // A null second case sorts this one after it. Distinct cases never rank equal, as the
        // list's sorted set would keep only one: equal or missing texts go by key.
        return t1 == null ? 1 :
                      (aCase.key != null && t1.key != null && aCase.key.compareTo(t1.key) == 0) ? 0 :
                              (aCase.done != t1.done ? (aCase.done ? 1 : -1) :
                                       ((!t1.urgent) && aCase.urgent ? -1 :
                                                (t1.urgent && !aCase.urgent ? 1 :
                                                         ((!t1.important) && aCase.important ? -1 :
                                                                  (t1.important && !aCase.important ? 1 :
                                                                           (aCase.text != null && t1.text != null && aCase.text.compareToIgnoreCase(t1.text) != 0 ?
                                                                                    aCase.text.compareToIgnoreCase(t1.text)
                                                                                    : String.valueOf(aCase.key).compareTo(String.valueOf(t1.key))))))));
    }
}
