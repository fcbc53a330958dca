/*
 * Builds a tabbed manager with one RecyclerView for each EnumMetaDataType, each fed by its own
 * ManageRecyclerViewAdapter. The adapters' database listeners are attached only between onResume
 * and onPause. LIST_IDS and LABEL_IDS are indexed in the enum's declaration order, so they need
 * one entry per enum value, in that same order.
 */
package com.ixmetra.gtd;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TabHost;

import com.ixmetra.gtd.adapter.ManageRecyclerViewAdapter;
import com.ixmetra.gtd.model.EnumMetaDataType;

/**
 * Manages the contexts, projects and tags: one tab and one list for each EnumMetaDataType. The
 * lists follow the database while the screen is shown.
 */
public class MetaManagerActivity extends AppCompatActivity {

    private static final int[] LIST_IDS = {R.id.list_contexts, R.id.list_projects, R.id.list_tags};
    private static final int[] LABEL_IDS = {R.string.context_label, R.string.project_label, R.string.tag_label};

    /**
     * Indexed like LIST_IDS. onResume and onPause walk every slot, so onCreate must fill each one
     * before either runs.
     */
    private final ManageRecyclerViewAdapter[] mAdapters = new ManageRecyclerViewAdapter[LIST_IDS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meta_manager);

        TabHost tabs = findViewById(R.id.tabhost_meta);
        // setup() is required before tabs are added to a TabHost that is found by id instead of
        // coming from a TabActivity.
        tabs.setup();

        EnumMetaDataType[] types = EnumMetaDataType.values();
        for (int i = 0; i < types.length; i++) {
            TabHost.TabSpec tab = tabs.newTabSpec(types[i].toString());
            tab.setContent(LIST_IDS[i]);
            tab.setIndicator(getString(LABEL_IDS[i]));
            tabs.addTab(tab);

            RecyclerView list = findViewById(LIST_IDS[i]);
            list.setLayoutManager(new LinearLayoutManager(this));
            mAdapters[i] = new ManageRecyclerViewAdapter(types[i], list);
            list.setAdapter(mAdapters[i]);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (ManageRecyclerViewAdapter adapter : mAdapters) {
            adapter.addEventListener();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (ManageRecyclerViewAdapter adapter : mAdapters) {
            adapter.removeEventListener();
        }
    }
}
