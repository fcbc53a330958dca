package com.ixmetra.gtd.utils;

import com.ixmetra.gtd.model.MetaDataItem;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class DataLoader {
    /**
     * Seeds the default contexts. Each name is checked on its own, asynchronously, so existing
     * names are not added twice.
     */
    public static void loadInitialData() {
        Query qCtx = DbManager.getContextRoot();

        addCtxIfNotExists("Home", qCtx);
        addCtxIfNotExists("Work", qCtx);
        addCtxIfNotExists("Anywhere", qCtx);
        addCtxIfNotExists("Errands", qCtx);
        addCtxIfNotExists("Meeting", qCtx);
    }

    public static void addCtxIfNotExists(String newItem, Query q) {
        final String metaTxt = newItem;
        q.orderByChild("name").equalTo(newItem).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // No child has this name, so a new item with count 0 is written at the queried
                // location, the context root here.
                if (!dataSnapshot.exists()) {
                    MetaDataItem.writeToDB(dataSnapshot.getRef(), MetaDataItem.createInstance(metaTxt, 0));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
