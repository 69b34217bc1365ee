package de.torvavio.sportapp.util;

import de.torvavio.sportapp.db.PersistenceObject;

/**
 * The listener interface for the CRUD (create read update delete) actions.
 */
public interface ICrudListener {

    /**
     * Called with the object after it has been created, updated or deleted.
     */
    void onNew(PersistenceObject object);
    void onUpdate(PersistenceObject object);
    void onDelete(PersistenceObject object);
}
