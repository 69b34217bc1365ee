package de.torvavio.sportapp.db;

import android.app.Activity;
import android.util.LongSparseArray;

import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.player.Player;
import de.torvavio.sportapp.player.PlayerDAO;
import de.torvavio.sportapp.tournament.Tournament;

import java.io.Writer;
import java.util.List;

/**
 * Speichert ein Turnier als JSON-Datei. Gespeichert werden das Turnier,
 * die Meldungen und die Paarungen mit den bisher eingetragenen Ergebnissen.
 * <p>
 * Zum Speichern wird die {@link ExportTask} in einem Hintergrundthread gestartet.
 *
 * @see ExportTask <p>
 */
public class ExportTournamentJsonTask extends ExportTask {

    /**
     * Kennung für LogCat-Ausgaben.
     */
    private static final String TAG = "# ExportJsonTask";

    /**
     * Basisdateinamen für Turnierliste und Runde.
     */
    private static final String FILE_NAME   = "tournament";

    /**
     * Turnier, das in die Datei gespeichert werden soll.
     */
    private final Tournament _tournament;

    /**
     * Speichert ein Turnier mit allen Spielpartien und den Ergebnislisten in eine Datei.
     * Das Speichern wird in einem Hintergrundthread (siehe {@link AsyncTask}) mit einer
     * Instanz der Klasse {@link ExportTournamentJsonTask} gestartet.
     *
     * @param 	context 	Akitvität, die den Speichervorgang angestoßen hat
     * @param   tournament  Ergebnislisten der Runden
     */
    public ExportTournamentJsonTask(Activity context, Tournament tournament) {
        super(context, null, tournament.getName(), FILE_NAME);
        _tournament = tournament;
    }

    /**
     * Schreibt das Turnier in eine Datei im JSON-Format.
     *
     * @param voids     nicht benutzt
     *
     * @return 	Anzahl der gespeicherten Datensätze
     */
    @Override
    protected Integer doInBackground(Void... voids) {
        // There is no empty check; the tournament is always written and counts as one record.
        _writer = createWriter(ExportJsonTask.FILE_TYPE);
        if (_writer == null) {
            _message = "Export failed due to missing write access to device memory";
            return 0;
        }

        // The writer is closed when the block ends, after a failed write too.
        try (Writer writer = _writer) {
            StringBuilder builder = new StringBuilder();
            addTournamentJson(builder, _tournament);
            write(builder.toString());
        } catch (Exception e) {
            _message = "Export failed: " + e.getMessage();
        }
        return 1;
    }

    private static void addTournamentJson(StringBuilder builder, Tournament tournament) {
        // The file is one top-level JSON array with three elements: the tournament object, the
        // array of entries and the array of matches.
        for (String header : ExportJsonTask.HEADERS) {
            builder.append(header);
        }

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

        builder.append(tournament.toJson());
        builder.append(",\n\n");

        // Every entry is followed by ",\n"; the comma after the last one is removed below.
        builder.append("[\n");
        for (PersistenceObject item : entryList) {
            builder.append(item.toJson());
            builder.append(",\n");
        }
        // letztes Komma entfernen
        if (!entryList.isEmpty()) {
            // Deletes the character before the final newline, which is the trailing comma:
            // "{...},\n" becomes "{...}\n". For an empty list the same offset would hit the "[",
            // hence the check.
            builder.deleteCharAt(builder.length() - 2);
        }
        // This comma separates the entries array from the matches array in the outer array.
        builder.append("],\n\n");

        builder.append("[\n");
        for (PersistenceObject item : matchList) {
            builder.append(item.toJson());
            builder.append(",\n");
        }
        if (!matchList.isEmpty()) {
            // The same trailing-comma removal, for the matches.
            builder.deleteCharAt(builder.length() - 2);
        }
        builder.append("]\n");

        // Closes the outer array opened by HEADERS.
        for (String footer : ExportJsonTask.FOOTERS) {
            builder.append(footer);
            builder.append('\n');
        }
    }
}
