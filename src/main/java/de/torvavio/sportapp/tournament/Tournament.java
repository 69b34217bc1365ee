/*
 * Holds one tournament's settings and status, and drives its life cycle by handing each step to
 * the plan class that matches the mode. A Cursor row or the setters fill the fields, TournamentDAO
 * writes them back, and toXml and toJson export them. start checks the seeds and lets the plan
 * draw the first matches. It then stores those matches and settles byes and walkovers at once
 * through checkFinished. finishMatch marks a match done and passes it to the plan, which for
 * elimination modes also receives the winner and loser ids. Status moves from BOARDING to RUNNING
 * in start and to FINISHED in finish.
 */
package de.torvavio.sportapp.tournament;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.plan.CKo;
import de.torvavio.sportapp.plan.DKo;
import de.torvavio.sportapp.plan.Ko;
import de.torvavio.sportapp.plan.Melee;
import de.torvavio.sportapp.plan.RR;
import de.torvavio.sportapp.plan.SKo;
import de.torvavio.sportapp.plan.Swiss;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Tournament extends PersistenceObject {
    @SuppressWarnings("unused")
    private static final String TAG = "# Tournament";
    /**
     * Mode codes stored in _mode and the mode column. start, finishMatch, deleteEntry and
     * getModeIconId switch on them. For a value outside 0 to 5, start draws no matches and returns
     * false.
     */
    static final int SINGLE_ELIMINATION = 0;
    public static final int DOUBLE_ELIMINATION = 1;
    private static final int COMPLETE_ELIMINATION = 2;
    public static final int ROUND_ROBIN = 3;
    public static final int SWISS = 4;
    public static final int MELEE = 5;
    public static final int ANY = 30;

    /**
     * Ranking mode codes kept in _rankingMode; setRankingMode stores any int without checking it
     * against these.
     */
    public static final int RANKING_STANDARD = 0;
    public static final int RANKING_BUCHHOLZ = 1;
    @SuppressWarnings("unused")
    public static final int RANKING_SCHOCH = 2;

    /**
     * Status codes: start sets RUNNING, finish sets FINISHED, and getStatusIconId maps each of the
     * three to its own icon.
     */
    public static final int RUNNING = 0;
    public static final int BOARDING = 1;
    public static final int FINISHED = 2;

    /**
     * Bounds for _byeMode: setByeMode clamps any value into the range BYE_MODE to
     * DISTRIBUTION_MODE.
     */
    private static final int BYE_MODE = 0;
    public static final int DISTRIBUTION_MODE = 1;

    private String _name = "";
    private String _remark = "";

    /**
     * <ul>
     * <li>0: singleElimination
     * <li>1: doubleElimination
     * <li>2: completeElimination
     * <li>3: roundRobin
     * <li>4: schweizer System
     * <li>5: melee
     * </ul>
     */
    private int _mode = 0;
    private int _nofPlayersPerTeam = 1;
    private int _nofGamesPerMatch = 1;
    private int _nofPointsPerGame = 30;
    private float _feePerEntry;

    /**
     * New tournaments begin in BOARDING, the one status in which start accepts every mode.
     */
    private int _status = BOARDING;
    private int _size = 1;
    /**
     * The default equals the lower bound that setWinnerPoints enforces.
     */
    private int _winnerPoints = 2;

    /**
     * currently available:
     * <ul>
     * <li><code>RANKING_STANDARD</code>
     * <li><code>RANKING_BUCHHOLZ</code>
     * <li><code>RANKING_SCHOCH</code>
     * </ul>
     */
    private int _rankingMode = RANKING_STANDARD;
    /**
     * The default is the lower bound of the 2 to 4 range that setTeamSize enforces.
     */
    private int _teamSize = 2;
    private int _byeMode = BYE_MODE;

    public Tournament() {
    }

    /**
     * Reads the row the cursor currently points at, so the caller must first move it onto a row,
     * as TournamentDAO does with moveToFirst and moveToNext. Each column is looked up by name and
     * skipped when absent, which leaves that field at its default. Values pass through the
     * setters, so clamping also applies on load: a stored team_size of 6 becomes 4. A null cursor,
     * or one with no rows or no columns, leaves every default in place.
     */
    public Tournament(Cursor cursor) {
        if (cursor != null) {
            if (cursor.getCount() >= 1 && cursor.getColumnCount() >= 1) {
                int columnIndex = cursor.getColumnIndex("id");
                if (columnIndex != -1) {
                    setId(cursor.getLong(columnIndex));
                }
                columnIndex = cursor.getColumnIndex("name");
                if (columnIndex != -1) {
                    setName(cursor.getString(columnIndex));
                }
                columnIndex = cursor.getColumnIndex("remark");
                if (columnIndex != -1) {
                    setRemark(cursor.getString(columnIndex));
                }
                columnIndex = cursor.getColumnIndex("mode");
                if (columnIndex != -1) {
                    setMode(cursor.getInt(columnIndex));
                }
                columnIndex = cursor.getColumnIndex("players_per_team");
                if (columnIndex != -1) {
                    setNofPlayersPerTeam(cursor.getInt(columnIndex));
                }
                columnIndex = cursor.getColumnIndex("games_per_match");
                if (columnIndex != -1) {
                    setNofGamesPerMatch(cursor.getInt(columnIndex));
                }
                columnIndex = cursor.getColumnIndex("points_per_game");
                if (columnIndex != -1) {
                    setNofPointsPerGame(cursor.getInt(columnIndex));
                }
                columnIndex = cursor.getColumnIndex("fee_per_entry");
                if (columnIndex != -1) {
                    setFeePerEntry(cursor.getFloat(columnIndex));
                }
                columnIndex = cursor.getColumnIndex("status");
                if (columnIndex != -1) {
                    setStatus(cursor.getInt(columnIndex));
                }
                columnIndex = cursor.getColumnIndex("size");
                if (columnIndex != -1) {
                    setSize(cursor.getInt(columnIndex));
                }
                columnIndex = cursor.getColumnIndex("winner_points");
                if (columnIndex != -1) {
                    setWinnerPoints(cursor.getInt(columnIndex));
                }
                columnIndex = cursor.getColumnIndex("ranking_mode");
                if (columnIndex != -1) {
                    setRankingMode(cursor.getInt(columnIndex));
                }
                columnIndex = cursor.getColumnIndex("team_size");
                if (columnIndex != -1) {
                    setTeamSize(cursor.getInt(columnIndex));
                }
                columnIndex = cursor.getColumnIndex("bye_mode");
                if (columnIndex != -1) {
                    setByeMode(cursor.getInt(columnIndex));
                }
            }
        }
    }

    public Tournament(String name) {
        setName(name);
    }

    public String getName() {
        return _name;
    }

    /**
     * Names longer than Definitions.MAX_NAME_LENGTH are cut to that many characters; shorter ones
     * are kept as given. A null name throws NullPointerException from length().
     */
    public void setName(final String name) {
        this._name = name.length() > Definitions.MAX_NAME_LENGTH ? name.substring(0, Definitions.MAX_NAME_LENGTH) : name;
    }

    public String getRemark() {
        return _remark;
    }

    public void setRemark(final String remark) {
        this._remark = remark;
    }

    public int getMode() {
        return _mode;
    }

    public void setMode(final int mode) {
        this._mode = mode;
    }

    /**
     * Icon for this tournament's own mode, taken from the static getModeIconId.
     */
    int getModeIconId() {
        return getModeIconId(_mode);
    }

    public int getNofPlayersPerTeam() {
        return _nofPlayersPerTeam;
    }

    void setNofPlayersPerTeam(final int nofPlayersPerTeam) {
        this._nofPlayersPerTeam = nofPlayersPerTeam;
    }

    public int getNofGamesPerMatch() {
        return _nofGamesPerMatch;
    }

    void setNofGamesPerMatch(final int nofGamesPerMatch) {
        this._nofGamesPerMatch = nofGamesPerMatch;
    }

    public int getNofPointsPerGame() {
        return _nofPointsPerGame;
    }

    void setNofPointsPerGame(final int nofPointsPerGame) {
        this._nofPointsPerGame = nofPointsPerGame;
    }

    public float getFeePerEntry() {
        return _feePerEntry;
    }

    void setFeePerEntry(final float feePerEntry) {
        this._feePerEntry = feePerEntry;
    }

    public int getWinnerPoints() {
        return _winnerPoints;
    }

    /**
     * Clamps into 2 to 3: a value of 5 is stored as 3 and a value of 0 as 2.
     */
    void setWinnerPoints(final int winnerPoints) {
        // inside constrains!
        this._winnerPoints = Math.max(2, Math.min(3, winnerPoints));
    }

    public int getRankingMode() {
        return _rankingMode;
    }

    void setRankingMode(final int rankingMode) {
        this._rankingMode = rankingMode;
    }

    public int getTeamSize() {
        return _teamSize;
    }

    /**
     * Clamps into 2 to 4, so 1 becomes 2 and 7 becomes 4.
     */
    void setTeamSize(final int teamSize) {
        // inside constrains!
        this._teamSize = Math.max(2, Math.min(4, teamSize));
    }

    public int getByeMode() {
        return _byeMode;
    }

    /**
     * Clamps into BYE_MODE to DISTRIBUTION_MODE, so -3 becomes BYE_MODE and 9 becomes
     * DISTRIBUTION_MODE.
     */
    void setByeMode(final int byeMode) {
        // inside constrains!
        this._byeMode = Math.max(BYE_MODE, Math.min(DISTRIBUTION_MODE, byeMode));
    }

    public int getStatus() {
        return _status;
    }

    /**
     * Private, so the status changes only through the Cursor constructor, start and finish.
     */
    private void setStatus(int status) {
        _status = status;
    }

    /**
     * Any status other than the three known codes gets the help icon.
     */
    int getStatusIconId() {
        switch (getStatus()) {
            case RUNNING:
                return R.drawable.ic_directions_run_black_24dp;

            case BOARDING:
                return R.drawable.ic_edit_black_24;

            case FINISHED:
                return R.drawable.ic_empty_24dp;

            default:
                return R.drawable.ic_help_outline_black_24dp;
        }
    }

    public int getSize() {
        return _size;
    }

    public void setSize(final int size) {
        this._size = size;
    }

    /**
     * Starts a Tournament.
     * <p>
     * One of the respective class's <code>start()</code>&nbsp;methods is executed depending on
     * the {@link Tournament} {@code mode}.
     * @param  ctx
     *             the {@link Context}
     * @return     {@code true}, if the Tournament is successfully started
     */
    public boolean start(Context ctx) {
        // Starting is allowed while boarding, and for MELEE and SWISS in any status. Every other
        // case returns false before anything is read or written.
        if (getStatus() != BOARDING && getMode() != MELEE && getMode() != SWISS) {
            return false;
        }

        // check the seeds
        EntryDAO entryDAO = EntryDAO.getInstance(ctx);
        // This same list is later passed to the plan class, so the seed repairs below are visible
        // to the draw.
        List<PersistenceObject> entryList = entryDAO.getAll(getId());
        int nofEntries = entryList.size();
        for (PersistenceObject pe : entryList) {
            Entry en = (Entry) pe;
            int seed = en.getSeed();
            // Valid seeds lie in 0 to nofEntries; anything else is reset to 0 and saved. With 8
            // entries, a seed of 9 or -1 becomes 0, while 0 to 8 stay as they are.
            if (seed > nofEntries || seed < 0) {
                en.setSeed(0);
                entryDAO.persist(en);
            }
        }
        // Pairs the getInstance call above, as every DAO use in this class does.
        entryDAO.releaseInstance();

        // The plan class fills this list with the drawn matches; it stays empty for a mode that
        // has no case below.
        List<Match> matches = new ArrayList<>();
        switch (getMode()) {
            case Tournament.SINGLE_ELIMINATION:
                SKo.startTournament(ctx, this, matches, entryList);
                break;

            case Tournament.DOUBLE_ELIMINATION:
                DKo.startTournament(ctx, this, matches, entryList);
                break;

            case Tournament.COMPLETE_ELIMINATION:
                CKo.startTournament(ctx, this, matches, entryList);
                break;

            case Tournament.ROUND_ROBIN:
                RR.startTournament(ctx, this, matches, entryList);
                break;

            case Tournament.SWISS:
                Swiss.startTournament(ctx, this, matches, entryList);
                break;

            case Tournament.MELEE:
                Melee.startTournament(ctx, this, matches, entryList);
                break;

        }

        // With no matches, the tournament keeps its status and start reports failure.
        if (matches.isEmpty()) {
            Log.w(TAG, "Empty match list after draw");
            return false;
        }

        // Matches are stored first. checkFinished may then settle some of them, and finishMatch
        // persists those again with their results.
        MatchDAO matchDAO = MatchDAO.getInstance(ctx);
        matchDAO.add(ctx, matches);
        matchDAO.releaseInstance();

        // finish matches decided by byes or walkovers
        for (Match m : matches) {
            checkFinished(ctx, m);
        }
        // The new status is set only on this object; start itself does not write the tournament
        // row.
        setStatus(RUNNING);
        return true;
    }

    /**
     * Checks a specified {@link Match} for a {@code BYE} or a walkover.
     * <p>
     * For a {@code BYE} the result is set and {@link #finishMatch(Context, Match)} is executed;
     * if an entry has already dropped out, the {@code walkover} flag is set as well.
     * @param ctx
     *            the {@link Context}
     * @param match
     *            the {@link Match}
     */
    public void checkFinished(Context ctx, Match match) {
        // -4: finished, -1: position not yet filled
        if (match.getStatus() != Match.DONE && !(match.getHomeId() == PersistenceObject.NULL || match.getGuestId() == PersistenceObject.NULL)) {

            // Only reached for a match that is not yet done and has both places filled. Byes are
            // checked before any entry is read, and each bye case returns before EntryDAO is
            // taken, so the DAO is only opened when both sides are real ids.
            long homeId = match.getHomeId();
            // -88: bye
            if (homeId == Match.BYE) {
                // A home bye gives the guest the win as a 0:1 result.
                match.setResult(0, 1);
                finishMatch(ctx, match);
                return;
            }

            long guestId = match.getGuestId();
            if (guestId == Match.BYE) {
                // A guest bye gives the home side a 1:0 win.
                match.setResult(1, 0);
                finishMatch(ctx, match);
                return;
            }

            EntryDAO entryDAO = EntryDAO.getInstance(ctx);
            // Only positive ids are looked up as entries.
            if (homeId > 0L) {
                Entry home = entryDAO.get(match.getHomeId());
                // check for walkover
                if (home != null && home.getLastRound() > 0) {
                    match.setResult(0, 1);
                    match.setWalkover(1);
                    finishMatch(ctx, match);
                }
            }
            // When both entries have dropped out, the home walkover above decides, and the match
            // is not finished a second time.
            if (guestId > 0L && match.getStatus() != Match.DONE) {
                Entry guest = entryDAO.get(match.getGuestId());
                // check for walkover
                if (guest != null && guest.getLastRound() > 0) {
                    match.setResult(1, 0);
                    match.setWalkover(1);
                    finishMatch(ctx, match);
                }
            }
            entryDAO.releaseInstance();
        }
    }

    /**
     * Does the tournament specific work after an official {@link Match} is calculated as
     * finished.
     * @param ctx
     *            the actual {@link Context}
     * @param match
     *            the {@link Match} that should be calculated as finished
     */
    public void finishMatch(Context ctx, Match match) {
        MatchDAO matchDAO = MatchDAO.getInstance(ctx);
        // set the court number to a value less than zero
        match.setCourtNumber(-4);
        // The match is saved before the mode-specific handler below is called.
        matchDAO.persist(ctx, match);

        // The SWISS, MELEE and ROUND_ROBIN handlers receive only the tournament. The elimination
        // modes also receive the match and the winner and loser ids worked out in the default
        // branch.
        switch (getMode()) {
            case SWISS:
                Swiss.matchFinished(ctx, this);
                break;

            case MELEE:
                Melee.matchFinished(ctx, this);
                break;

            case ROUND_ROBIN:
                RR.matchFinished(ctx, this);
                break;

            default:
                Random random = new Random();
                // A result of 0 names the home side as winner; any other value except -1 names the
                // guest.
                int winner = match.getWinner(getNofGamesPerMatch());
                // no decision
                if (winner == -1) {
                    // An undecided match still advances one side: a random boolean picks home (0)
                    // or guest (1).
                    winner = random.nextBoolean() ? 0 : 1;
                }

                long looserId, winnerId;
                if (winner == 0) {
                    winnerId = match.getHomeId();
                    looserId = match.getGuestId();
                } else {
                    winnerId = match.getGuestId();
                    looserId = match.getHomeId();
                }

                // A mode that matches none of these cases ends here without a handler.
                switch (getMode()) {
                    case DOUBLE_ELIMINATION:
                        DKo.matchFinished(ctx, this, matchDAO, match, winnerId, looserId);
                        break;

                    case COMPLETE_ELIMINATION:
                        CKo.matchFinished(ctx, this, matchDAO, match, winnerId, looserId);
                        break;

                    case SINGLE_ELIMINATION:
                        SKo.matchFinished(ctx, this, matchDAO, match, winnerId, looserId);
                        break;

                }
        }
        matchDAO.releaseInstance();
    }

    /**
     * Finishes a Tournament.
     */
    public void finish(Context ctx) {
        // Writes the row only when the status actually changes, so repeated calls write nothing.
        if (getStatus() != FINISHED) {
            setStatus(FINISHED);
            TournamentDAO tournamentDAO = TournamentDAO.getInstance(ctx);
            tournamentDAO.persist(this);
            tournamentDAO.releaseInstance();
        }
    }

    /**
     * Routes removal of an entry to the plan class. All three elimination modes share Ko, and an
     * unknown mode does nothing.
     */
    public void deleteEntry(Context ctx, Entry entry) {
        switch (getMode()) {
            case SINGLE_ELIMINATION:
            case DOUBLE_ELIMINATION:
            case COMPLETE_ELIMINATION:
                Ko.deleteEntry(ctx, this, entry);
                break;

            case MELEE:
                Melee.deleteEntry(ctx, this, entry);
                break;

            case ROUND_ROBIN:
                RR.deleteEntry(ctx, this, entry);
                break;

            case SWISS:
                Swiss.deleteEntry(ctx, this, entry);
                break;

        }
    }

    @Override
    public String toString() {
        // The plain name is also what toXml and toJson emit as the tournament value.
        return _name;
    }

    @Override
    public String toStringAll() {
        // Debug dump that puts the base class text first and ends with a newline. Unlike toXml and
        // toJson, it always lists the fee and the remark.
        StringBuilder sb = new StringBuilder("Tournament: " + super.toStringAll());
        sb.append(" name={").append(_name).append('}');
        sb.append(" mode=").append(_mode);
        sb.append(" nofPlayersPerTeam=").append(_nofPlayersPerTeam);
        sb.append(" nofGamesPerMatch=").append(_nofGamesPerMatch);
        sb.append(" nofPointsPerGame=").append(_nofPointsPerGame);
        sb.append(" feePerEntry=").append(_feePerEntry);
        sb.append(" winnerPoints=").append(_winnerPoints);
        sb.append(" rankingMode=").append(_rankingMode);
        sb.append(" status=").append(_status);
        sb.append(" size=").append(_size);
        sb.append(" teamSize=").append(_teamSize);
        sb.append(" byeMode=").append(_byeMode);
        sb.append(" remark={").append(_remark).append("}\n");
        return sb.toString();
    }

    @Override
    public String toXml() {
        // Builds only the opening tournament element, ending in '>' with no closing tag. Name and
        // remark are HTML-escaped. The fee attribute is left out when it is zero or less, so a fee
        // of 0.0 adds nothing, and the remark is left out when blank.
        StringBuilder sb = new StringBuilder("<tournament id=\"");
        sb.append(getId());
        sb.append('"');
        sb.append(" tournament=\"");
        sb.append(TextUtils.htmlEncode(this.toString()));
        sb.append('"');
        sb.append(" mode=\"").append(getMode()).append('"');
        sb.append(" nofPlayersPerTeam=\"").append(getNofPlayersPerTeam()).append('"');
        sb.append(" nofGamesPerMatch=\"").append(getNofGamesPerMatch()).append('"');
        sb.append(" nofPointsPerGame=\"").append(getNofPointsPerGame()).append('"');
        sb.append(getFeePerEntry() <= 0 ? "" : " feePerEntry=\"" + getFeePerEntry() + "\"");
        sb.append(" winnerPoints=\"").append(getWinnerPoints()).append('"');
        sb.append(" rankingMode=\"").append(getRankingMode()).append('"');
        sb.append(" teamSize=\"").append(getTeamSize()).append('"');
        sb.append(" byeMode=\"").append(getByeMode()).append('"');
        sb.append(" status=\"").append(getStatus()).append('"');
        sb.append(!StringUtils.isBlank(getRemark()) ? " remark=\"" + TextUtils.htmlEncode(getRemark()) + "\"" : "");
        sb.append('>');
        return sb.toString();
    }

    @Override
    public String toHtml(int itemInFile) {
        return "";
    }

    @Override
    public String toJson() {
        // Builds the object by hand. mode, rankingMode, byeMode and status are written as quoted
        // strings, the other counts as bare numbers, and name and remark are escaped with
        // JSONObject.quote. The optional fee and remark blocks end in their own comma and line
        // break, and id comes last, so the separators stay valid whichever optional blocks are
        // left out.
        final StringBuilder sb = new StringBuilder("  {\n    \"tournament\": ");
        sb.append(JSONObject.quote(this.toString()));
        sb.append(",\n    \"mode\": \"").append(getMode()).append('"');
        sb.append(",\n    \"nofPlayersPerTeam\": ").append(getNofPlayersPerTeam());
        sb.append(",\n    \"nofGamesPerMatch\": ").append(getNofGamesPerMatch());
        sb.append(",\n    \"nofPointsPerGame\": ").append(getNofPointsPerGame());
        sb.append(",\n").append(getFeePerEntry() <= 0 ? "" : "    \"feePerEntry\": " + getFeePerEntry() + ",\n");
        sb.append("    \"winnerPoints\": ").append(getWinnerPoints());
        sb.append(",\n    \"rankingMode\": \"").append(getRankingMode()).append('"');
        sb.append(",\n    \"teamSize\": ").append(getTeamSize());
        sb.append(",\n    \"byeMode\": \"").append(getByeMode()).append('"');
        sb.append(",\n    \"status\": \"").append(getStatus()).append('"');
        sb.append(",\n").append(!StringUtils.isBlank(getRemark()) ? "    \"remark\": " + JSONObject.quote(getRemark()) + ",\n" : "");
        sb.append("    \"id\": ").append(getId());
        sb.append("\n  }");
        return sb.toString();
    }

    /**
     * Maps 1, 3 and 5 games to numbered icons; any other count gets the empty icon.
     */
    static int getGamesPerMatchIconId(int nofGamesPerMatch) {
        switch (nofGamesPerMatch) {
            case 1:
                return R.drawable.ic_filter_1_black_24dp;
            case 3:
                return R.drawable.ic_filter_3_black_24dp;
            case 5:
                return R.drawable.ic_filter_5_black_24dp;
            default:
                return R.drawable.ic_empty_24dp;
        }
    }

    /**
     * The three elimination modes share one icon, and unknown modes get the help icon.
     */
    static int getModeIconId(int mode) {
        switch (mode) {
            case SINGLE_ELIMINATION:
            case DOUBLE_ELIMINATION:
            case COMPLETE_ELIMINATION:
                return R.drawable.ic_call_split_black_24dp;

            case MELEE:
                return R.drawable.ic_loop_black_24dp;

            case ROUND_ROBIN:
                return R.drawable.ic_grid_on_black_24dp;

            case SWISS:
                return R.drawable.ic_gamepad_black_24dp;

            default:
                return R.drawable.ic_help_outline_black_24dp;
        }
    }


}
