package de.torvavio.sportapp.db;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Basisklasse, zum Speichern der übergebenen Liste von Datenbankobjekten.
 * Die Daten werden z. Zt. als HTML-, CSV-, JSON- oder XML-Datei gespeichert.
 * <p>
 * Ein Objekt dieser Klasse wird in einem Hintergrundthread ausgeführt. Über die
 * Methode <i>execute()</i> wird nach der Initialisierung <i>onPreExecute()</i>,
 * danach <i>doInBackground()</i> und abschließend <i>onPostExecute()</i> gestartet.
 * <p>
 * Die Datei wird im Verzeichnis der App angelegt. Der Dateiname wird
 * um den Typ (*.html / *.json / *.xml / *.csv) ergänzt.
 *
 * @see AsyncTask<p>
 */
public abstract class ExportTask extends AsyncTask<Void, Void, Integer> {

	/**
	 * Kennung für LogCat-Ausgaben.
	 */
	private static final String TAG = "### ExportTask";

	/**
	 * Verzeichnis für Import / Export Standard Datenquellen.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final String EXPORT_IMPORT_DIR = "/SportApp/";

	/**
	 * Speicherort für diese Dateien
	 */
	private final File _dir;

	/**
	 * Daten, die in einem Hintergrundthred gespeichrt werden.
	 */
	final List<PersistenceObject> _itemList;

	/**
	 * Basisname für die erstellte Datei.
	 */
	final String _fileName;

	/**
	 * Referenz auf die Activity, in der die ExportTask erstellt wurde.
	 * Über die Referenz kann ein Anzeigetext im MainThread erstellt werden.
	 *
	 * @see AsyncTask#onPostExecute(Object)
	 */
	final WeakReference<Activity> _reference;

	/**
	 * Interner Objektzeiger für die Bearbeitung eines Dateiinhalts.
	 */
	Writer _writer;

	/**
	 * Meldung, die nach dem Export angezeigt wird.
	 */
	String _message = "";

	/**
	 * Interner Objektzeiger für die Bearbeitung der Datei.
	 */
	private File _file;

	/**
	 * Erstellt ein neues Objekt, um die Daten als Datei zu speichern.
	 *
	 * @param context 	Akitvität, die den Speichervorgang angestoßen hat
	 * @param 	itemList	Liste der aktiven Datenbankobjekte
	 * @param 	label   	Präfix des Dateinamens oder null
	 * @param fileLabel	Basisname der Datei
	 */
	ExportTask(Activity context, List<PersistenceObject> itemList, String label, String fileLabel) {
		// A weak reference, so the running task does not keep a closed activity alive.
		_reference = new WeakReference<>(context);
		_itemList = itemList;
		if (label == null) {
			_fileName = fileLabel;
		} else {
			// Characters other than letters, digits, underscore, dot and hyphen become '_'. For
			// example, label "Club Cup" with fileLabel "players" gives "Club_Cup_players".
			_fileName = label.replaceAll("[^\\w.-]", "_") + '_' + fileLabel;
		}
		// The directory is chosen once, on the calling thread. If it is null, every export of this
		// task ends with the write-access message.
		_dir = getWriteDir(context);
	}

	private File getWriteDir(Activity context) {
		// Without PRO_VERSION no directory is returned, so exports always stop in createWriter.
		if (!Definitions.PRO_VERSION) {
			return null;
		}

		// App-specific external storage is tried first, with internal app storage under
		// EXPORT_IMPORT_DIR as the fallback.
		File dir = getWriteDir(context.getExternalFilesDir(null));
		if (dir == null) {
			dir = getWriteDir(new File(context.getFilesDir(), EXPORT_IMPORT_DIR));
		}
		return dir;
	}

	private File getWriteDir(File dir) {
		// externer Speicher ist evtl. nicht verfügbar
		if (dir == null) {
			return null;
		}
		// A failed mkdirs is only logged; the canWrite check below decides whether the directory
		// is used.
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				Log.w(TAG, "Create dir failed: " + dir.getAbsolutePath());
			}
		}
		if (!dir.canWrite()) {
			Log.w(TAG, "No write access to dir " + dir.getAbsolutePath());
			return null;
		}
		return dir;
	}

	/**
	 * Meldungsfenster wird mit Anzahl der verarbeiteten Datensätze auf dem
	 * Bildschirm angezeigt
	 *
	 * @param itemCount   	Anzahl der verarbeiteten Datensätze
	 */
	@Override
	protected void onPostExecute(Integer itemCount) {
		Activity context = _reference.get();
		// The activity is gone when the user left it before the export ended: nothing to show.
		if (context == null) {
			return;
		}
		// Runs on the main thread after doInBackground. An empty _message means no error was
		// recorded, so the success text is built with the count and, if a file was created, its
		// full path.
		String objectCount = context.getResources().getQuantityString(R.plurals.items, itemCount, itemCount);
		if (_message.isEmpty()) {
			_message = objectCount + ' ' + context.getString(R.string.exported) + ' ' + (_file == null ? "" : "\n\n" + _dir.getAbsoluteFile() + '/' + _file.getName());
		}
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.Export))
				.setMessage(_message)
				.setPositiveButton(context.getString(android.R.string.ok), null)
				.create()
				.show();
	}

	/**
	 * Erzeugt eine Instanz des Writers, mit dem die Liste der
	 * Datensätze in eine Datei geschrieben wird.
	 * <p>
	 * 	Der Dateiname wird um den Typ (*.html / *.json / *.xml / *.csv)
	 * 	ergänzt. Ggf. vorhandene Dateien mit dem gleichen Namen werden
	 * 	überschrieben.
	 * </p>
	 *
	 * @param 	ext   	Dateityp (*.html / *.json / *.xml / *.csv)
	 *
	 * @return 	Instanz des Writers oder null bei Fehlern
	 *
	 * @see File<p>
	 * @see Writer
	 */
	Writer createWriter(String ext) {
		// Write access is checked again because it may have changed since construction.
		if (_dir == null || !_dir.canWrite()) {
			return null;
		}
		_writer = null;
		try {
			_file = new File(_dir, _fileName + ext);
			// An existing file of the same name is overwritten. Text is encoded as ISO-8859-1,
			// matching the encoding declared in the XML header; the encoder replaces characters
			// outside that set.
			_writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(_file), Definitions.ENCODING));
		} catch (Exception e) {
			// Writer bleibt null, der Aufrufer meldet den Fehler
		}
		return _writer;
	}

	/**
	 * Schreibt einen String in eine Datei.
	 *
	 * @param line   	String, der in der Datei gespeichert wird.
	 *
	 * @exception 	IOException bei Schreibfehlern
	 */
	void write(String line) throws IOException {
		// Requires a successful createWriter; otherwise _writer is null.
		_writer.write(line);
	}
}
