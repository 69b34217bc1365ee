/*
 * Lets the user import players from a CSV file and export or share the player list, as an abstract
 * base for activities that fill _playerList and _playerView. Import runs from importList through
 * selectFile (choose a .csv file), readCsvFile (read its lines), parseCsvFile (detect separator
 * and header, build players, skip duplicates, persist new ones) and fillAdapter (redisplay the
 * list). Import and every export return at once unless Definitions.PRO_VERSION is set. Both import
 * and export work on the shared _playerList.
 */
package de.torvavio.sportapp.player;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.ExportCsvTask;
import de.torvavio.sportapp.db.ExportHtmlTask;
import de.torvavio.sportapp.db.ExportJsonTask;
import de.torvavio.sportapp.db.ExportXmlTask;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.db.ShareHtmlTask;
import de.torvavio.sportapp.util.Permission;
import de.torvavio.sportapp.view.TabActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

abstract public class PlayerListActivity extends TabActivity {
    private final static String TAG = "# PlayerListA";
    private final static String FILE_NAME = "players";
    protected List<PersistenceObject> _playerList;
    protected RecyclerView _playerView;

    /**
     * Opens the player detail screen. A clicked row's view id is passed as "player_id"; a view
     * with NO_ID opens the screen without that extra.
     */
    final protected View.OnClickListener _playerListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final Context context = view.getContext();
            final Intent intent = new Intent(context, PlayerDetailActivity.class);

            if (view.getId() != View.NO_ID)
                intent.putExtra("player_id", (long) view.getId());

            PlayerListActivity.this.startActivity(intent);
        }
    };

    protected void importList() {
        if (Definitions.PRO_VERSION)
            selectFile(getString(R.string.Player));
    }

    private void selectFile(final String fileTitle) {
        if (!Definitions.PRO_VERSION)
            return;

        // The chosen folder may not exist yet, in which case canRead is false and the import stops
        // with a toast.
        final File readDir = getReadDir();

        if (!readDir.canRead()) {
            Toast.makeText(this, "Import failed due to missing read access to device memory", Toast.LENGTH_LONG).show();
            return;
        }

        // Lists only readable regular files whose names end in ".csv"; the filter is
        // case-sensitive, so "X.CSV" is not offered.
        final String[] files = readDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                File file = new File(dir, filename);
                return filename.endsWith(".csv") && file.isFile() && file.canRead();
            }
        });

        // list() returns null if the folder cannot be listed, so both null and an empty result end
        // here.
        if (files == null || files.length < 1) {
            // create toast if no files were found:
            Toast.makeText(this, getString(R.string.MsgNoCsv) + readDir.getAbsolutePath(), Toast.LENGTH_LONG).show();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.Select) + " " + fileTitle + " " + getString(R.string.File))
                .setItems(files, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The file is rebuilt from readDir and the picked name, which is why
                        // readDir and files must be final.
                        File file = new File(readDir, files[which]);
                        readCsvFile(file);
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .setCancelable(false)
                .show();
    }

    /**
     * Prefers Downloads/SportApp when read permission is granted and the folder is readable,
     * creating it so the user can drop files there. Otherwise it falls back to SportApp in the
     * app's private files directory, which is not created here.
     */
    private File getReadDir() {
        File dir = null;

        if (Permission.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            final File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            final File sportApp = new File(download, "/SportApp/");
            sportApp.mkdirs();

            if (sportApp.canRead())
                dir = sportApp;
        }

        // if the public folder is not readable, use app folder:
        if (dir == null)
            dir = new File(this.getFilesDir(), "/SportApp/");

        return dir;
    }

    private void readCsvFile(final File file) {
        if (!Definitions.PRO_VERSION)
            return;

        List<String> importedText = new ArrayList<>();
        BufferedReader reader = null;

        try {
            // Lines are decoded with Definitions.ENCODING, so a file saved in another charset may
            // give wrong characters.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Definitions.ENCODING));

            String line;
            while ((line = reader.readLine()) != null)
                importedText.add(line);
        } catch (Exception e) {
            // parse whatever was read so far
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore close failure
                }
            }
        }

        parseCsvFile(importedText);
    }

    /**
     * Consumes textLines: an optional "sep=" line and the header line are removed, and every
     * remaining line is one player.
     */
    private void parseCsvFile(final List<String> textLines) {
        // nothing to import if the file is empty:
        if (textLines == null || textLines.isEmpty()) {
            Toast.makeText(this, getResources().getQuantityText(R.plurals.items, 0) + " " + getString(R.string.imported), Toast.LENGTH_LONG).show();
            return;
        }

        final String separator = parseSeparator(textLines);
        String headLine = textLines.remove(0);

        final String[] headers1 = Player.CSV_COLS.split(";");
        final ArrayList<Integer> positions = new ArrayList<>(headers1.length);
        // positions gets one slot per header column, all -1, so a column that matches no known
        // header is ignored.
        for (String ignored : headLine.split(Pattern.quote(separator)))
            positions.add(-1);
        parseHeader(headLine, separator, headers1, positions);

        // try other variant if both important columns are missing:
        boolean missing = true;
        for (int p : positions) {
            if (p == 1 || p == 2) {
                missing = false;
                break;
            }
        }

        if (missing) {
            // In this variant index 1 (PREFIX) becomes the first name, 2 (NAME) the last name and
            // 3 (CLUB) the remark. For example, if the first pass matched nothing, the header
            // "id;name;club" gives positions [0, 2, 3], and the row "7;Smith;FC" gives last name
            // "Smith" and remark "FC".
            final String[] headers2 = "ID;PREFIX;NAME;CLUB".split(";");
            parseHeader(headLine, separator, headers2, positions);
            missing = !positions.contains(1) && !positions.contains(2);
        }

        // check if important columns are missing:
        if (missing) {
            Toast.makeText(this, getString(R.string.MsgColMissing, "FIRST, LAST"), Toast.LENGTH_LONG).show();
            return;
        }

        int countDups = 0;
        int countAdds = 0;

        for (String line : textLines) {
            final String[] values = line.split(Pattern.quote(separator));
            final Player player = new Player();

            // Walks columns from right to left, limited to the shorter of row and header, so short
            // rows cannot overrun. If two columns map to the same field, the leftmost is applied
            // last and wins.
            for (int i = Math.min(values.length, positions.size()) - 1; i >= 0; --i) {
                int pos = positions.get(i);

                switch (pos) {
                    case 1:
                        player.setFirstName(values[i].trim());
                        break;
                    case 2:
                        player.setLastName(values[i].trim());
                        break;
                    case 3:
                        player.setRemark(values[i].trim());
                        break;
                    default:
                        break;
                }
            }

            if (player.getFirstName().isEmpty() && player.getLastName().isEmpty())
                continue;   // ignore empty players

            boolean dup = false;

            // A player is a duplicate when its toString equals that of a listed player or of a row
            // added earlier in this import, since new players are appended to _playerList.
            final String s = player.toString();

            for (PersistenceObject item : _playerList) {
                if (s.equals(item.toString())) {
                    dup = true;
                    break;
                }
            }

            if (dup)
                ++countDups;
            else {
                ++countAdds;
                _playerDao.persist(this, player);
                _playerList.add(player);
            }
        }

        // The list is redrawn only when something was added; the toast below always reports both
        // counts.
        if (countAdds > 0)
            fillAdapter(_playerList);

        final StringBuilder sb = new StringBuilder();

        sb.append(getResources().getQuantityString(R.plurals.items, countAdds, countAdds));
        sb.append(' ');
        sb.append(getString(R.string.imported));
        if (countDups > 0) {
            sb.append('\n');
            sb.append(getResources().getQuantityString(R.plurals.duplicates, countDups, countDups));
            sb.append(' ');
            sb.append(getString(R.string.ignored));
        }

        Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Recognises a first line of exactly five characters starting with "sep=" (any case) and uses
     * its last character. For example, "SEP=," gives ",", and that line is removed. Any other
     * first line keeps ';' and is left as the header.
     */
    private String parseSeparator(final List<String> textLines) {
        char separator = ';';

        if (textLines != null && !textLines.isEmpty()) {
            String firstLine = textLines.get(0);

            if (firstLine.toUpperCase().startsWith("sep=".toUpperCase()) && firstLine.length() == 5) {
                separator = firstLine.charAt(firstLine.length() - 1);
                textLines.remove(0);
            }
        }

        return String.valueOf(separator);
    }

    /**
     * For each header column h, stores the index of the first known header that equals it,
     * ignoring case. Columns without a match keep their earlier value, so a second call only adds
     * matches.
     */
    private void parseHeader(final String head, final String sep, final String[] knownHeaders, final ArrayList<Integer> positions) {
        final String[] header = head.split(Pattern.quote(sep));

        for (int h = 0; h < header.length; ++h) {
            final String col = header[h];

            for (int i = 0; i < knownHeaders.length; ++i) {
                if (col.equalsIgnoreCase(knownHeaders[i])) {
                    positions.set(h, i);
                    break;
                }
            }
        }
    }

    private void fillAdapter(final List<PersistenceObject> list) {
        // Passing true to swapAdapter discards the old views before binding the new adapter, and
        // the options menu is rebuilt afterwards.
        _playerView.swapAdapter(new PlayerAdapter(list, _playerListener), true);

        invalidateOptionsMenu();

        if (list == null || list.isEmpty()) {
            Toast.makeText(this,
                    getString(R.string.MsgNoData, getString(R.string.Players)) + "\n\n" + getString(R.string.MsgAddData),
                    Toast.LENGTH_LONG).show();
        }
    }

    protected void exportListCsv() {
        // All exports and the share hand the current _playerList to a task that runs on execute();
        // exports use the base name "players".
        if (Definitions.PRO_VERSION) new ExportCsvTask(this, _playerList, null, FILE_NAME).execute();
    }

    protected void exportListHtml() {
        // The three column titles given here are first name, last name and remark.
        if (Definitions.PRO_VERSION) new ExportHtmlTask(this, _playerList, null, FILE_NAME, getString(R.string.Players),
                new String[] {getString(R.string.FirstName), getString(R.string.LastName), getString(R.string.Remark)}).execute();
    }

    protected void exportListJson() {
        if (Definitions.PRO_VERSION) new ExportJsonTask(this, _playerList, null, FILE_NAME).execute();
    }

    protected void exportListXml() {
        if (Definitions.PRO_VERSION) new ExportXmlTask(this, _playerList, null, FILE_NAME).execute();
    }

    protected void shareListHtml() {
        if (Definitions.PRO_VERSION) new ShareHtmlTask(this, _playerList, getString(R.string.Players),
                new String[] {getString(R.string.FirstName), getString(R.string.LastName), getString(R.string.Remark)}).execute();
    }
}
