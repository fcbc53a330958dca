/*
 * Orders cases for the today list in tiers: META_H1 headers first, then cases due today or
 * overdue, then cases flagged today, then urgent ones, then all the rest, which rank equal. Within
 * the due tier compareDates decides, and within the today and urgent tiers compareMarkedUrgent
 * breaks ties. A null second case returns -1, so the first case sorts ahead of it.
 */
package com.ixmetra.gtd.comparator;

import com.ixmetra.gtd.model.Case;
import com.ixmetra.gtd.model.EnumCaseType;
import com.ixmetra.gtd.utils.TextDateUtils;

import java.util.Comparator;

public class CaseComparatorToday implements Comparator<Case> {
    private final EnumCaseType H1 = EnumCaseType.META_H1;
    private final EnumCaseType H2 = EnumCaseType.META_H2;

    @Override
    public int compare(Case aCase, Case c) {
        int result = 0;
        if(null==c){
            result = -1;
        }
        else if(aCase.key != null && c.key != null && aCase.key.compareTo(c.key) == 0){
            result=0;
        }else {
            // Fills the first case's null context and project with empty strings, changing that
            // object, so compareMarkedUrgent can call compareTo on them.
            if (aCase.context == null)
                aCase.context = "";
            if (aCase.project == null)
                aCase.project = "";
            final EnumCaseType aType = aCase.caseType;
            final EnumCaseType cType = c.caseType;
            final boolean aToday = aCase.today;
            final boolean cToday = c.today;
            final boolean aUrgent = aCase.urgent;
            final boolean cUrgent = c.urgent;
            if ((aType == H1) && (c.caseType != H1)) {
                result = -1;
            } else if ((cType == H1) && (aCase.caseType != H1)) {
                result = 1;
            } else if (isSchedCriterion(aCase.due_date) && isSchedCriterion(c.due_date)) {
                result = compareDates(aCase, c);
            } else if(isSchedCriterion(aCase.due_date)){
                result=-1;
            } else if(isSchedCriterion(c.due_date)){
                result=1;
            } else if(aToday&&cToday){
                result=compareMarkedUrgent(aCase,c);
            } else if(aToday){
                result=-1;
            } else if(cToday){
                result=1;
            } else if(aUrgent&&cUrgent){
                result=compareMarkedUrgent(aCase,c);
            } else if(aUrgent){
                result=-1;
            } else if(cUrgent){
                result=1;
            } else {
                result=0;
            }
        }

        return result;
    }

    // Scheduled for today or already overdue
    private boolean isSchedCriterion(long due_date) {
        // A due date of 0 means unscheduled and never qualifies, whatever the date helpers return.
        return(due_date>0 && (TextDateUtils.isToday(due_date)||TextDateUtils.isBeforeTodayNow(due_date)));
    }

    private int compareDates(Case aCase, Case c) {
        // Inside the due tier a META_H2 case leads; otherwise the earlier due date wins, e.g. 100
        // before 200.
        return aCase.caseType == H2 && c.caseType != H2 ? -1 :
                (aCase.caseType != H2 && c.caseType == H2 ? 1
                : Long.compare(aCase.due_date, c.due_date));
    }

    private int compareMarkedUrgent(Case aCase, Case c) {
        // Stays -1 when the first case is done and the second is not, or is important and the
        // second is not.
        int r = -1;
        if ((aCase.caseType == H2 && c.caseType != H2)) {
            r = -1;
        } else if ((aCase.caseType != H2 && c.caseType == H2)) {
            r = 1;
        } else if (!(aCase.done&&!c.done)) {
            if (!aCase.done&&c.done) {
                r = 1;
            } else if (!(aCase.important&&!c.important)) {
                if (!aCase.important&&c.important) {
                    r = 1;
                } else {
                    r = aCase.context.compareTo(c.context);
                    if (r==0)
                        r = aCase.project.compareTo(c.project);
                    if (r==0)
                        r = aCase.text.compareTo(c.text);
                    // Distinct cases never rank equal: the list's sorted set would keep only one.
                    if (r==0)
                        r = String.valueOf(aCase.key).compareTo(String.valueOf(c.key));
                }
            }
        }
        return r;
    }
}
