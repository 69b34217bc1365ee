/*
 * Base for stored records: each carries a long id that stays NULL (-1) until setId assigns one,
 * and offers empty CSV, HTML, JSON and XML exports that subclasses can override; findId searches a
 * list of such records by id.
 */
package de.torvavio.sportapp.db;

import java.util.List;

public abstract class PersistenceObject {
    public static final long NULL = -1;

    private long _id = NULL;

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        _id = id;
    }

    @Override
    public String toString() {
        return String.valueOf(getId());
    }

    public String toStringAll() {
        return "[id=" + getId() + ']';
    }

    /**
     * Ids below 1, NULL included, return null without scanning; otherwise the first record with a
     * matching id wins.
     */
    public static PersistenceObject findId(List<PersistenceObject> list, long id) {
        if (id < 1) return null;
        for (PersistenceObject obj : list)
            if (obj.getId() == id)
                return obj;
        return null;
    }

    public String csvHeader(char termCharacter) {
        return "";
    }

    public String toCsv(char termCharacter) {
        return "";
    }

    public String toHtml(int formType) {
        return "";
    }

    public String toJson() {
        return "";
    }

    public String toXml() {
        return "";
    }
}
