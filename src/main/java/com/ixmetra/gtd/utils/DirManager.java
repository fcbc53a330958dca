/*
 * Moves a case between the current user's directories by writing it under the target and deleting
 * it from the source. The user path is built straight from FirebaseAuth, so a signed-in user is
 * required.
 */
package com.ixmetra.gtd.utils;

import com.ixmetra.gtd.model.Case;
import com.ixmetra.gtd.model.EnumCaseType;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class DirManager {
    public static final String USERS = "users";

    private static DatabaseReference getDataBaseUser() {
        return FirebaseDatabase.getInstance().getReference()
                .child(USERS)
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    /**
     * Three outcomes: different directories write to toDir and delete from fromDir. The same
     * non-trash directory only rewrites the case in place, and trash to trash only deletes it.
     */
    public static void moveToDirByType(Case theCase, String fromDir, String toDir) {
        boolean bEqual = fromDir.compareTo(toDir) == 0;
        boolean bFromTrash = fromDir.compareTo(EnumCaseType.TRASH.getDir()) == 0;

        if (!(bEqual && bFromTrash)) {
            theCase.dir = toDir;
            Case.writeToDB(getDataBaseUser().child(toDir), theCase);
        }

        if (!(bEqual && !bFromTrash)) {
            getDataBaseUser().child(fromDir)
                    .child(theCase.key)
                    .removeValue();
        }
    }
}
