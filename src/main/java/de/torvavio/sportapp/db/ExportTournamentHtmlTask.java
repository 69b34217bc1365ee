/*
 * Writes one tournament as a single HTML page to a file named after the tournament. doInBackground
 * opens the writer from ExportTask, builds the whole page in memory with addTournamentHtml, writes
 * it in one call and closes the writer. addTournamentHtml loads all players, this tournament's
 * entries and its matches from the DAO singletons. It collects the players who appear in matches,
 * then emits three tables through ExportHtmlTask's helpers: entries sorted by rank, matches sorted
 * by round and match number, and, for teams, the players sorted by name.
 */
package de.torvavio.sportapp.db;

import android.app.Activity;
import android.text.TextUtils;
import android.util.LongSparseArray;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.player.Player;
import de.torvavio.sportapp.player.PlayerDAO;
import de.torvavio.sportapp.tournament.Tournament;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.io.Writer;
import java.util.List;

/**
 * Speichert ein Turnier in eine HTML-Datei. Gespeichert werden die Meldungen,
 * die Paarungen mit den bisher eingetragenen Ergebnissen und ggf. die Spieler der Teams.
 * <p>
 * Zum Speichern wird die {@link ExportTask} in einem Hintergrundthread gestartet.
 *
 * @see ExportTask <p>
 */
public class ExportTournamentHtmlTask extends ExportTask {

    /**
     * Kennung für LogCat-Ausgaben.
     */
    private static final String TAG = "# ExportTHtmlTask";

    /**
     * Basisdateinamen für Turnierliste und Runde.
     */
    private static final String FILE_NAME   = "tournament";

    /**
     * Turnier, das in die Datei gespeichert werden soll.
     */
    private final Tournament   _tournament;

    /**
     * Speichert ein Turnier mit allen Spielpartien und den Ergebnislisten in eine Datei.
     * Das Speichern wird in einem Hintergrundthread (siehe {@link AsyncTask}) mit einer
     * Instanz der Klasse {@link ExportTournamentHtmlTask} gestartet.
     *
     * @param 	context 	Akitvität, die den Speichervorgang angestoßen hat
     * @param   tournament  Ergebnislisten der Runden
     */
    public ExportTournamentHtmlTask(Activity context, Tournament tournament) {
        // No item list is passed, so _itemList stays null; the tournament name becomes the
        // filename prefix, e.g. "Spring Cup" is turned into "Spring_Cup_tournament", and
        // createWriter appends ".html".
        super(context, null, tournament.getName(), FILE_NAME);
        _tournament = tournament;
    }

    /**
     * Schreibt das Turnier in eine Datei im HTML-Format.
     *
     * @param voids     nicht benutzt
     *
     * @return 	Anzahl der gespeicherten Datensätze
     */
    @Override
    protected Integer doInBackground(Void... voids) {
        // Unlike the list exports there is no empty check here, because _itemList is null for this
        // task.
        _writer = createWriter(ExportHtmlTask.FILE_TYPE);
        if (_writer == null) {
            _message = "Export failed due to missing write access to device memory";
            return 0;
        }

        // The writer is closed when the block ends, after a failed write too.
        try (Writer writer = _writer) {
            StringBuilder builder = new StringBuilder();
            // The activity comes from the weak reference and is needed for all localized table
            // titles.
            addTournamentHtml(_reference.get(), builder, _tournament);
            write(builder.toString());
        } catch (Exception e) {
            _message = "Export failed: " + e.getMessage();
        }
        // The whole tournament counts as one record for the dialog in onPostExecute, also when
        // writing failed; in that case the dialog shows _message instead.
        return 1;
    }

    static void addTournamentHtml(Activity context, StringBuilder builder, Tournament tournament) {
        // The name is HTML-encoded, so characters such as '<' or '&' in it do not break the title
        // or heading markup.
        ExportHtmlTask.addListHeader(builder, TextUtils.htmlEncode(tournament.toString()));
        builder.append("<h1>");
        builder.append(TextUtils.htmlEncode(tournament.toString()));
        builder.append("</h1>\n");

        // Every player is indexed by id, so the player ids stored in entries can be resolved
        // without further queries.
        List<PersistenceObject> itemList = PlayerDAO.getInstance().getAll();
        LongSparseArray<Player> playerArray = new LongSparseArray<>(itemList.size());
        for (PersistenceObject item : itemList) {
            playerArray.append(item.getId(), (Player) item);
        }

        List<PersistenceObject> entryList = EntryDAO.getInstance().getAll(tournament.getId());
        LongSparseArray<Entry>  entryArray = new LongSparseArray<>(entryList.size());
        for (PersistenceObject item : entryList) {
            entryArray.append(item.getId(), (Entry) item);
        }

        List<PersistenceObject> matchList = MatchDAO.getInstance().getAll(tournament.getId());
        // Collects each player who plays in at least one match of this tournament, once per
        // player.
        List<PersistenceObject>  nameList = new ArrayList<>(itemList.size());
        for (PersistenceObject matchItem : matchList) {
            Match match = (Match) matchItem;
            long homeId = match.getHomeId();
            // Only positive ids are looked up; entries missing from this tournament's entry map
            // are skipped.
            if (homeId > 0) {
                Entry             homeEntry = entryArray.get(homeId);
                if (homeEntry != null) {
                    // bis zu 4 Spieler je Meldung
                    for (int pos = 0; pos < Definitions.MAX_NOF_PLAYERS_PER_TEAM; pos++) {
                        long playerId = homeEntry.getPlayerId(pos);
                        if (playerId > 0) {
                            Player player = playerArray.get(playerId);
                            // The contains check keeps a player who plays in several matches from
                            // being listed more than once; the check is a linear search over the
                            // list.
                            if (!nameList.contains(player)) {
                                nameList.add(player);
                            }
                        }
                    }
                }
            }
            long guestId = match.getGuestId();
            if (guestId > 0) {
                // Same lookup as for the home side, applied to the guest entry.
                Entry guestEntry = entryArray.get(match.getGuestId());
                if (guestEntry != null) {
                    for (int pos = 0; pos < Definitions.MAX_NOF_PLAYERS_PER_TEAM; pos++) {
                        long playerId = guestEntry.getPlayerId(pos);
                        if (playerId > 0) {
                            Player player = playerArray.get(playerId);
                            if (!nameList.contains(player)) {
                                nameList.add(player);
                            }
                        }
                    }
                }
            }
        }

        // Orders entries by ascending rank and breaks ties by display text. For example, ranks and
        // names (2,"B"), (1,"C"), (1,"A") end up as A, C, B.
        Collections.sort(entryList, new Comparator<PersistenceObject>() {
            @Override
            public int compare(PersistenceObject o1, PersistenceObject o2) {
                Entry entry1 = (Entry) o1;
                Entry entry2 = (Entry) o2;
                if (entry1.getRank() == entry2.getRank()) {
                    return o1.toString().compareTo(o2.toString());
                } else if (entry1.getRank() < entry2.getRank()) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
        // The table is titled Players when a team has fewer than two players, otherwise Teams.
        ExportHtmlTask.addTable(builder, context.getString(tournament.getNofPlayersPerTeam() < 2 ? R.string.Players : R.string.Teams),
                new String[]{
                        context.getString(R.string.Rank),
                        context.getString(R.string.Players),
                        context.getString(R.string.PseudoName),
                        context.getString(R.string.Seed),
                        context.getString(R.string.Remark),
                },
                entryList);

        builder.append("<h2>");
        builder.append(context.getString(R.string.Matches));
        builder.append("</h2>\n");
        // The match table is assembled from the header helper, the sorted rows and TABLE_FOOTER,
        // with its own Matches heading above it.
        ExportHtmlTask.addTableHeader(
                builder,
                new String[]{
                        "#",
                        context.getString(R.string.Home),
                        context.getString(R.string.Guest),
                        context.getString(R.string.Result),
                        context.getString(R.string.Remark),
                });

        // Orders matches by round first and then by match number. For example, (round 2, match 1),
        // (1, 3), (1, 1) become (1, 1), (1, 3), (2, 1).
        Collections.sort(matchList, new Comparator<PersistenceObject>() {
            @Override
            public int compare(PersistenceObject o1, PersistenceObject o2) {
                Match match1 = (Match) o1;
                Match match2 = (Match) o2;
                if (match1.getRoundNumber() != match2.getRoundNumber()) {
                    return Integer.compare(match1.getRoundNumber(), match2.getRoundNumber());
                }
                return Integer.compare(match1.getMatchNumber(), match2.getMatchNumber());
            }
        });

        // Positions count from 1 in sorted order and are passed to each match's toHtml.
        int pos = 1;
        for (PersistenceObject item : matchList) {
            builder.append(item.toHtml(pos++));
        }
        builder.append(ExportHtmlTask.TABLE_FOOTER);

        // The player table appears only for team tournaments, and only if at least one player was
        // found in a match.
        if (!nameList.isEmpty() && tournament.getNofPlayersPerTeam() > 1) {
            Collections.sort(nameList, (player1, player2) -> (player1.toString().compareTo(player2.toString())));
            ExportHtmlTask.addTable(builder, context.getString(R.string.Players),
                    new String[]{
                            context.getString(R.string.FirstName),
                            context.getString(R.string.LastName),
                            context.getString(R.string.Remark),
                    },
                    nameList);
        }

        // Closes the page with the same footer that the list exports use.
        ExportHtmlTask.addListFooter(builder);
    }
}
