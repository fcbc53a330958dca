/*
 * Holds one task record and moves it to and from the Firebase realtime database.
 * createInstance(DataSnapshot) reads each field with defaults. writeToDB and save store a case
 * under its key, and saveIfNotExists first checks for a case with the same text. genSearchFields
 * recomputes the zf fields, which are concatenations of project, context and tag plus a schedule
 * marker, so lists can query such combinations with one orderByChild. It has to run after those
 * fields change and before writing, as createInstance(DataSnapshot), copyValues and writeToDB for
 * a new key do.
 */
package com.ixmetra.gtd.model;

import android.support.annotation.NonNull;

import com.ixmetra.gtd.utils.DbManager;
import com.ixmetra.gtd.utils.TextUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class Case {
    public static final String DONE = "done";
    public static final String TODAY = "today";

    /** Not stored in Firebase */
    public static final String PARAM_KEY = "case_key";

    /** Not stored in Firebase */
    public static final String PARAM_DIR = "case_dir";

    public static final String KEY = "key";
    public static final String TEXT = "text";
    public static final String DESCRIPTION = "desc";
    public static final String DUE_DATE = "due_date";
    public static final String REMINDER = "reminder";
    private static final String CREATION_DATE = "creation_date";
    private static final String MODIFICATION_DATE = "modification_date";
    public static final String URGENT = "urgent";
    public static final String IMPORTANT = "important";
    public static final String CONTEXT = "context";
    public static final String PROJECT = "project";
    /**
     * Field names starting with zf hold derived values that genSearchFields computes and toMap
     * writes.
     */
    public static final String ZF_SCHED_STAR_URGENT = "zf_sched_star_urgent";
    public static final String ZF_PROJECT_CONTEXT = "zf_project_context";
    public static final String TAG = "tag";
    public static final String CASE_TYPE = "caseType";
    private static final String DIR = "dir";
    private static final String ZF_CONTEXT_TAG = "zf_context_tag";
    private static final String ZF_PROJECT_CONTEXT_TAG = "zf_project_context_tag";
    private static final String ZF_PROJECT_TAG = "zf_project_tag";

    public String key;
    public String context;
    public String project;
    public String tag;
    public String text;
    public long due_date;
    public EnumCaseType caseType;
    public String desc;
    public long reminder;
    public boolean urgent;
    public boolean important;
    public boolean done;
    public boolean today;
    public long modification_date;
    public long creation_date;
    public String dir;
    /**
     * Each of these is null until genSearchFields runs. toMap leaves out null or empty values, so
     * they are then not stored.
     */
    private String zfContextTag;
    private String zfProjectContext; // project + context
    private String zfProjectContextTag;
    private String zfProjectTag;
    public long zfSchedStarUrgent;

    public Case() {
        // New cases start as UNKNOWN, whose directory is dir_inbox.
        caseType = EnumCaseType.UNKNOWN;
    }

    public static Case createInstance(DataSnapshot ds) {
        Case c = new Case();
        // Prefers the stored key field and falls back to the snapshot's own key when the record
        // has none.
        c.key = (String) ds.child(KEY).getValue();
        if (c.key == null) {
            c.key = ds.getKey();
        }
        String cT = (String) ds.child(CASE_TYPE).getValue();
        if (cT != null) {
            // Enum.valueOf matches the constant name, e.g. META_H1, and throws
            // IllegalArgumentException for any other stored string.
            c.caseType = EnumCaseType.valueOf(cT);
        } else {
            c.caseType = EnumCaseType.UNKNOWN;
        }
        c.text = (String) ds.child(TEXT).getValue();
        c.desc = (String) ds.child(DESCRIPTION).getValue();
        // getValue(Long.class) converts the stored number; a missing numeric field becomes 0.
        Long l = ds.child(DUE_DATE).getValue(Long.class);
        c.due_date = l != null ? l : 0;
        l = ds.child(REMINDER).getValue(Long.class);
        c.reminder = l != null ? l : 0;
        l = ds.child(CREATION_DATE).getValue(Long.class);
        c.creation_date = l != null ? l : 0;
        l = ds.child(MODIFICATION_DATE).getValue(Long.class);
        c.modification_date = (l != null ? l : 0);

        Boolean b = (Boolean) ds.child(URGENT).getValue();
        c.urgent = b != null && b;
        b = (Boolean) ds.child(IMPORTANT).getValue();
        c.important = b != null && b;
        c.context = TextUtils.s((String) ds.child(CONTEXT).getValue());
        c.project = TextUtils.s((String) ds.child(PROJECT).getValue());
        c.tag = TextUtils.s((String) ds.child(TAG).getValue());
        c.dir = (String) ds.child(DIR).getValue();
        // Records without a dir fall back to dir_inbox.
        if (c.dir == null) {
            c.dir = EnumCaseType.UNKNOWN.getDir();
        }
        // done and today stay false when absent; the cast expects a stored value to be a boolean.
        if (ds.child(DONE).exists()) {
            c.done = (Boolean) ds.child(DONE).getValue();
        }
        if (ds.child(TODAY).exists()) {
            c.today = (Boolean) ds.child(TODAY).getValue();
        }
        // Generated last so the zf fields reflect the values just read.
        c.genSearchFields();
        return c;
    }

    public static Case createInstance(@NonNull String txt, long time, EnumCaseType caseType) {
        // Builds an unsaved case: the key stays null until writeToDB assigns one, and the zf
        // fields are not generated here.
        Case c = new Case();
        c.caseType = caseType;
        c.text = txt;
        c.due_date = time;
        return c;
    }

    public static void writeToDB(DatabaseReference dbRef, Case c) {
        // A null key marks a new case: push() reserves a fresh child key and the search fields are
        // generated. An existing key writes the zf fields as they were last generated.
        if (c.key == null) {
            c.key = dbRef.push().getKey(); // create new key
            c.genSearchFields();
        }
        Map<String, Object> caseValues = c.toMap();
        Map<String, Object> childUpdates = new HashMap<>();
        // Keyed by the case's key, updateChildren sets that whole child to the map, so fields the
        // map leaves out are not kept.
        childUpdates.put(c.key, caseValues);
        dbRef.updateChildren(childUpdates);
    }

    public void save() {
        // The target directory is chosen by caseType, not by the dir field or getDir().
        writeToDB(DbManager.getDir(caseType.getDir()).getRef(), this);
    }

    public void saveIfNotExists() {
        // Queries the directory from getDirWithoutFilter for cases with exactly this text and
        // reads once, asynchronously. It saves only if none match, and a cancelled read saves
        // nothing.
        DbManager.getDirWithoutFilter(caseType.getDir()).orderByChild(TEXT).equalTo(text).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    save();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public void genSearchFields() {
        this.zfContextTag = genXFContextTag();
        this.zfProjectContext = genXFProjectContext();
        this.zfProjectContextTag = genXFProjectContextTag();
        this.zfProjectTag = genXFProjectTag();
        this.zfSchedStarUrgent = getXFSchedStarUrgent();
    }

    private String isnull(String arg) {
        return arg == null ? "" : arg;
    }

    public long getXFSchedStarUrgent() {
        // Example: due_date 0 with urgent set gives 10, due_date 5000 gives 5000 whatever the
        // flags, and neither gives 0.
        long retV = 0;
        if (due_date > 0) {
            retV = due_date;
        } else if (today || urgent) {
            retV = 10;
        }
        return retV;
    }

    private String genXFProjectContext() {
        return isnull(project) + isnull(context);
    }

    private String genXFProjectContextTag() {
        return isnull(project) + isnull(context) + isnull(tag);
    }

    private String genXFProjectTag() {
        return isnull(project) + isnull(tag);
    }

    private String genXFContextTag() {
        return isnull(context) + isnull(tag);
    }

    /**
     * Copies everything but key, creation_date and modification_date, so the target keeps its
     * identity and dates, then regenerates the zf fields.
     */
    public void copyValues(Case c) {
        this.text = c.text;
        this.desc = c.desc;
        this.caseType = c.caseType;
        this.due_date = c.due_date;
        this.reminder = c.reminder;
        this.urgent = c.urgent;
        this.important = c.important;
        this.done = c.done;
        this.today = c.today;
        this.context = c.context;
        this.project = c.project;
        this.dir = c.dir;
        this.tag = c.tag;
        this.genSearchFields();
    }

    private Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();

        // Key and text are always put, even when null.
        result.put(KEY, key);
        result.put(TEXT, text);

        putIfExists(result, DESCRIPTION, desc);
        putIfExists(result, CASE_TYPE, caseType);
        // Longs take the long overload and are always written, so a 0 date is stored as 0.
        putIfExists(result, DUE_DATE, due_date);
        putIfExists(result, CREATION_DATE, creation_date);
        putIfExists(result, MODIFICATION_DATE, modification_date);
        putIfExists(result, REMINDER, reminder);
        // Booleans box to the Object overload, so the four flags are always written.
        putIfExists(result, URGENT, urgent);
        putIfExists(result, IMPORTANT, important);
        putIfExists(result, CONTEXT, context);
        putIfExists(result, PROJECT, project);
        putIfExists(result, TAG, tag);
        putIfExists(result, DIR, dir);
        putIfExists(result, Case.DONE, done);
        putIfExists(result, Case.TODAY, today);

        putIfExists(result, ZF_CONTEXT_TAG, zfContextTag);
        putIfExists(result, ZF_PROJECT_CONTEXT, zfProjectContext);
        putIfExists(result, ZF_PROJECT_CONTEXT_TAG, zfProjectContextTag);
        putIfExists(result, ZF_PROJECT_TAG, zfProjectTag);
        putIfExists(result, ZF_SCHED_STAR_URGENT, zfSchedStarUrgent);

        return result;
    }

    private void putIfExists(HashMap<String, Object> result, String key, String val) {
        // Drops null and empty strings, so an empty context, project or tag is not stored.
        if (val != null && !val.isEmpty()) {
            result.put(key, val);
        }
    }

    private void putIfExists(HashMap<String, Object> result, String key, EnumCaseType val) {
        if (val != null) {
            result.put(key, val);
        }
    }

    private void putIfExists(HashMap<String, Object> result, String key, Object val) {
        if (val != null) {
            result.put(key, val);
        }
    }

    private void putIfExists(HashMap<String, Object> result, String key, long val) {
        result.put(key, val);
    }

    @Override
    public String toString() {
        return "{" + text + ", done:" + done + ", caseType:" + caseType + ", context:" + context + ", project:" + project + ", tag:" + tag + ", dir:" + dir + ", desc:" + desc + ", urgent:" + urgent + ", important:" + important + ", today:" + today + ", zfSchedStarUrgent:" + zfSchedStarUrgent + ",}";
    }

    /**
     * Checks if it's been set to be scheduled
     */
    public boolean isScheduled() {
        // Due dates of 10 or less, including 0, count as not scheduled.
        return this.due_date > 10;
    }

    public String getDir() {
        // Done cases report dir_completed regardless of the stored dir.
        return this.done ? EnumCaseType.COMPLETED.getDir() : this.dir;
    }
}
