/*
 * Orders cases for the trash list: by text, case-sensitive, then not-done before done, then newest
 * creation date first. Equal keys compare as equal, and a null second case sorts after. A missing
 * text on either side counts as equal text.
 */
package com.ixmetra.gtd.comparator;

import com.ixmetra.gtd.model.Case;

import java.util.Comparator;

public class CaseComparatorTrash implements Comparator<Case> {
    @Override
    public int compare(Case aCase, Case t1) {
        int res = 1;
        if(t1 != null) {
            if ((aCase.key != null && t1.key != null && aCase.key.compareTo(t1.key) == 0)) {
                res = 0;
            } else {
                res = aCase.text != null && t1.text != null ? aCase.text.compareTo(t1.text) : 0;
                if (res == 0) {
                    if (aCase.done == t1.done) {
                        if (aCase.creation_date == t1.creation_date) {
                            res = 0;
                        } else {
                            // The larger creation date comes first: 200 against 100 gives -1.
                            res = aCase.creation_date > t1.creation_date ? -1 : 1;
                        }
                    } else {
                        res = aCase.done ? 1 : -1;
                    }
                }
            }
        }
        return res;
    }
}
