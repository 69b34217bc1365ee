/*
 * Builds an HTML table of the given records off the UI thread, for ShareTask to send once it is
 * done.
 */
package de.torvavio.sportapp.db;

import java.util.List;

public class ShareHtmlTask extends ShareTask {
    public ShareHtmlTask(DbActivity activity, List<PersistenceObject> list, String title, String[] tableHeader) {
        super(activity, list);
        _title = title;
        _header = tableHeader;
    }
    private static final String TAG = "# ShareHtmlTask";

    private final String _title;
    private final String[] _header;

    @Override
    protected String doInBackground(Void... voids) {
        // An empty list yields null, which onPostExecute turns into the no-share message rather
        // than sharing an empty table.
        if (_itemList.isEmpty())
            return null;
        else {
            StringBuilder html = new StringBuilder();
            ExportHtmlTask.addList(html, _title, _header, _itemList);
            return html.toString();
        }
    }
}
