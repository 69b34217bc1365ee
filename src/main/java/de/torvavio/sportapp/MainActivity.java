/*
 * Sets up the start screen: a navigation drawer and two tabs, one listing tournaments and one
 * listing players. Taps on the floating add button, list items, options menu and drawer entries
 * lead to other screens or to share, web and dialog intents. onCreate counts launches in the
 * default shared preferences, builds the drawer header and toolbar toggle, and offers the landing
 * dialog; onResume rebuilds both tabs from the DAOs each time the screen returns. Tab changes
 * invalidate the options menu, so onPrepareOptionsMenu re-decides the menu groups and the add
 * button for the visible tab. Leaving takes two back presses within three seconds.
 */
package de.torvavio.sportapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.player.PlayerAdapter;
import de.torvavio.sportapp.player.PlayerDetailActivity;
import de.torvavio.sportapp.player.PlayerListActivity;
import de.torvavio.sportapp.tournament.OptionsActivity;
import de.torvavio.sportapp.tournament.TournamentAdapter;
import de.torvavio.sportapp.tournament.TournamentDetailActivity;
import de.torvavio.sportapp.util.FontManager;
import de.torvavio.sportapp.util.PrefActivity;

import java.util.List;

/**
 * Einstiegspunkt.
 */
public class MainActivity extends PlayerListActivity implements NavigationView.OnNavigationItemSelectedListener {

  private static final String FACEBOOK_URL = "https://www.facebook.com/example-page";

  private static final String FEEDBACK_URL = "https://www.vendor.example/feedback.html";

  private static final String TAG = "# MainActivity";

  private static final String WWW_URL = "https://www.vendor.example/app.html";

  /**
   * Drawer holding the navigation view; it also serves as the parent for inflating tab lists and
   * dialog layouts, and is checked in onBackPressed.
   */
  private DrawerLayout _drawer;

  /**
   * Guards landingDialog so the landing prompt is offered at most once per instance of this
   * activity.
   */
  private boolean _first = true;

  /**
   * Time in milliseconds of the last back press that only showed the hint; a second press within
   * 3000 ms of it leaves the screen.
   */
  private long _finishTime;

  /**
   * Launch count read from preferences plus one; while it is 10 or less, both tabs get extra
   * labels (a trophy-with-plus glyph and a "Players" title).
   */
  private int _nofCalls;

  // brauche Zugriff im Adapter
  private List<PersistenceObject> _tournamentList;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    PrefActivity.initPreferences(this);
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    // Anzahl merken
    final SharedPreferences.Editor e = sp.edit();
    // A missing key counts as 0, so the first launch stores 1; each onCreate, including recreation
    // after a configuration change, adds one.
    _nofCalls = sp.getInt("number_of_calls", 0) + 1;
    e.putInt("number_of_calls", _nofCalls);
    e.apply();
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    setContentView(R.layout.activity_main);
    _tabHost = findViewById(R.id.tab_host);
    // setup() must run before any tab is added, which happens later in onResume.
    _tabHost.setup();
    // Menü bei Tabwechsel neu aufbauen
    _tabHost.setOnTabChangedListener(tabId -> invalidateOptionsMenu());
    initToolbar(false);
    final NavigationView navigationView = findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);
    // The header is read by child position: 0 is the icon, 1 the title, 2 the version text;
    // reordering the header's children breaks these casts.
    final LinearLayout header = (LinearLayout) navigationView.getHeaderView(0);
    final ImageView iconView = (ImageView) header.getChildAt(0);
    iconView.setImageResource(Definitions.PRO_VERSION ? R.mipmap.ok_pro : R.mipmap.ok_free);
    final TextView titleView = (TextView) header.getChildAt(1);
    titleView.setText(getString(Definitions.PRO_VERSION ? R.string.app_name_pro : R.string.app_name_free));
    final TextView versionView = (TextView) header.getChildAt(2);
    // The separator overload joins with a space and drops the trailing one, so "Version" and "27"
    // give "Version 27".
    versionView.setText(Definitions.makeString(' ', getString(R.string.Version), "27"));
    _drawer = findViewById(R.id.main_drawer);
    final ActionBarDrawerToggle t = new ActionBarDrawerToggle(this, _drawer, _toolbar, R.string.MenuOpen, R.string.MenuClose);
    _drawer.addDrawerListener(t);
    // syncState aligns the toolbar's drawer indicator with the drawer's current open or closed
    // state.
    t.syncState();
    initFloatingButton(true);
    _addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        final Context context = view.getContext();
        Intent intent = null;
        // Tab 0 opens a new tournament editor and tab 1 a new player editor, matching the order in
        // which onResume adds the tabs.
        switch (_tabHost.getCurrentTab()) {
        case 0:
          intent = new Intent(context, TournamentDetailActivity.class);
          break;
        case 1:
          intent = new Intent(context, PlayerDetailActivity.class);
          break;
        default:
          break;
        }
        startActivity(intent);
      }
    });
    landingDialog();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Löschen
    _tabHost.clearAllTabs();
    // Turnieroptionen
    final LayoutInflater inflater = getLayoutInflater();
    final Context context = this;
    addTab("", null, new TabHost.TabContentFactory() {
      @Override
      public View createTabContent(final String tag) {
        // Kept in a field so introDialog can check for an empty list without querying the DAO
        // again.
        _tournamentList = _tournamentDao.getAll();
        RecyclerView tournamentView = (RecyclerView) inflater.inflate(R.layout.rlist2, _drawer, false);
        tournamentView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        tournamentView.setAdapter(new TournamentAdapter(_tournamentList, new View.OnClickListener() {
          @Override
          public void onClick(final View view) {
            final Intent intent = new Intent(view.getContext(), OptionsActivity.class);
            // The item view's id carries the tournament id; with View.NO_ID no tournament_id extra is
            // sent.
            if (view.getId() != View.NO_ID) {
              // The int view id is widened to long for the extra.
              intent.putExtra("tournament_id", (long) view.getId());
            }
            startActivity(intent);
          }
        }));
        return tournamentView;
      }
    });
    // The first tab is added with an empty label, so its title view is filled with an icon glyph
    // from the Font Awesome typeface instead.
    TextView titleView = _tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
    titleView.setTypeface(FontManager.getFontAwesomeTypeface(this));
    titleView.setText(_nofCalls <= 10 ? R.string.fa_trophy_plus : R.string.fa_trophy);
    // Spieler
    addTab("", ContextCompat.getDrawable(this, R.drawable.ic_person_black_24dp), new TabHost.TabContentFactory() {
      @Override
      public View createTabContent(final String tag) {
        _playerList = _playerDao.getAll();
        _playerView = (RecyclerView) inflater.inflate(R.layout.rlist2, _drawer, false);
        _playerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        PlayerAdapter adapter = new PlayerAdapter(_playerList, _playerListener);
        _playerView.setAdapter(adapter);
        return _playerView;
      }
    });
    // Only for early launches does the player tab get a text title beside its icon; later it shows
    // just the icon.
    if (_nofCalls <= 10) {
      titleView = _tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
      titleView.setText(R.string.Players);
    }
    // Reselects the tab index held in the inherited field after the tabs were rebuilt.
    _tabHost.setCurrentTab(_currentTab);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Returning false here means no options menu is shown in the free build.
    if (!Definitions.PRO_VERSION) {
      return false;
    }
    getMenuInflater().inflate(R.menu.list, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    if (!Definitions.PRO_VERSION) {
      return false;
    }
    switch (_tabHost.getCurrentTab()) {
    case 0:
      menu.setGroupVisible(R.id.group_import, false);
      menu.setGroupVisible(R.id.group_export, false);
      menu.setGroupVisible(R.id.group_share, false);
      // On the tournament tab the add button disappears once the stored count reaches LIMIT (8):
      // with 7 tournaments it is shown, with 8 it is hidden.
      if (_tournamentDao != null && _tournamentDao.getCount() < Definitions.LIMIT) {
        _addButton.show();
      } else {
        _addButton.hide();
      }
      break;
    default:
      menu.setGroupVisible(R.id.group_import, Definitions.PRO_VERSION);
      // Export appears only when the player list is non-empty; the share group is not changed on
      // this tab.
      menu.setGroupVisible(R.id.group_export, Definitions.PRO_VERSION && _playerList.size() > 0);
      _addButton.show();
      break;
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final int id = item.getItemId();
    // Import, export and share items are handled only on the player tab; every other id falls
    // through to navigate.
    if (Definitions.PRO_VERSION) {
      switch (_tabHost.getCurrentTab()) {
      case 0:
        break;
      case 1:
        if (id == R.id.action_import) {
          importList();
          return true;
        } else if (id == R.id.action_export_csv) {
          exportListCsv();
          return true;
        } else if (id == R.id.action_export_html) {
          exportListHtml();
          return true;
        } else if (id == R.id.action_export_xml) {
          exportListXml();
          return true;
        } else if (id == R.id.action_export_json) {
          exportListJson();
          return true;
        } else if (id == R.id.action_share) {
          shareListHtml();
          return true;
        }
        break;
      default:
        break;
      }
    }
    final boolean b = navigate(id);
    // Reports the item as handled if either the base class or navigate handled it.
    return super.onOptionsItemSelected(item) | b;
  }

  @Override
  public void onBackPressed() {
    // An open drawer is closed first; otherwise the first press records the time and shows a hint,
    // and a press within 3000 ms of it goes to the default back handling.
    if (_drawer != null && _drawer.isDrawerOpen(GravityCompat.START)) {
      _drawer.closeDrawer(GravityCompat.START);
    } else if (System.currentTimeMillis() - _finishTime < 3000) {
      super.onBackPressed();
    } else {
      _finishTime = System.currentTimeMillis();
      Toast.makeText(this, getString(R.string.MsgClickTwice), Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public boolean onNavigationItemSelected(final MenuItem item) {
    _drawer.closeDrawer(GravityCompat.START);
    final int id = item.getItemId();
    navigate(id);
    return true;
  }

  /**
   * Maps a drawer or menu item id to an action: the settings screen, or a view intent for one of
   * three web pages, while share and help run directly. Returns true when an intent was started or
   * sharing was shown, and false otherwise, including after the help dialog.
   */
  private boolean navigate(final int id) {
    Intent intent = null;
    if (id == R.id.nav_settings) {
      intent = new Intent(this, PrefActivity.class);
    } else if (id == R.id.nav_www) {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WWW_URL));
    } else if (id == R.id.nav_feedback) {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FEEDBACK_URL));
    } else if (id == R.id.nav_facebook) {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_URL));
    } else if (id == R.id.nav_share) {
      onShare();
      return true;
    } else if (id == R.id.nav_help) {
      introDialog(false);
    }
    if (intent == null) {
      return false;
    }
    startActivity(intent);
    return true;
  }

  private void landingDialog() {
    if (_first) {
      _first = false;
      final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
      // A missing "landing_screen" preference counts as true, so the dialog shows unless it was
      // turned off; its OK button chains into the intro dialog.
      if (sp.getBoolean("landing_screen", true)) {
        final LayoutInflater inflater = getLayoutInflater();
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        final View alertView = inflater.inflate(R.layout.main_landing, _drawer, false);
        b.setView(alertView).setPositiveButton(android.R.string.ok, (dialog, which) -> {
          introDialog(true);
        }).show();
      }
    }
  }

  private void introDialog(final boolean nothingPopulated) {
    // Called with false from the help entry, empty starts true, so the intro always shows; called
    // with true after the landing dialog, it shows only when there are no tournaments and no
    // players.
    boolean empty = !nothingPopulated;
    if (nothingPopulated) {
      // The cached lists are used once the tabs have built them; before that, the DAO counts
      // decide.
      if (_tournamentList == null ? _tournamentDao.getCount() < 1 : _tournamentList.isEmpty()) {
        empty = _playerList == null ? _playerDao.getCount() < 1 : _playerList.isEmpty();
      }
    }
    if (empty) {
      final LayoutInflater inflater = getLayoutInflater();
      final AlertDialog.Builder b = new AlertDialog.Builder(this);
      final View alertView = inflater.inflate(R.layout.main_intro, _drawer, false);
      b.setView(alertView).setPositiveButton(android.R.string.ok, null).show();
    }
  }

  private void onShare() {
    final Intent i = new Intent(Intent.ACTION_SEND);
    i.setType("text/plain");
    // Sends plain text through a system chooser, with the app name as the subject and the share
    // message plus the store link from Definitions as the body.
    i.putExtra(Intent.EXTRA_SUBJECT, "O< " + getString(R.string.app_name));
    i.putExtra(Intent.EXTRA_TEXT, getString(R.string.MsgShare) + "\n\n" + Definitions.GOOGLE_PLAY_URL);
    startActivity(Intent.createChooser(i, getString(R.string.Share)));
  }

  private void createTestData() {
  }
}
