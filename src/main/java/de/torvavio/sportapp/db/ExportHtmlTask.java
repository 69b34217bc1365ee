package de.torvavio.sportapp.db;

import java.io.Writer;
import java.util.List;

/**
 * Speichert die übergebene Liste von PersistenceObjects im HTML-Format.
 * Die HTML-Zeilen der Tabelle liefern die Datenbankobjekte selbst.
 * <p>
 * Zum Speichern wird die
 * ExportTask
 * in einem Hintergrundthread gestartet.
 *
 * @see ExportTask <p>
 */
public class ExportHtmlTask extends ExportTask {

	/**
	 * Kennung für LogCat-Ausgaben.
	 */
	private static final String TAG = "# ExportHtmlTask";

	/**
	 * Package-private because the tournament export reuses it.
	 */
	static final String FILE_TYPE = ".html";

	private static final String TABLE_HEADER = "<table border=\"1\" cellspacing=\"0\">\n";
	/**
	 * Closes the table opened by addTableHeader; callers that use addTableHeader directly must
	 * append it themselves.
	 */
	static final String TABLE_FOOTER = "</table>\n\n";

	/**
	 * HTML Kopf: Doctype, Version.
	 */
	private static final String[] HEADERS_BEFORE_TITLE = {
			"<!DOCTYPE html>\n",
			"<html>\n",
			"  <head>\n",
			"    <title>",
	};

	/**
	 * HTML Kopf: Beginn Seite.
	 */
	private static final String[] HEADERS_AFTER_TITLE = {
			"</title>\n",
			"  </head>\n",
			"  <body>\n",
	};

	/**
	 * HTML Fuß: Link zum Hersteller.
	 */
	private static final String[] FOOTERS = {
			"    <br />\n",
			"    <a href=\"https://www.vendor.example/\">\n",
			"      <strong>Example Vendor</strong>\n",
			"    </a>\n",
			"    <br />\n",
			"  </body>\n",
			"</html>\n",
	};

	/**
	 * Titel der Seite und der Tabelle.
	 */
	private final String   _title;
	/**
	 * Spaltentitel der Tabelle.
	 */
	private final String[] _header;

	/**
	 * Speichert die gewünschten Datenbankobjekte in einer Datei.
	 * Das Speichern wird in einem Hintergrundthread (siehe {@link AsyncTask}) mit einer
	 * Instanz der Klasse {@link ExportHtmlTask} gestartet.
	 *
	 * @param 	context 	Akitvität, die den Speichervorgang angestoßen hat
	 * @param 	itemList	Liste der aktiven Datenbankobjekte
	 * @param 	label   	Präfix des Dateinamens oder null
	 * @param 	fileLabel	Basisname der Datei
	 * @param 	title       Anzeigename der Objekte
	 * @param 	header       Spaltenzahl und Spaltentitel für Tabelle
	 */
	public ExportHtmlTask(DbActivity context, List<PersistenceObject> itemList, String label, String fileLabel, String title, String[] header) {
		super(context, itemList, label, fileLabel);
		_title = title;
		_header = header;
	}

	/**
	 * Schreibt Objekte der Liste in eine Datei im HTML-Format.
	 *
	 * @param voids 	nicht benutzt
	 *
	 * @return Anzahl der gespeicherten Datensätze
	 */
	@Override
	protected Integer doInBackground(Void... voids) {
		// An empty list creates no file and reports 0.
		if (_itemList.isEmpty()) {
			return 0;
		}

		_writer = createWriter(FILE_TYPE);
		if (_writer == null) {
			_message = "Export failed due to missing write access to device memory";
			return 0;
		}

		// The whole page is built in memory and then written in a single call.
		StringBuilder builder = new StringBuilder();
		addList(builder, _title, _header, _itemList);

		// The writer is closed when the block ends, after a failed write too.
		try (Writer writer = _writer) {
			write(builder.toString());
		} catch (Exception e) {
			_message = "Export failed: " + e.getMessage();
		}
		return _itemList.size();
	}

	/**
	 * Header, table and footer together form a complete page. addTable alone yields only a heading
	 * and a table, for embedding into a page started elsewhere.
	 */
	static void addList(StringBuilder builder, String title, String[] header, List<PersistenceObject> itemList) {
		addListHeader(builder, title);
		addTable(builder, title, header, itemList);
		addListFooter(builder);
	}

	static void addListHeader(StringBuilder builder, String title) {
		for (String header : HEADERS_BEFORE_TITLE) {
			builder.append(header);
		}
		builder.append(title);
		for (String header : HEADERS_AFTER_TITLE) {
			builder.append(header);
		}
	}

	static void addListFooter(StringBuilder builder) {
		for (String footer : FOOTERS) {
			builder.append(footer);
		}
	}

	/**
	 * Rows are numbered from 1 in list order. The number is passed to toHtml and fills the first,
	 * untitled column.
	 */
	static void addTable(StringBuilder builder, String title, String[] header, List<PersistenceObject> itemList) {
		builder.append("\n<h2>");
		builder.append(title);
		builder.append("</h2>\n");
		addTableHeader(builder, header);
		int pos = 1;
		for (PersistenceObject item : itemList) {
			builder.append(item.toHtml(pos++));
		}
		builder.append(TABLE_FOOTER);
	}

	static void addTableHeader(StringBuilder builder, String[] header) {
		builder.append(TABLE_HEADER);
		builder.append("<tr>\n");
		// This empty cell sits above the row numbers, so header holds titles only for the columns
		// after the number column.
		builder.append("  <td></td>\n");
		for (String h : header) {
			builder.append("  <td ><strong>");
			builder.append(h);
			builder.append("</strong></td>\n");
		}
		builder.append("</tr>\n");
	}
}
