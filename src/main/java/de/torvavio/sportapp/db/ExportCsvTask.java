package de.torvavio.sportapp.db;

import java.io.Writer;
import java.util.List;

/**
 * Speichert die übergebene Liste von Datenbankobjekten im CSV-Format (Comma Separated Values).
 * <p>
 * Zum Speichern wird die
 * ExportTask
 * in einem Hintergrundthread gestartet.
 *
 * @see ExportTask <p>
 */
public class ExportCsvTask extends ExportTask {

	/**
	 * Kennung für LogCat-Ausgaben.
	 */
	private static final String TAG = "# ExportCsvTask";

	/**
	 * Trennzeichen für die Felder in einem Datensatz.
	 */
	@SuppressWarnings("WeakerAccess")
	public final static char CSV_SEPARATOR = ';';

	public static final String SEPARATOR_TOKEN = "sep=";

	private static final String FILE_TYPE = ".csv";

	/**
	 * Speichert die gewünschten Datenbankobjekte in einer Datei im
	 * CSV-Format (Comma Separated Values).
	 * Das Speichern wird in einem Hintergrundthread (siehe {@link AsyncTask}) mit einer
	 * Instanz der Klasse {@link ExportCsvTask} gestartet.
	 *
	 * @param 	context 	Akitvität, die den Speichervorgang angestoßen hat
	 * @param 	itemList	Liste der aktiven Datenbankobjekte
	 * @param 	label   	Präfix des Dateinamens oder null
	 * @param fileLabel	Basisname der Datei
	 */
	public ExportCsvTask(DbActivity context, List<PersistenceObject> itemList, String label, String fileLabel) {
		super(context, itemList, label, fileLabel);
	}

	/**
	 * Methode wird ausgeführt um Objekte der Liste in einer CSV-Datei zu speichern.
	 *
	 * @param voids 	nicht benutzt
	 *
	 * @return Anzahl der gespeicherten Datensätze
	 */
	@Override
	protected Integer doInBackground(Void... voids) {
		// An empty list creates no file and reports 0; this check also guards the get(0) below.
		if (_itemList.isEmpty()) {
			return 0;
		}

		_writer = createWriter(FILE_TYPE);
		if (_writer == null) {
			_message = "Export failed due to missing write access to device memory";
			return 0;
		}
		// The writer is closed when the block ends, after a failed write too.
		try (Writer writer = _writer) {
			// The first line "sep=;" tells spreadsheet programs which field separator follows.
			write(SEPARATOR_TOKEN + CSV_SEPARATOR + "\n");
			// The column header comes from the first item only, so all items are expected to be of
			// the same type.
			write(_itemList.get(0).csvHeader(CSV_SEPARATOR));
			for (PersistenceObject item : _itemList) {
				write(item.toCsv(CSV_SEPARATOR));
			}
		} catch (Exception e) {
			_message = "Export failed: " + e.getMessage();
		}
		// The list size is returned even if writing threw; _message then holds the error text, and
		// onPostExecute shows it instead of the count.
		return _itemList.size();
	}
}
