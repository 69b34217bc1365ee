package de.torvavio.sportapp.db;

import android.app.Activity;

import de.torvavio.sportapp.tournament.Tournament;

public class ShareTournamentHtmlTask extends ShareTask {

    public ShareTournamentHtmlTask(Activity activity, Tournament tournament) {
        // No item list; doInBackground never reads _itemList.
        super(activity, null);
        _tournament = tournament;
    }

    private static final String TAG = "### ShareHtmlTask";

    private final Tournament _tournament;

    @Override
    protected String doInBackground(Void... voids) {
        StringBuilder html = new StringBuilder();
        // Always returns a string, possibly empty; an empty one makes onPostExecute show the
        // no-share message.
        // The activity may be gone already; then the text stays empty and nothing is shared.
        final Activity activity = _reference.get();
        if (activity != null)
            ExportTournamentHtmlTask.addTournamentHtml(activity, html, _tournament);
        return html.toString();
    }
}
