/*
 * Gives central access to the signed-in user's data in Firebase Realtime Database, all kept under
 * users/<uid>. Static state holds the root reference, uid, sign-in flag and active FilterData.
 * init sets it up when the class is first used, and reload replaces it; until a user is present,
 * dbRef and uid stay unset and the path getters cannot build paths. Directory getters return
 * either the raw reference or the reference passed through the current filter. The remaining
 * methods maintain metadata items (context, project, tag): they convert flat entries into items,
 * recount how many cases use each name, and shift counts by a delta.
 */
package com.ixmetra.gtd.utils;

import android.util.Log;

import com.ixmetra.gtd.model.Case;
import com.ixmetra.gtd.model.EnumCaseType;
import com.ixmetra.gtd.model.FilterData;
import com.ixmetra.gtd.model.MetaDataItem;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbManager {
    private static final String TAG = "DbManager";

    private static DatabaseReference
            dbRef;
    private static String uid;
    private static boolean bIsSignedIn = false;

    private static FilterData filterData;
    private static FirebaseUser mFirebaseUser;

    static {
        // Runs on first use of the class; with no user signed in at that moment, init() leaves the
        // class not signed in.
        filterData = FilterData.createInstance();
        init();
    }

    /**
     * Does work only while not signed in. It reads the current Firebase user and, with no user,
     * returns with everything left unset. Otherwise it stores the uid, creates the root reference
     * once and marks the class signed in.
     */
    private static void init() {
        if (!bIsSignedIn) {
            mFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();

            if (mFirebaseUser == null) {
                return;
            }

            uid = mFirebaseUser.getUid();

            if (dbRef == null)
                dbRef = FirebaseDatabase.getInstance().getReference();

            bIsSignedIn = true;
        }
    }

    /**
     * Unlike init, this runs whatever the sign-in flag is. It replaces the user, uid, root
     * reference and filter; with no user, uid becomes null and the flag is left as it was.
     */
    public static void reload() {
        mFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        uid = mFirebaseUser != null ? mFirebaseUser.getUid() : null;
        dbRef = FirebaseDatabase.getInstance().getReference();
        filterData = FilterData.createInstance();
    }

    public static FilterData getFilter() {
        return filterData;
    }

    public static void setFilterData(FilterData filterData) {
        DbManager.filterData = filterData;
    }

    public static DatabaseReference getUserRoot() {
        return dbRef.child("users").child(uid);
    }

    public static DatabaseReference getContextRoot() {
        return dbRef.child("users").child(uid).child("context");
    }

    public static DatabaseReference getProjectRoot() {
        return dbRef.child("users").child(uid).child("project");
    }

    public static DatabaseReference getTagRoot() {
        return dbRef.child("users").child(uid).child("tag");
    }

    /**
     * With bFilter true the reference goes through the shared FilterData; AlarmsLoader and
     * checkUpdate pass false so they see every action. getDirRef, getDirCompleted and getDir
     * always filter, and getDirIncubate() filters by default. getDirTrash, getDirInbox and
     * getDirWithoutFilter never filter.
     */
    public static Query getDirAction(boolean bFilter) {
        DatabaseReference reference = dbRef.child("users")
                .child(uid)
                .child(EnumCaseType.ACTION.getDir());

        return bFilter ? filterData.filter(reference) : reference;
    }

    public static Query getDirIncubate() {
        return getDirIncubate(true);
    }

    public static Query getDirIncubate(boolean bFilter) {
        DatabaseReference reference = dbRef.child("users")
                .child(uid)
                .child(EnumCaseType.INCUBATE.getDir());

        return bFilter ? filterData.filter(reference) : reference;
    }

    public static Query getDirRef() {
        return filterData
                .filter(dbRef.child("users")
                        .child(uid)
                        .child(EnumCaseType.REF.getDir()));
    }

    public static Query getDirTrash() {
        return dbRef.child("users")
                .child(uid)
                .child(EnumCaseType.TRASH.getDir());
    }

    public static Query getDirWaiting(boolean bFilter) {
        DatabaseReference reference = dbRef.child("users")
                .child(uid)
                .child(EnumCaseType.WAITING.getDir());

        return bFilter ? filterData.filter(reference) : reference;
    }

    public static Query getDirCompleted() {
        return filterData
                .filter(dbRef.child("users")
                        .child(uid)
                        .child(EnumCaseType.COMPLETED.getDir()));
    }

    public static Query getDirInbox() {
        return dbRef.child("users")
                .child(uid)
                .child(EnumCaseType.UNKNOWN.getDir());
    }

    public static Query getDirWithoutFilter(String dir) {
        return dbRef.child("users")
                .child(uid)
                .child(dir);
    }

    public static Query getDir(String dir) {
        return filterData
                .filter(dbRef.child("users")
                        .child(uid)
                        .child(dir));
    }

    public static void setIsSignedIn() {
        bIsSignedIn = true;
        DbManager.init();
    }

    public static boolean isSignedIn() {
        Log.d(TAG, "DBG- isSignedIn");
        return bIsSignedIn;
    }

    /**
     * Reads each of the three metadata roots once and passes each snapshot to convertMetaFB.
     */
    public static void convertMeta() {
        MyListener mlc = new MyListener(DbManager.getContextRoot());
        DbManager.getContextRoot().addListenerForSingleValueEvent(mlc);

        MyListener mlp = new MyListener(DbManager.getProjectRoot());
        DbManager.getProjectRoot().addListenerForSingleValueEvent(mlp);

        MyListener mlt = new MyListener(DbManager.getTagRoot());
        DbManager.getTagRoot().addListenerForSingleValueEvent(mlt);
    }


    /**
     * One-shot listener that converts its root's snapshot and then detaches itself from that root.
     */
    static class MyListener implements ValueEventListener {

        final DatabaseReference dbr;

        public MyListener(DatabaseReference d) {
            this.dbr = d;
        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            DbManager.convertMetaFB(dataSnapshot);
            dbr.removeEventListener(this);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    }

    /**
     * Children with at most one child of their own count as flat entries. Each one's key becomes
     * the name of a new count-0 item written under the same root, and the flat child is then
     * removed. Entries with two or more children are left as they are; for example, a leaf child
     * keyed Home turns into an item named Home.
     */
    private static void convertMetaFB(DataSnapshot dataSnapshot) {
        if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
            List<MetaDataItem> tmpData = new ArrayList<>();
            MetaDataItem m;
            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                if (ds.getChildrenCount() <= 1) {
                    m = MetaDataItem.createInstance(ds.getKey(), 0);
                    tmpData.add(m);
                }
            }

            if (tmpData.size() > 0) {
                for (MetaDataItem mm : tmpData) {
                    MetaDataItem.writeToDB(dataSnapshot.getRef(), mm);
                }
            }

            // Removal goes through the snapshot taken before the writes, so only the children that
            // were flat at read time are deleted.
            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                if (ds.getChildrenCount() <= 1)
                    ds.getRef().removeValue();
            }
        }
    }

    /**
     * Only a move from a version below 21 to 21 or above triggers this: 20 to 21 runs it, 21 to 22
     * does not. It reads every action and writes each one back with Case.writeToDB, so stored
     * actions take on whatever form writeToDB produces. The rewrite finishes asynchronously, after
     * newVersionCode has already been returned.
     */
    public static int checkUpdate(int prevVersionCode, int newVersionCode) {
        if ((prevVersionCode < 21) && (newVersionCode >= 21)) {
            final List<Case> toSave = new ArrayList<>();
            DbManager.getDirAction(false)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                    toSave.add(Case.createInstance(ds));
                                }

                                DatabaseReference dbRef = DbManager
                                        .getDirAction(false)
                                        .getRef();

                                for (Case c : toSave) {
                                    Case.writeToDB(dbRef, c);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        }
        return newVersionCode;
    }

    /**
     * Carries one name-to-count map to storeMetaCounters for the root it is attached to.
     */
    static class StoreMetaListener implements ValueEventListener {

        final Map<String, Integer> map;

        public StoreMetaListener(Map<String, Integer> m) {
            this.map = m;
        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            DbManager.storeMetaCounters(dataSnapshot, this.map);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    }

    /**
     * Counts how many cases use each context, project and tag across five directories: action,
     * completed, incubate, ref and waiting. Inbox and trash are not included. Tags are split on
     * commas and trimmed, and blank names are skipped.
     */
    public static void recalcMetaCounters() {
        Map<String, Integer> mapCtx = new HashMap<>();
        Map<String, Integer> mapPrj = new HashMap<>();
        Map<String, Integer> mapTag = new HashMap<>();

        final Query[] queries = {
                DbManager.getDirWithoutFilter(EnumCaseType.ACTION.getDir()),
                DbManager.getDirWithoutFilter(EnumCaseType.COMPLETED.getDir()),
                DbManager.getDirWithoutFilter(EnumCaseType.INCUBATE.getDir()),
                DbManager.getDirWithoutFilter(EnumCaseType.REF.getDir()),
                DbManager.getDirWithoutFilter(EnumCaseType.WAITING.getDir())
        };

        // One listener and the same three maps serve all five queries. Each directory that has
        // cases adds its counts and then schedules writes of the maps as they stand, so early
        // writes can hold partial totals. An empty directory schedules nothing, so if all five are
        // empty, the stored counts are left unchanged.
        ValueEventListener vel = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        Case c = Case.createInstance(ds);
                        DbManager.increaseMCounter(mapCtx, c.context, 1);
                        DbManager.increaseMCounter(mapPrj, c.project, 1);
                        String[] ss;

                        if (c.tag != null)
                            ss = c.tag.split(",");
                        else
                            ss = new String[]{""};

                        for (String t : ss)
                            DbManager.increaseMCounter(mapTag, t.trim(), 1);
                    }

                    DbManager.getContextRoot()
                            .orderByKey()
                            .addListenerForSingleValueEvent(new StoreMetaListener(mapCtx));

                    DbManager.getProjectRoot()
                            .orderByKey()
                            .addListenerForSingleValueEvent(new StoreMetaListener(mapPrj));

                    DbManager.getTagRoot()
                            .orderByKey()
                            .addListenerForSingleValueEvent(new StoreMetaListener(mapTag));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        for (Query q : queries) {
            q.orderByKey().addListenerForSingleValueEvent(vel);
        }
    }

    /**
     * Sets every existing item's count to the tally for its name, or 0 when the name was not
     * counted; names that were counted but have no item get no new item. For example, a map of
     * {Work=3} with items Work and Home gives Work 3 and Home 0.
     */
    private static void storeMetaCounters(DataSnapshot dataSnapshot, Map<String, Integer> m) {
        if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                MetaDataItem mdi = MetaDataItem.createInstance(ds);
                mdi.count = m.containsKey(mdi.name) ? m.get(mdi.name) : 0;
                ds.child("count").getRef().setValue(mdi.count);
            }
        }
    }

    /**
     * Skips null or blank keys and stores the key untrimmed, so " Work" and "Work" are counted
     * separately. Adding Work with 1 twice gives Work=2.
     */
    private static void increaseMCounter(Map<String, Integer> m, String k, int d) {
        if ((k == null) || (k.trim().length() == 0))
            return;

        if (!m.containsKey(k))
            m.put(k, d);
        else {
            int cnt = m.get(k) + d;
            m.put(k, cnt);
        }
    }

    /**
     * Shifts by delta the count of the item whose name equals the context, the project, and each
     * trimmed tag; blank arguments are skipped. Tags "a, b" cause two lookups, for "a" and "b",
     * while context and project are matched untrimmed.
     */
    public static void updateMetaCounters(String context, String project, String tag, int delta) {
        if ((context != null) && (context.trim().length() > 0)) {
            CntListener mlc = new CntListener(delta);
            DbManager.getContextRoot()
                    .orderByChild("name")
                    .equalTo(context)
                    .addListenerForSingleValueEvent(mlc);
        }

        if ((project != null) && (project.trim().length() > 0)) {
            CntListener mlp = new CntListener(delta);
            DbManager.getProjectRoot()
                    .orderByChild("name")
                    .equalTo(project)
                    .addListenerForSingleValueEvent(mlp);
        }

        if ((tag != null) && (tag.trim().length() > 0)) {
            String[] tags = tag.split(",");

            for (String t : tags) {
                DbManager.getTagRoot()
                        .orderByChild("name")
                        .equalTo(t.trim())
                        .addListenerForSingleValueEvent(new CntListener(delta));
            }
        }
    }

    static class CntListener implements ValueEventListener {

        final int delta;

        public CntListener(int dt) {
            this.delta = dt;
        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    DataSnapshot ds = snapshot.child("count");
                    // An existing count gets the delta added, with no lower bound: 2 with -1 gives
                    // 1, and 0 with -1 gives -1. A missing count is set to 0, not to delta.
                    int i = ds.exists() ? ds.getValue(Integer.class) + this.delta : 0;
                    ds.getRef().setValue(i);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    }
}
