/*
 * Base tabbed screen around a TabHost: onCreate inflates the tab layout and sets the host up,
 * onResume removes every tab, and onPause records the selected tab in _currentTab. Subclasses add
 * their tabs with addTab after super.onResume and can reselect _currentTab.
 */
package de.torvavio.sportapp.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TabHost;

import de.torvavio.sportapp.R;

/**
 * The base tab activity for the sport application.
 */
public abstract class TabActivity extends SportActivity {

    private static final String TAG = "# TabA";
    protected TabHost _tabHost;
    protected int _currentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        _tabHost = findViewById(R.id.tab_host);
        // A TabHost found by id needs setup() before tabs can be added.
        _tabHost.setup();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // reset tab content for repainting
        _tabHost.clearAllTabs();
    }

    @Override
    protected void onPause() {

        // Recorded before pausing so the same tab index can be chosen again once onResume has
        // rebuilt the tabs.
        _currentTab = _tabHost.getCurrentTab();
        super.onPause();
    }

    protected void addTab(String tag, Drawable drawable, TabHost.TabContentFactory factory) {

        // The tag also serves as the indicator label, and the factory creates the tab's content
        // view.
        TabHost.TabSpec tab = _tabHost.newTabSpec(tag);
        tab.setIndicator(tag, drawable);
        tab.setContent(factory);
        _tabHost.addTab(tab);
    }
}
