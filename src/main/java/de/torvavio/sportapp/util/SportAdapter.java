/*
 * Base RecyclerView adapter that keeps a list of persisted objects and matches entries by id. save
 * inserts or replaces an entry and delete removes one, each followed by the matching notify call,
 * so only the affected row is redrawn.
 */
package de.torvavio.sportapp.util;

import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.db.PersistenceObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The base recycler view adapter for the sport application.
 */
public abstract class SportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final List<PersistenceObject> _objectList;

    protected SportAdapter() {

        this(new ArrayList<>());
    }

    protected SportAdapter(List<PersistenceObject> objectList) {

        _objectList = objectList;
    }

    @Override
    public int getItemCount() {

        return _objectList.size();
    }

    public void save(PersistenceObject object) {

        // An unknown id is appended and its last position notified; a known id is replaced in
        // place.
        int idx = getListIndex(object);
        if (idx == -1) {
            _objectList.add(object);
            notifyItemInserted(_objectList.size() - 1);
        }
        else {
            _objectList.set(idx, object);
            notifyItemChanged(idx);
        }
    }

    public void delete(PersistenceObject object) {

        // The object's id must be in the list, since an index of -1 makes remove throw.
        int idx = getListIndex(object);
        _objectList.remove(idx);
        notifyItemRemoved(idx);
    }

    /**
     * Linear scan for the first entry with the same id; returns -1 when none matches.
     */
    private int getListIndex(PersistenceObject object) {

        int index = 0;
        long id = object.getId();
        for (PersistenceObject o : _objectList) {
            if (o.getId() == id) {
                return index;
            }
            ++index;
        }
        return -1;
    }
}
