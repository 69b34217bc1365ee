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
        ExportTournamentHtmlTask.addTournamentHtml(_reference.get(), html, _tournament);
        return html.toString();
    }
}
