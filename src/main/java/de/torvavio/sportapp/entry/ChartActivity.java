/*
 * Shows tournament standings as tabs of tables. onCreate reads the tournament id from the intent.
 * onResume reloads the tournament, sets the title and clears all tabs, and subclasses then call
 * addTab with ordered ChartRow lists, so the tabs are rebuilt on every resume. Each tab's table is
 * built by a factory when its content is created, and columns the tournament does not use are
 * hidden.
 */
package de.torvavio.sportapp.entry;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.tournament.Tournament;
import de.torvavio.sportapp.view.TabActivity;

import java.util.List;

public abstract class ChartActivity extends TabActivity {
    private static final String TAG = "# ChartA";

    public static final String ARG_TOURNAMENT_ID = "tournament_id";

    Tournament _tournament;
    private long _tournamentId;

    @SuppressWarnings("JavaDoc")
    @Override
    protected void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        initToolbar(true);
        initFloatingButton(false);
        Intent intent = getIntent();
        // Only the id is kept here; the Tournament itself is loaded again in onResume, so the
        // latest stored state is shown.
        _tournamentId = intent.getLongExtra(ARG_TOURNAMENT_ID, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subclasses call super.onResume first and rely on _tournament being set and the old tabs
        // being cleared before they add new ones.
        _tournament = _tournamentDao.get(_tournamentId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(_tournament.getName());
        _tabHost.clearAllTabs();
    }

    void addTab(String label, final List<ChartRow> chartRowList) {
        // The factory runs when the tab content is created and reads _tournament as it is at that
        // moment.
        addTab(label, getResources().getDrawable(R.drawable.ic_equalizer_black_24px), new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                LayoutInflater inflater = getLayoutInflater();
                ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.table_chart_header, new ScrollView(ChartActivity.this));
                TableLayout tabChart = scrollView.findViewById(R.id.table);
                TextView buchholzSchoch = tabChart.findViewById(R.id.buchholz_schoch);
                // the Buchholz/Schoch column only applies to mode 4 with a ranking mode other than 0
                if (_tournament.getMode() != Tournament.SWISS || _tournament.getRankingMode() == Tournament.RANKING_STANDARD) {
                    buchholzSchoch.setVisibility(View.GONE);
                } else if (_tournament.getRankingMode() == Tournament.RANKING_SCHOCH) {
                    buchholzSchoch.setText("Schoch");
                }
                // With fewer than 2 games per match, the games column is hidden here in the header
                // and again in each row below.
                if (_tournament.getNofGamesPerMatch() < 2)
                    tabChart.findViewById(R.id.game).setVisibility(View.GONE);
                // Once any row has a drawn match, every row shows the draw count in the middle so
                // the columns line up. For example, 3 wins, 1 draw and 2 losses read 3:1:2, and
                // without any draws a row reads 3:2.
                boolean drawMatch = false;
                for (ChartRow entry : chartRowList) {
                    drawMatch = entry._matchesRemis > 0;
                    if (drawMatch)
                        break;
                }
                // The same rule applies to drawn games in the games column.
                boolean drawGame = false;
                for (ChartRow entry : chartRowList) {
                    drawGame = entry._gamesRemis > 0;
                    if (drawGame)
                        break;
                }
                // rank counts rows from 1, while rankString holds the text shown, so the first row
                // always shows 1.
                int rank = 1;
                String rankString = "1";
                ChartRow prevEntry = null;

                for (ChartRow entry : chartRowList) {
                    // equal entries share a rank; the next different entry gets its list position
                    if (prevEntry != null) rankString = entry.compareTo(prevEntry) == 0 ? "" : String.valueOf(rank);
                    // Rows are inflated without a parent and then attached to the table by addView
                    // below.
                    TableRow row = (TableRow) inflater.inflate(R.layout.table_chart_row, null);
                    TextView rankView = row.findViewById(R.id.rank);
                    rankView.setText(rankString);
                    TextView entryView = row.findViewById(R.id.entry);
                    entryView.setText(entry._entry.getNames(_tournament.getNofPlayersPerTeam() > 1, '/', true));
                    entryView.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.colorDarkGray));
                    ((TextView) row.findViewById(R.id.score)).setText(String.valueOf(entry._score));
                    ((TextView) row.findViewById(R.id.match)).setText(Definitions.makeString(new String[]{ String.valueOf(entry._matchesPlus), drawMatch ? Definitions.makeString(new String[]{ ":", String.valueOf(entry._matchesRemis)}) : "", ":", String.valueOf(entry._matchesMinus)}));
                    final TextView buchholzSchochView = row.findViewById(R.id.buchholz_schoch);
                    // This is the same condition as for the header, so a row never has a column
                    // its header lacks.
                    if (_tournament.getMode() == Tournament.SWISS && _tournament.getRankingMode() != Tournament.RANKING_STANDARD) {
                        buchholzSchochView.setText(String.valueOf(entry._buchholzSchoch));
                    } else {
                        buchholzSchochView.setVisibility(View.GONE);
                    }
                    final TextView gameView = row.findViewById(R.id.game);
                    if (_tournament.getNofGamesPerMatch() < 2) {
                        gameView.setVisibility(View.GONE);
                    } else {
                        gameView.setText(Definitions.makeString(new String[]{ String.valueOf(entry._gamesPlus), drawGame ? Definitions.makeString(new String[]{ ":", String.valueOf(entry._gamesRemis)}) : "", ":", String.valueOf(entry._gamesMinus)}));
                    }
                    ((TextView) row.findViewById(R.id.point)).setText(Definitions.makeString(new String[]{ String.valueOf(entry._pointsPlus), ":", String.valueOf(entry._pointsMinus) }));
                    tabChart.addView(row);
                    // rank advances on every row, tied or not, which produces the skipped number
                    // after a tie.
                    rank++;
                    prevEntry = entry;
                }
                return scrollView;
            }
        });
    }
}
