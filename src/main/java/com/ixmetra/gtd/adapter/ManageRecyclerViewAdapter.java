/*
 * Keeps a list of MetaDataItem entries for one kind of metadata (context, project or tag, as
 * picked by the EnumMetaDataType) in step with a Firebase query ordered by value, and shows each
 * entry as a row with its name, its count and a delete button. addEventListener clears the list,
 * then attaches two listeners: a child listener that appends or removes items, and a value
 * listener that sorts the list and redraws it. removeEventListener detaches both through a freshly
 * built query on the same root and ordering. Delete and rename find children by their name field,
 * and the database events they cause come back through the child listener.
 */
package com.ixmetra.gtd.adapter;

import android.content.DialogInterface;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixmetra.gtd.R;
import com.ixmetra.gtd.model.EnumMetaDataType;
import com.ixmetra.gtd.model.MetaDataItem;
import com.ixmetra.gtd.utils.DbManager;
import com.ixmetra.gtd.utils.Notifier;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ManageRecyclerViewAdapter extends RecyclerView.Adapter<ManageRecyclerViewAdapter.ViewHolder>{

    /**
     * Filled by onChildAdded in arrival order and sorted only when evl fires, so between those
     * callbacks it may be out of order.
     */
    private final List<MetaDataItem> data = new ArrayList<>();
    private final EnumMetaDataType metaDataType;
    /**
     * The context of this view supplies the dialog title strings, and Notifier uses the view to
     * report removals.
     */
    private final View mView;
    private final ChildEventListener childEventListener;
    /**
     * Attached after the child listener on the same query; it only reorders data by MetaDataItem's
     * natural order and redraws.
     */
    private final ValueEventListener evl = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Collections.sort(data);
            notifyDataSetChanged();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    public ManageRecyclerViewAdapter(EnumMetaDataType metaDataType, View v){
        this.metaDataType = metaDataType;
        mView = v;
        // Keeps data as a mirror of the query's children: an addition appends, a removal looks up
        // a matching item, and a change triggers a full reload; moves and cancellations are
        // ignored.
        childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Appends without sorting; evl restores the order when the value event for the
                // same update arrives.
                MetaDataItem m = MetaDataItem.createInstance(dataSnapshot);
                data.add(m);
                notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // A renamed or recounted entry: the list is read again.
                removeEventListener();
                // Detaching first keeps the listeners from being attached twice; addEventListener
                // then clears data, and the re-added child listener delivers every current child
                // again through onChildAdded.
                addEventListener();
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Matches by compareTo returning 0 rather than by reference, and takes the first
                // such entry. If nothing matches, rmIdx stays -1, nothing is removed and no
                // message is shown, yet the list is still redrawn.
                MetaDataItem m = MetaDataItem.createInstance(dataSnapshot);
                int rmIdx = -1;
                for(int i=0; i<data.size(); i++) {
                    if(m.compareTo(data.get(i))==0) {
                        rmIdx = i;
                        break;
                    }
                }
                if(rmIdx >= 0) {
                    data.remove(rmIdx);
                    Notifier.notifyUser(mView, "Removed " + m.name);
                }
                notifyDataSetChanged();
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
    }

    /**
     * Builds a new Query on every call. CONTEXT and PROJECT select their own roots; every other
     * value, TAG included, falls to the tag root, and a null metaDataType throws
     * NullPointerException at the switch.
     */
    private Query getQuery() {
        Query query;
        switch (metaDataType) {
            case CONTEXT:
                query = DbManager.getContextRoot().orderByValue();
            break;
            case PROJECT:
                query = DbManager.getProjectRoot().orderByValue();
            break;
            default:
                query = DbManager.getTagRoot().orderByValue();
        }
        return query;
    }

    public void addEventListener() {
        // Clearing is needed because a newly attached child listener reports each existing child
        // as added; without it, every reattach would duplicate all entries.
        data.clear();
        getQuery().addChildEventListener(childEventListener);
        getQuery().addValueEventListener(evl);
    }

    public void removeEventListener() {
        // Removes through newly built queries rather than the instances used when attaching, so
        // detaching relies on those queries naming the same root and ordering.
        getQuery().removeEventListener(childEventListener);
        getQuery().removeEventListener(evl);
    }

    // Inflates the cell layout from xml when needed
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meta_item, parent, false);
        return new ViewHolder(view);
    }

    // Binds each cell
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // The item is stored on the holder, and the listeners below read holder.dataItem when
        // clicked, so a recycled holder acts on the item it currently shows.
        holder.dataItem = data.get(position);
        // An item named "Home" with count 3 is shown as "Home (3)"; Locale.US fixes how the count
        // is formatted.
        holder.name.setText(String.format(Locale.US, "%s (%d)", holder.dataItem.name, holder.dataItem.count));
        holder.delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getRef drops the orderByValue ordering so the lookup can order by the name child
                // instead. Every child whose name equals this item's name is removed, so entries
                // with the same name go together; each removal then reaches onChildRemoved, which
                // drops the row and tells the user.
                getQuery().getRef().orderByChild("name").equalTo(holder.dataItem.name)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if(dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                                    for(DataSnapshot ds : dataSnapshot.getChildren()) {
                                        DatabaseReference ref = ds.getRef();
                                        ref.removeValue();
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String s;
                // Same three-way choice as getQuery: anything other than CONTEXT or PROJECT gets
                // the tag title.
                if(metaDataType == EnumMetaDataType.CONTEXT)
                    s = mView.getContext().getString(R.string.mm_edit_context);
                else if(metaDataType == EnumMetaDataType.PROJECT)
                    s = mView.getContext().getString(R.string.mm_edit_project);
                else
                    s = mView.getContext().getString(R.string.mm_edit_tag);

                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                View dialogView = View.inflate(view.getContext(), R.layout.dialog_edit_meta, null);
                final EditText editText = dialogView.findViewById(R.id.editText);
                editText.setText(holder.dataItem.name);

                builder.setView(dialogView)
                        .setTitle(s)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String strText = editText.getText().toString();
                                // An empty entry closes the dialog without any change.
                                if(!strText.isEmpty()) {
                                    // Writes the new name into every child whose name matches the
                                    // old one; each write fires onChildChanged, which reloads the
                                    // whole list.
                                    getQuery().getRef().orderByChild("name").equalTo(holder.dataItem.name)
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if(dataSnapshot.exists() && dataSnapshot.hasChildren()) {
                                                for(DataSnapshot ds : dataSnapshot.getChildren()) {
                                                    ds.getRef().child("name").getRef().setValue(strText);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                        }
                                    });
                                    // Called as soon as the lookup is started, without waiting for
                                    // its callback, and given the old and new names.
                                    updateMetaInItems(holder.dataItem.name, strText);
                                }
                            }
                        })
                        .setNegativeButton(view.getContext().getString(R.string.cancel), null)
                        .show();
            }
        });
    }

    private void updateMetaInItems(String key, String newKey) {
        switch (metaDataType) {
            default:
                return;
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    // Stores and recycles views as they are scrolled off screen
    @Keep
    public class ViewHolder extends RecyclerView.ViewHolder{
        /**
         * Reassigned on every bind because a holder is reused for other positions.
         */
        public MetaDataItem dataItem;
        public final ImageButton delButton;
        public final TextView name;

        public ViewHolder(View itemView) {
            super(itemView);
            delButton =  itemView.findViewById(R.id.btnDel);
            name = itemView.findViewById(R.id.textName);
        }
    }
}
