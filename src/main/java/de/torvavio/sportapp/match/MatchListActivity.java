/*
 * Lists a tournament's matches in up to three tabs (ready, running and finished) and lets the user
 * assign a court to a ready match or open a match in MatchDetailActivity. onCreate builds the tabs
 * once. Each onResume reloads the tournament, its entries and its matches, sorts the matches by
 * status into three lists and binds each list to its own MatchAdapter. The lists and the entry map
 * are shared state: the adapter reads entry court numbers to gray out busy players, and
 * handleReady moves a match from the ready list to the running list and updates both adapters and
 * tab titles. onPause saves the selected tab so that the next onResume can restore it.
 */
package de.torvavio.sportapp.match;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.Definitions;
import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.sport.Sport;
import de.torvavio.sportapp.sport.SportManager;
import de.torvavio.sportapp.tournament.Tournament;
import de.torvavio.sportapp.util.PrefActivity;
import de.torvavio.sportapp.view.Dialog;
import de.torvavio.sportapp.view.SportActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MatchListActivity extends SportActivity {

  private static final String TAG = "# MatchListA";

  /**
   * Intent extra holding the tournament id, which is also passed on to MatchDetailActivity.
   */
  public static final String ARG_TOURNAMENT_ID = "tournament_id";

  private Tournament _tournament;
  private long _tournamentId;
  /**
   * Court count from the preferences; a value above zero enables the ready tab and court
   * assignment.
   */
  private int _nofCourts;

  private TabHost _tabHost;
  private TextView _readyTitle;
  private TextView _runningTitle;
  private TextView _doneTitle;
  /**
   * These lists are cleared and refilled in place rather than replaced, because the adapters hold
   * references to them and handleReady edits them directly.
   */
  private final List<Match> _readyList = new ArrayList<>();
  private final List<Match> _runningList = new ArrayList<>();
  private final List<Match> _doneList = new ArrayList<>();
  /**
   * Entries of the tournament, keyed by id; an entry's court number is non-zero only while it is
   * on a court.
   */
  private final LongSparseArray<Entry> _entryMap = new LongSparseArray<>();
  private MatchAdapter _readyAdapter;
  private MatchAdapter _runningAdapter;

  /**
   * Tab saved in onPause; it stays -1 until the first pause.
   */
  private int _currentTab = -1;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    // Falls back to -1 when the extra is missing.
    _tournamentId = intent.getLongExtra(ARG_TOURNAMENT_ID, -1);
    setContentView(R.layout.activity_match_list);

    initToolbar(true);
    initFloatingButton(false);
    // The title views are looked up by position, so the running and finished tabs sit at indexes 1
    // and 2 when courts exist and at 0 and 1 when they don't.
    int index = 0;
    _nofCourts = PrefActivity.getIntPreference(this, "number_of_courts", "0");
    _tabHost = findViewById(R.id.tabHost);
    _tabHost.setup();
    // the "ready" tab only exists when courts are assigned
    if (_nofCourts > 0) {
      _tabHost.addTab(_tabHost.newTabSpec("").setIndicator("0").setContent(R.id.list0));
      _readyTitle = _tabHost.getTabWidget().getChildAt(index).findViewById(android.R.id.title);
      index++;
    }
    _tabHost.addTab(_tabHost.newTabSpec("").setIndicator("1").setContent(R.id.list1));
    _runningTitle = _tabHost.getTabWidget().getChildAt(index).findViewById(android.R.id.title);
    index++;
    _tabHost.addTab(_tabHost.newTabSpec("").setIndicator("2").setContent(R.id.list2));
    _doneTitle = _tabHost.getTabWidget().getChildAt(index).findViewById(android.R.id.title);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Everything is reloaded on each resume, so the lists show the stored state after returning
    // from another screen.
    _tournament = _tournamentDao.get(_tournamentId);
    if (_tournament == null) {
      throw new AssertionError("Unknown Tournament");
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(_tournament.getName());
    }

    List<? extends PersistenceObject> entryList = _entryDao.getAllWithRounds(_tournamentId);
    int round;
    _entryMap.clear();
    for (PersistenceObject object : entryList) {
      Entry entry = (Entry) object;
      // Court numbers are reset here and set again below from the running matches, so an entry
      // counts as busy only while one of its matches runs.
      entry.setCourtNumber(0);
      _entryMap.put(object.getId(), entry);
    }
    List<Match> list = _matchDao.getAll(_tournamentId);
    if (!list.isEmpty()) {
      int mode = _tournament.getMode();
      // in these modes only the matches of the last round are listed
      if (mode == Tournament.SWISS || mode == Tournament.MELEE) {
        // The round of the last returned match counts as the current round. For example, if it is
        // 2, matches of rounds 0 and 1 are dropped and the title shows round 3, because the number
        // is shown plus one.
        int lastRound = list.get(list.size() - 1).getRoundNumber();
        Iterator<Match> it = list.iterator();
        while (it.hasNext()) {
          round = it.next().getRoundNumber();
          if (round != lastRound) {
            it.remove();
          }
        }
        if (actionBar != null) {
          actionBar.setTitle(_tournament.getName() + " (" + getString(R.string.Round) + " " +
                             (lastRound + 1) + ")");
        }
      }
    }
    _readyList.clear();
    _runningList.clear();
    _doneList.clear();
    int status;
    // Without courts, ready matches go straight to the running list. A running match marks both of
    // its entries with its court, which expects both ids to be in the entry map.
    for (Match match : list) {
      status = match.getStatus();
      switch (status) {
      case Match.DONE:
        _doneList.add(match);
        break;
      case Match.RUNNING:
        _runningList.add(match);
        _entryMap.get(match.getHomeId()).setCourtNumber(match.getCourtNumber());
        _entryMap.get(match.getGuestId()).setCourtNumber(match.getCourtNumber());
        break;
      case Match.READY:
        if (_nofCourts > 0) {
          _readyList.add(match);
        } else {
          _runningList.add(match);
        }
        break;
      default:
        break;
      }
    }
    Resources resources = getResources();
    // One decoration object is shared by all three lists, and each list receives it only once.
    DividerItemDecoration itemDecorator = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);

    if (_nofCourts > 0) {
      // New adapters are made on every resume; the ready and running adapters are kept in fields
      // so handleReady can notify them.
      _readyAdapter = new MatchAdapter(_readyList);
      RecyclerView readyView = findViewById(R.id.list0);
      // The list keeps its divider from an earlier resume.
      if (readyView.getItemDecorationCount() == 0) {
        readyView.addItemDecoration(itemDecorator);
      }
      readyView.setAdapter(_readyAdapter);
      // A non-empty list shows its count in the title, for example "Ready [3]"; an empty list
      // shows the plain word.
      if (_readyList.isEmpty()) {
        _readyTitle.setText(resources.getString(R.string.Ready));
      } else {
        _readyTitle.setText(
          Definitions.makeString(resources.getString(R.string.Ready), " [", String.valueOf(_readyList.size()), "]")
        );
      }
    }
    _runningAdapter = new MatchAdapter(_runningList);
    RecyclerView runningView = findViewById(R.id.list1);
    if (runningView.getItemDecorationCount() == 0) {
      runningView.addItemDecoration(itemDecorator);
    }
    runningView.setAdapter(_runningAdapter);
    if (_runningList.isEmpty()) {
      _runningTitle.setText(resources.getString(R.string.Running));
    } else {
      _runningTitle.setText(
        Definitions.makeString(resources.getString(R.string.Running), " [", String.valueOf(_runningList.size()), "]")
      );
    }
    MatchAdapter doneAdapter = new MatchAdapter(_doneList);
    RecyclerView doneView = findViewById(R.id.list2);
    if (doneView.getItemDecorationCount() == 0) {
      doneView.addItemDecoration(itemDecorator);
    }
    doneView.setAdapter(doneAdapter);
    if (_doneList.isEmpty()) {
      _doneTitle.setText(resources.getString(R.string.Finished));
    } else {
      _doneTitle.setText(
        Definitions.makeString(resources.getString(R.string.Finished), " [", String.valueOf(_doneList.size()), "]")
      );
    }
    // On the first resume (-1), or when tab 0 was left, setFocus chooses the tab; any later tab is
    // restored as it was left.
    if (_currentTab < 1) {
      setFocus();
    } else {
      _tabHost.setCurrentTab(_currentTab);
    }
  }

  @Override
  protected void onPause() {
    // The tab is read before the base pause so that the next onResume can restore it.
    _currentTab = _tabHost.getCurrentTab();
    super.onPause();
  }

  /**
   * With courts, the running tab (1) is chosen if it has matches, then the ready tab (0),
   * otherwise the finished tab (2). Without courts, the running tab (0) is chosen unless it is
   * empty, in which case the finished tab (1) is shown.
   */
  private void setFocus() {
    if (_nofCourts > 0) {
      if (!_runningList.isEmpty()) {
        _tabHost.setCurrentTab(1);
      } else if (!_readyList.isEmpty()) {
        _tabHost.setCurrentTab(0);
      } else {
        _tabHost.setCurrentTab(2);
      }
    } else {
      _tabHost.setCurrentTab(_runningList.isEmpty() ? 1 : 0);
    }
  }

  private void handleReady(final Match match) {
    // The dialog offers courts 1 up to the preference value, capped at MAX_NUMBER_OF_COURTS; the
    // preference is read again here instead of using _nofCourts.
    int maxCourts = Math.min(Definitions.MAX_NUMBER_OF_COURTS,
                           PrefActivity.getIntPreference(this, "number_of_courts", "0"));
    Sport sport = SportManager.getSport(SportManager.DEFAULT_SPORT);
    GridView grid = new GridView(this);
    AlertDialog.Builder builder = Dialog.createNumberDialog(
      this,
      getString(R.string.Select) + " " + getString(sport.getPhraseId(R.string.Court)),
      1,
      maxCourts,
      grid
    );
    builder.setNegativeButton(android.R.string.cancel, null);
    // The dialog is kept in a final local so that the grid listener can close it.
    final AlertDialog dialog = builder.show();
    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, final View gridView, final int position, final long id) {
        // Grid positions start at 0, so position 2 means court 3.
        match.setCourtNumber(position +1);
        _matchDao.persist(gridView.getContext(), match);
        // Marking both entries busy grays their names in other ready rows and stops select from
        // giving them a second court.
        _entryMap.get(match.getHomeId()).setCourtNumber(match.getCourtNumber());
        _entryMap.get(match.getGuestId()).setCourtNumber(match.getCourtNumber());
        // The match moves between the in-memory lists here, and both adapters are notified so that
        // both tabs redraw.
        _readyList.remove(match);
        _readyAdapter.notifyDataSetChanged();
        _runningList.add(match);
        _runningAdapter.notifyDataSetChanged();
        Resources resources = getResources();
        // Once the last ready match has left, the running tab (index 1 when courts exist) is
        // shown.
        if (_readyList.isEmpty()) {
          _readyTitle.setText(resources.getString(R.string.Ready));
          _tabHost.setCurrentTab(1);
        } else {
          _readyTitle.setText(
            Definitions.makeString(resources.getString(R.string.Ready), " [", String.valueOf(_readyList.size()), "]")
          );
        }
        _runningTitle.setText(
          Definitions.makeString(resources.getString(R.string.Running), " [", String.valueOf(_runningList.size()), "]")
        );
        dialog.cancel();
        dialog.dismiss();
      }
    });
  }

  private void handleRunning(Match match) {
    Intent intent = new Intent(this, MatchDetailActivity.class);
    intent.putExtra(MatchDetailActivity.ARG_MATCH_ID, match.getId());
    intent.putExtra(ARG_TOURNAMENT_ID, _tournament.getId());
    startActivity(intent);
  }

  private void handleDone(Match match) {
    handleRunning(match);
  }

  /**
   * Shows one of the three match lists as rows with court, both names, result and remark, and
   * handles a tap on a row according to the match status.
   */
  private class MatchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "# MatchAdapter";

    /**
     * Holds the list passed in, not a copy, so edits made by handleReady appear after
     * notifyDataSetChanged.
     */
    private final List<Match> _matchList;

    MatchAdapter(final List<Match> matchList) {
      _matchList = matchList;
    }

    @Override
    public int getItemCount() {
      return _matchList.size();
    }

    @Override
    public MatchViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
      View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_content_match, parent, false);
      return new MatchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
      final Match match = _matchList.get(holder.getAdapterPosition());
      final int status = match.getStatus();
      final int winner;
      // Only rows of the finished list get a winner: 0 makes the home name bold, 1 makes the guest
      // name bold, and -1 bolds neither.
      if (_matchList.equals(_doneList)) {
        winner = match.getWinner(_tournament.getNofGamesPerMatch());
      } else {
        winner = -1;
      }
      final MatchViewHolder vh = (MatchViewHolder) holder;
      vh._object = match;
      // The court number appears only for running matches; GONE frees its space in all other
      // cases.
      if (vh._courtView != null) {
        if (status == Match.RUNNING) {
          vh._courtView.setVisibility(View.VISIBLE);
          vh._courtView.setText(String.valueOf(match.getCourtNumber()));
        } else {
          vh._courtView.setVisibility(View.GONE);
        }
      }
      // Passed to getNames together with a line break as the separator.
      final boolean doublesOrTeams = _tournament.getNofPlayersPerTeam() > 1;
      if (vh._homeView != null) {
        long id = match.getHomeId();
        // A reused row still shows its last match: clear the name, hint, bold and gray first.
        vh._homeView.setText(null);
        vh._homeView.setHint(null);
        vh._homeView.setTypeface(null, Typeface.NORMAL);
        vh._homeView.setTextColor(vh._nameColors);
        // An id of -1 leaves the name blank; a bye is shown as a hint rather than as text.
        if (id == -1L) { // no entry
          vh._homeView.setText(null);
        } else if (id == Match.BYE) {
          vh._homeView.setHint(getString(R.string.Bye));
        } else {
          id = match.getHomeId();
          final Entry entry = _entryMap.get(id);
          if (entry != null) {
            vh._homeView.setText(entry.getNames(doublesOrTeams, '\n', true));
            if (winner == 0) {
              vh._homeView.setTypeface(null, Typeface.BOLD);
            }
            // In the ready tab, a name is grayed when that entry already has a court, meaning it
            // is playing another match.
            if (_matchList.equals(_readyList)) {
              if (entry.getCourtNumber() > 0) {
                vh._homeView.setTextColor(ContextCompat.getColor(MatchListActivity.this, R.color.colorGray));
              }
            }
          }
        }
      }
      // Same steps as the home side, except that winner 1 makes this name bold.
      if (vh._guestView != null) {
        long id = match.getGuestId();
        vh._guestView.setText(null);
        vh._guestView.setHint(null);
        vh._guestView.setTypeface(null, Typeface.NORMAL);
        vh._guestView.setTextColor(vh._nameColors);
        if (id == -1L) { // no entry
          vh._guestView.setText(null);
        } else if (id == Match.BYE) {
          vh._guestView.setHint(getString(R.string.Bye));
        } else {
          id = match.getGuestId();
          final Entry entry =  _entryMap.get(id);
          if (entry != null) {
            vh._guestView.setText(entry.getNames(doublesOrTeams, '\n', true));
            if (winner == 1) {
              vh._guestView.setTypeface(null, Typeface.BOLD);
            }
            if (_matchList.equals(_readyList)) {
              if (entry.getCourtNumber() > 0) {
                vh._guestView.setTextColor(ContextCompat.getColor(MatchListActivity.this, R.color.colorGray));
              }
            }
          }
        }
      }
      if (vh._resultView != null) {
        // A walkover is shown as a hint. A result string appears only when neither side is a bye,
        // so a bye match shows nothing. INVISIBLE keeps the column's width for every other status.
        if (status == Match.RUNNING || status == Match.DONE) {
          vh._resultView.setVisibility(View.VISIBLE);
          vh._resultView.setGravity(Gravity.CENTER_HORIZONTAL);
          vh._resultView.setText(null);
          vh._resultView.setHint(null);
          if (match.getWalkover() > 0) {
            vh._resultView.setHint(getString(R.string.Walkover));
          } else if (match.getHomeId() != Match.BYE &&
                     match.getGuestId() != Match.BYE) {
            vh._resultView.setText(match.getResultString(_tournament.getNofGamesPerMatch()));
          }
        } else {
          vh._resultView.setVisibility(View.INVISIBLE);
        }
      }
      if (vh._remarkView != null) {
        // The remark is shown as a hint; a null remark clears it.
        vh._remarkView.setHint(match.getRemark());
      }
      // Odd rounds get a tinted background so that rounds alternate: for example, round 1 is
      // tinted while rounds 0 and 2 stay transparent.
      holder.itemView.setBackgroundResource(
        (match.getRoundNumber() % 2) == 1 ? R.color.colorOdd : android.R.color.transparent
      );
      // The listener is set again on each bind, so a reused row acts on the match it shows now.
      vh.itemView.setOnClickListener(view -> select(match));
    }

    /**
     * For a READY match with courts, the court dialog opens only when both entries are known and
     * neither has a court. Without courts, a READY match opens the detail screen, just as RUNNING
     * and DONE matches do.
     */
    void select(Match match) {
      switch (match.getStatus()) {
      case Match.READY:
        if (_nofCourts > 0) {
          Entry home = _entryMap.get(match.getHomeId());
          if (home != null) {
            Entry guest = _entryMap.get(match.getGuestId());
            if (guest != null) {
              if (home.getCourtNumber() < 1 && guest.getCourtNumber() < 1) {
                handleReady(match);
              }
            }
          }
        } else {
          handleRunning(match);
        }
        break;
      case Match.RUNNING:
        handleRunning(match);
        break;
      case Match.DONE:
        handleDone(match);
        break;
      default:
        break;
      }
    }

  } // end of MatchAdapter

}
