/*
 * Holds a sport's fixed settings: name, maximum players per team, allowed games per match and
 * points per game with their defaults, and whether a draw is possible. The package-private
 * constructor sets them once. The class also computes knockout seeding slots and
 * double-elimination crossing indices from sizes alone, and maps phrase ids through a lookup that
 * falls back to the id itself.
 */
package de.torvavio.sportapp.sport;

import android.util.SparseIntArray;

import java.util.List;

public abstract class Sport {
    private static final String TAG = "# Sport";

    private final String _name;
    private final int _maxNofPlayersPerTeam;
    private final List<Integer> _nofGamesPerMatch;
    private final int _defaultNofGamesPerMatch;
    private final List<Integer> _nofPointsPerGame;
    private final int _defaultNofPointsPerGame;
    private final boolean _isRemisPossible;
    private final SparseIntArray _phraseArray = new SparseIntArray();


    // constructors

    Sport(
            String name, int maxNofPlayersPerTeam,
            List<Integer> nofGamesPerMatch, int defaultNofGamesPerMatch,
            List<Integer> nofPointsPerGame, int defaultNofPointsPerGame,
            boolean isRemisPossible) {
        _name = name;
        _maxNofPlayersPerTeam = maxNofPlayersPerTeam;
        _nofGamesPerMatch = nofGamesPerMatch;
        _defaultNofGamesPerMatch = defaultNofGamesPerMatch;
        _nofPointsPerGame = nofPointsPerGame;
        _defaultNofPointsPerGame = defaultNofPointsPerGame;
        _isRemisPossible = isRemisPossible;
    }

    // getter + setter

    public String getName() {
        return _name;
    }

    public List<Integer> getNofGamesPerMatch() {
        return _nofGamesPerMatch;
    }

    public boolean isRemisPossible() {
        return _isRemisPossible;
    }

    /**
     * Returns the 1-based bracket slot for a seed. Seeds 1 to 4 are fixed, and seed 3 uses
     * (size/4)*3 by integer division. A higher seed takes the smallest power of two d, starting at
     * 8, that is not below it. It looks up the slot of its mirror seed d - position + 1 and moves
     * size/d slots toward the middle. For size 8, seeds 1 to 8 land on 1, 8, 6, 3, 4, 5, 7, 2.
     */
    public int getKoSeedPosition(int size, int position) {
        if (position == 1) {
            return 1;
        }
        if (position == 2) {
            return size;
        }
        if (position == 3) {
            return size / 4 * 3;
        }
        if (position == 4) {
            return size / 4 + 1;
        }

        int d = 8;
        while (d < position) {
            d *= 2;
        }
        final int pos = getKoSeedPosition(size, d - position + 1);
        if (pos > size / 2) {
            return pos - size / d;
        } else {
            return pos + size / d;
        }
    }

    /**
     * Bracket 0 keeps the index and bracket 1 mirrors it (size 8: 0 becomes 7). Any other bracket
     * above size 2 swaps pairs within each block of four: 0↔2, 1↔3, 4↔6.
     */
    public int dkoCross(int bracket, int size, int index) {
        if (bracket == 0) {
            return index;
        }
        if (bracket == 1) {
            return size - 1 - index;
        }
        if (size <= 2) {
            return index;
        }
        return (index % 4) < 2 ? index + 2 : index - 2;
    }

    public int getPhraseId(int id) {
        // SparseIntArray yields 0 for a missing key, so 0 means no mapping and the id comes back
        // unchanged.
        final int phraseId = _phraseArray.get(id);
        return phraseId != 0 ? phraseId : id;
    }

    // others

    public String toString() {
        return _name;
    }

    public String toStringAll() {
        return "Sport: name=" + _name + " #PlayersPerTeam=" + _maxNofPlayersPerTeam
                + " #GamesPerMatch=" + _nofGamesPerMatch + " defaultGPM=" + _defaultNofGamesPerMatch
                + " #PointsPerGame=" + _nofPointsPerGame + " defaultPPG=" + _defaultNofPointsPerGame
                + " remisPossible=" + _isRemisPossible + "\n";
    }
}
