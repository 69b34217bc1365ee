package de.torvavio.sportapp.db;

import java.io.Writer;
import java.util.List;

/**
 * Speichert die übergebene Liste von PersistenceObjects im JSON-Format.
 * <p>
 * Zum Speichern wird die {@link ExportTask} in einem Hintergrundthread gestartet.
 *
 * @see ExportTask <p>
 */
public class ExportJsonTask extends ExportTask {

	/**
	 * Kennung für LogCat-Ausgaben.
	 */
	private static final String TAG = "# ExportJsonTask";

	static final String FILE_TYPE = ".json";

	/**
	 * Package-private because the tournament JSON export shares these.
	 */
	static final String[] HEADERS = {
			"[\n",
	};

	static final String[] FOOTERS = {
			"]\n",
	};

	/**
	 * Speichert die gewünschten Datenbankobjekte in einer Datei.
	 * Das Speichern wird in einem Hintergrundthread (siehe {@link AsyncTask}) mit einer
	 * Instanz der Klasse {@link ExportJsonTask} gestartet.
	 *
	 * @param 	context 	Akitvität, die den Speichervorgang angestoßen hat
	 * @param 	itemList	Liste der Datenbankobjekte
	 * @param 	label   	Präfix des Dateinamens oder null
	 * @param fileLabel	Basisname der Datei
	 */
	public ExportJsonTask(DbActivity context, List<PersistenceObject> itemList, String label, String fileLabel) {
		super(context, itemList, label, fileLabel);
	}

	/**
	 * Schreibt Objekte der Liste in eine Datei im JSON-Format.
	 *
	 * @param voids 	nicht benutzt
	 *
	 * @return 	Anzahl der gespeicherten Datensätze
	 */
	@Override
	protected Integer doInBackground(Void... voids) {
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
			for (String header : HEADERS) {
				write(header);
			}
			// Counts down the remaining items so a comma follows every item but the last. For 3
			// items, commas follow items 1 and 2, which keeps the array valid JSON.
			int itemCount = _itemList.size();
			for (PersistenceObject item : _itemList) {
				write(item.toJson());
				if (--itemCount > 0) {
					write(",");
				}
				write("\n");
			}
			for (String footer : FOOTERS) {
				write(footer);
			}
		} catch (Exception e) {
			_message = "Export failed: " + e.getMessage();
		}
		// The list size is returned even after a write error; _message then carries the error for
		// onPostExecute.
		return _itemList.size();
	}
}
