/*
 * Signs in, opens MetaManagerActivity from the main screen's drawer and builds it from the intent
 * the main activity started. It switches the three tabs to read projects, tags and contexts with
 * their counts, then renames and deletes a context through its rows. Every step is followed by
 * AppHost.settle before the RecyclerView children are read.
 */
package com.ixmetra.gtd;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixmetra.gtd.model.MetaDataItem;
import com.ixmetra.gtd.utils.DbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J20: contexts, projects and tags managed in MetaManagerActivity. */
@RunWith(RobolectricTestRunner.class)
public class ManageTest {

    @Test
    public void listsRenamesAndDeletes() {
        AppHost.fresh();
        MainActivity main = AppHost.signIn();
        // The counts passed here appear as given, e.g. "Garden (2)".
        MetaDataItem.writeToDB(DbManager.getProjectRoot(), MetaDataItem.createInstance("Garden", 2));
        MetaDataItem.writeToDB(DbManager.getTagRoot(), MetaDataItem.createInstance("cheap", 1));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_manage, 0);
        MetaManagerActivity manage = Robolectric.buildActivity(MetaManagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AppHost.settle();

        TabHost tabs = manage.findViewById(R.id.tabhost_meta);
        // Tab 1 holds projects, tab 2 tags and tab 0 contexts, as the lists read after each switch
        // show.
        tabs.setCurrentTab(1);
        AppHost.settle();
        assertEquals("[Garden (2)]", rows(manage, R.id.list_projects).toString());
        tabs.setCurrentTab(2);
        AppHost.settle();
        assertEquals("[cheap (1)]", rows(manage, R.id.list_tags).toString());
        tabs.setCurrentTab(0);
        AppHost.settle();
        assertEquals("[Anywhere (0), Errands (0), Home (0), Meeting (0), Work (0)]",
                rows(manage, R.id.list_contexts).toString());

        // The empty name is rejected: after both renames, row 2, Home, reads House and no empty
        // entry appears.
        rename(manage, 2, "");
        rename(manage, 2, "House");
        assertEquals("[Anywhere (0), Errands (0), House (0), Meeting (0), Work (0)]",
                rows(manage, R.id.list_contexts).toString());

        RecyclerView list = manage.findViewById(R.id.list_contexts);
        // Row 3 is Meeting; its delete button drops it and a snackbar names it.
        list.getChildAt(3).findViewById(R.id.btnDel).performClick();
        AppHost.settle();
        assertEquals("[Anywhere (0), Errands (0), House (0), Work (0)]", rows(manage, R.id.list_contexts).toString());
        assertEquals("Removed Meeting", ((TextView) manage.findViewById(R.id.snackbar_text)).getText().toString());
    }

    private static void rename(MetaManagerActivity manage, int row, String name) {
        ((RecyclerView) manage.findViewById(R.id.list_contexts)).getChildAt(row).performClick();
        // The row's click opens a dialog with an edit field; its text is replaced and the positive
        // button confirms.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    private static List<String> rows(MetaManagerActivity manage, int listId) {
        // Reads only attached children, which here hold all items of the list.
        RecyclerView list = manage.findViewById(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textName)).getText().toString());
        }
        return names;
    }
}
