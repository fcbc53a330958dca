/*
 * Holds the list filter, keeps it in SharedPreferences and applies it in two stages. filter
 * narrows a Firebase query on at most one child (project, context or their concatenation
 * zf_project_context) and never on tag. match then checks each set criterion on each case,
 * including those the query already applied. The date range, reminder and text are private and
 * only deserialize sets them.
 */
package com.ixmetra.gtd.model;

import android.content.SharedPreferences;

import com.ixmetra.gtd.utils.TextDateUtils;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

public class FilterData {
    public static final String FILTER_KEY = "filter_data";
    public String context;
    public String project;
    public String tag;
    public boolean important;
    public boolean urgent;
    private long dueDateStart;
    private long dueDateEnd;
    private long reminder;
    private String text;

    private FilterData() {
    }

    public static FilterData createInstance() {
        return new FilterData();
    }

    @Override
    public String toString() {
        return "{" + context + "," + project + "," + tag + "}...";
    }

    private boolean isE(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Example: context null, project Home, tag empty, no dates and only urgent set gives
     * -/Home/-*.
     */
    public String getStateInfo() {
        String str = "";
        str += isE(context) ? "-" : context;
        str += "/" + (isE(project) ? "-" : project);
        str += "/" + (isE(tag) ? "-" : tag);
        str += dueDateStart == 0 ? "" : "/" + TextDateUtils.getDateTimeFormatted(dueDateStart);
        str += reminder == 0 ? "" : "/" + reminder;
        str += important ? "!" : "";
        str += urgent ? "*" : "";
        return str;
    }

    public Query filter(DatabaseReference dbRef) {
        Query ref = dbRef;

        // Bit flags: project = 1, context = 2, tag = 4
        int casePro = (isE(project) ? 0 : 0x1);
        int caseCtx = (isE(context) ? 0 : 0x2);
        int caseTag = (isE(tag) ? 0 : 0x4);

        // Example: project Home and context Office give 0x3, a query on zf_project_context equal
        // to HomeOffice, the value Case stores in that field.
        int caseID = (casePro + caseCtx + caseTag);
        switch (caseID) {
            case 0x0:
                break;
            case 0x1:
                ref = dbRef.orderByChild(Case.PROJECT).equalTo(getConditionProject());
                break;
            case 0x2:
                ref = dbRef.orderByChild(Case.CONTEXT).equalTo(getConditionContext());
                break;
            case 0x3:
                ref = dbRef.orderByChild(Case.ZF_PROJECT_CONTEXT).equalTo(getConditionProjectContext());
                break;
            // Tag alone adds no query condition because tags are matched only in match. So 0x4
            // returns dbRef itself, and 0x5 to 0x7 query as 0x1 to 0x3.
            case 0x4:
                break;
            case 0x5:
                ref = dbRef.orderByChild(Case.PROJECT).equalTo(getConditionProject());
                break;
            case 0x6:
                ref = dbRef.orderByChild(Case.CONTEXT).equalTo(getConditionContext());
                break;
            case 0x7:
                ref = dbRef.orderByChild(Case.ZF_PROJECT_CONTEXT).equalTo(getConditionProjectContext());
                break;
            case 0x8:
                break;
            default:
        }
        return ref;
    }

    public boolean match(Case c) {
        // True only if the case passes every set criterion; empty strings, false flags and
        // non-positive dates switch theirs off. Project and context must equal the case's exactly,
        // case-sensitive and untrimmed.
        boolean done = false;
        // The due range includes the start and excludes the end: start 100 and end 200 accept 100
        // and 199 but not 200.
        if (
                (!important || c.important)
                        && (!urgent || c.urgent)
                        && (dueDateStart <= 0 || c.due_date >= dueDateStart)
                        && (dueDateEnd <= 0 || c.due_date < dueDateEnd)
                ) {
            // A case without tags never matches a tag filter.
            if (tag != null && !tag.isEmpty()) {
                if (c.tag != null && !c.tag.trim().isEmpty()) {
                    // Every non-blank filter tag must equal some tag of the case after trimming,
                    // and extra case tags do not matter. Example: filter "a, b" against case
                    // "b,a,c" counts fCount 2 and mCount 2, so it matches. A filter of only blank
                    // entries gives fCount 0 and matches any tagged case.
                    String[] fTags = tag.split(",");
                    String[] cTags = c.tag.split(",");

                    int mCount = 0;
                    int fCount = 0;
                    for (String sf : fTags) {
                        if (sf.trim().isEmpty()) {
                            continue;
                        }
                        ++fCount;
                        for (String sC : cTags) {
                            if (sC.trim().isEmpty()) {
                                continue;
                            }
                            if (sf.trim().compareTo(sC.trim()) == 0) {
                                ++mCount;
                                break;
                            }
                        }
                    }
                    done = (mCount >= fCount);
                }
            } else {
                done = true;
            }
            // Project and context are checked with a tag filter too: not every list's query
            // applies them.
            done = done && (project == null || project.isEmpty() ||
                        (c.project != null && !c.project.trim().isEmpty() && project.compareTo(c.project) == 0))
                        && (context == null || context.isEmpty() ||
                        (c.context != null && !c.context.trim().isEmpty() && context.compareTo(c.context) == 0));
        }
        return done;
    }

    private String getConditionProjectContext() {
        return project + context;
    }

    private String getConditionProject() {
        return project;
    }

    private String getConditionContext() {
        return context;
    }

    public void serialize(SharedPreferences.Editor editor) {
        // Only puts the values; the editor is neither applied nor committed here. The due range
        // uses its own keys, due_dateSTART and due_dateEND.
        editor.putString(Case.PROJECT, project);
        editor.putString(Case.CONTEXT, context);
        editor.putString(Case.TAG, tag);
        editor.putString(Case.TEXT, text);
        editor.putLong("due_dateSTART", dueDateStart);
        editor.putLong("due_dateEND", dueDateEnd);
        editor.putLong(Case.REMINDER, reminder);
        editor.putBoolean(Case.URGENT, urgent);
        editor.putBoolean(Case.IMPORTANT, important);
    }

    public void deserialize(SharedPreferences prefs) {
        // Missing entries give empty strings, 0 and false, which filter and match treat as unset.
        project = prefs.getString(Case.PROJECT, "");
        context = prefs.getString(Case.CONTEXT, "");
        tag = prefs.getString(Case.TAG, "");
        text = prefs.getString(Case.TEXT, "");
        dueDateStart = prefs.getLong("due_dateSTART", 0);
        dueDateEnd = prefs.getLong("due_dateEND", 0);
        reminder = prefs.getLong(Case.REMINDER, 0);
        urgent = prefs.getBoolean(Case.URGENT, false);
        important = prefs.getBoolean(Case.IMPORTANT, false);
    }

}
