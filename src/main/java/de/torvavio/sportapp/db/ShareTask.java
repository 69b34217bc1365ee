/*
 * Base for background tasks that build a text and share it. Subclasses produce the string in
 * doInBackground, and onPostExecute on the UI thread either shows a no-share toast or opens a
 * chooser for an ACTION_SEND intent. The activity is held only weakly, so a running task does not
 * keep it alive.
 */
package de.torvavio.sportapp.db;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import de.torvavio.sportapp.R;

import java.lang.ref.WeakReference;
import java.util.List;

abstract class ShareTask extends AsyncTask<Void, Void, String> {
    ShareTask(Activity act, List<PersistenceObject> list) {
        _reference = new WeakReference<>(act);
        _itemList = list;
    }

    private static final String TAG = "### ShareTask";

    final WeakReference<Activity> _reference;
    final List<PersistenceObject> _itemList;

    @Override
    protected void onPostExecute(String html) {
        Activity act = _reference.get();
        // The activity is gone when the user left it before the text was built: nothing to share.
        if (act == null)
            return;
        if (html == null || html.isEmpty())
            Toast.makeText(act, act.getString(R.string.MsgNoShare), Toast.LENGTH_SHORT).show();
        else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_SUBJECT, "O< " + act.getString(R.string.app_name));
            // The same HTML goes into both the plain and the HTML text extras, so a receiver that
            // reads either one gets the content.
            intent.putExtra(Intent.EXTRA_TEXT, html);
            intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
            act.startActivity(Intent.createChooser(intent, act.getString(R.string.Share)));
        }
    }
}
