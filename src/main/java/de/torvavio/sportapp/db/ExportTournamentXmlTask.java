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
 * Speichert ein Turnier als XML-Datei. Gespeichert werden das Turnier,
 * die Meldungen und die Paarungen mit den bisher eingetragenen Ergebnissen.
 * <p>
 * Zum Speichern wird die {@link ExportTask} in einem Hintergrundthread gestartet.
 *
 * @see ExportTask <p>
 */
public class ExportTournamentXmlTask extends ExportTask {

    /**
     * Kennung für LogCat-Ausgaben.
     */
    private static final String TAG = "# ExportTXmlTask";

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
     * Instanz der Klasse {@link ExportTournamentXmlTask} gestartet.
     *
     * @param 	context 	Akitvität, die den Speichervorgang angestoßen hat
     * @param   tournament  Ergebnislisten der Runden
     */
    @SuppressWarnings("unused")
    public ExportTournamentXmlTask(Activity context, Tournament tournament) {
        super(context, null, tournament.getName(), FILE_NAME);
        _tournament = tournament;
    }

    /**
     * Schreibt das Turnier in eine Datei im XML-Format.
     *
     * @param voids     nicht benutzt
     *
     * @return 	Anzahl der gespeicherten Datensätze
     */
    @Override
    protected Integer doInBackground(Void... voids) {
        // There is no empty check; the tournament is always written and counts as one record.
        _writer = createWriter(ExportXmlTask.FILE_TYPE);
        if (_writer == null) {
            _message = "Export failed due to missing write access to device memory";
            return 0;
        }

        // The writer is closed when the block ends, after a failed write too.
        try (Writer writer = _writer) {
            StringBuilder builder = new StringBuilder();
            addTournamentXml(builder, _tournament);
            write(builder.toString());
        } catch (Exception e) {
            _message = "Export failed: " + e.getMessage();
        }
        return 1;
    }

    private static void addTournamentXml(StringBuilder builder, Tournament tournament) {
        // The XML declaration's encoding matches the ISO-8859-1 writer from createWriter.
        for (String header : ExportXmlTask.HEADERS) {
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

        // The closing "</tournament>" is written only after entries and matches, which nests both
        // lists in the element this output opens.
        builder.append(tournament.toXml());
        builder.append('\n');

        // Entries and matches get their own wrapper elements with fixed indentation; empty lists
        // still produce empty wrappers.
        builder.append("\n  <entries>\n");
        for (PersistenceObject item : entryList) {
            builder.append("    ");
            builder.append(item.toXml());
            builder.append('\n');
        }
        builder.append("  </entries>\n");

        builder.append("\n  <matches>\n");
        for (PersistenceObject item : matchList) {
            builder.append("    ");
            builder.append(item.toXml());
            builder.append('\n');
        }
        builder.append("  </matches>\n\n");

        builder.append("</tournament>\n");

        builder.append('\n');
        // FOOTERS is empty, so this loop adds nothing.
        for (String footer : ExportXmlTask.FOOTERS) {
            builder.append(footer);
            builder.append('\n');
        }
    }
}
