/*
 * Base list screen that shows persisted objects in a RecyclerView with divider lines, a toolbar
 * with up navigation and a visible add button. It acts as the CRUD listener for detail views,
 * passing new, updated and deleted objects to the current SportAdapter so the list follows the
 * stored data. Export and share menu entries are handled only when Definitions.PRO_VERSION is
 * true; each clears the row highlight and then calls an export hook that is empty here and that
 * subclasses may override. selectView keeps at most one highlighted row.
 */
package de.torvavio.sportapp.view;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.util.ICrudListener;
import de.torvavio.sportapp.util.SportAdapter;

/**
 * The base list activity for the sport application.
 */
public abstract class SportListActivity extends SportActivity implements ICrudListener {

    private static final String TAG = "# SportListA";
    protected RecyclerView _recyclerView;
    private View _selectedView;

    protected abstract void select(long id);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout has to provide item_list, toolbar and add views, so it is set before the
        // lookups that follow.
        setContentView(R.layout.activity_list2);
        _recyclerView = findViewById(R.id.item_list);
        _recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        initToolbar(true);
        initFloatingButton(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.list, menu);
        // Import, export and share are hidden in this base menu and can be shown again by
        // subclasses.
        menu.findItem(R.id.action_import).setVisible(false);
        menu.findItem(R.id.action_export).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Without PRO_VERSION every item falls through to the superclass, which still handles up
        // navigation.
        if (Definitions.PRO_VERSION) {
            if (item.getItemId() == R.id.action_export_csv) {
                selectView(null);
                exportListCsv();
                return true;
            }
            if (item.getItemId() == R.id.action_export_html) {
                selectView(null);
                exportListHtml();
                return true;
            }
            if (item.getItemId() == R.id.action_export_xml) {
                selectView(null);
                exportListXml();
                return true;
            }
            if (item.getItemId() == R.id.action_export_json) {
                selectView(null);
                exportListJson();
                return true;
            }
            if (item.getItemId() == R.id.action_share) {
                selectView(null);
                shareListHtml();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the previous row's highlight before highlighting the new one; passing null just
     * clears it.
     */
    protected void selectView(View view) {

        if (_selectedView != null) {
            _selectedView.setBackgroundResource(android.R.color.transparent);
        }
        _selectedView = view;
        if (view != null) {
            view.setBackgroundResource(R.color.colorSelected);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Crud listener implementation
    //--------------------------------------------------------------------------------------------

    @Override
    public void onNew(PersistenceObject object) {

        // Adding and updating share one path because SportAdapter.save tells them apart by id.
        onUpdate(object);
    }

    @Override
    public void onUpdate(PersistenceObject object) {

        // With no adapter installed the change is dropped; the cast expects subclasses to install
        // a SportAdapter.
        SportAdapter adapter = (SportAdapter) _recyclerView.getAdapter();
        if (adapter != null) {
            adapter.save(object);
        }
    }

    @Override
    public void onDelete(PersistenceObject object) {

        SportAdapter adapter = (SportAdapter) _recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter's delete expects the object's id to be in its list.
            adapter.delete(object);
        }
    }

    /**
     * Empty hooks; the protected export methods can be overridden, while the private share method
     * cannot.
     */
    private void shareListHtml() {}
    protected void exportListCsv() {}
    protected void exportListHtml() {}
    protected void exportListXml() {}
    protected void exportListJson() {}
}
