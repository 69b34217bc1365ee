/*
 * Caches Sport instances by id in one static SparseArray. An id not yet cached gets a new
 * OtherSport, which is stored so that later calls with that id return the same object.
 */
package de.torvavio.sportapp.sport;

import android.util.SparseArray;

public class SportManager {
    private static final String TAG = "# SportManager";

    public static final int DEFAULT_SPORT = 0;    // set some default sport
    private static final int OTHER_ID = 0;

    private static final SparseArray<Sport> _sportArray = new SparseArray<>();


    public static Sport getSport(int sportId) {
        final Sport sport = _sportArray.get(sportId);
        if (sport != null) {
            return sport;
        } else {
            final Sport newSport = new OtherSport();
            _sportArray.put(sportId, newSport);
            return newSport;
        }
    }

}
