package de.torvavio.sportapp.db;

import androidx.appcompat.app.AppCompatActivity;

import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.player.PlayerDAO;
import de.torvavio.sportapp.tournament.TournamentDAO;

/**
 * Basisklasse für Activities, die auf Datenbanken zugreifen.
 * Beim Fortsetzen der Activity werden die Datenbankzugriffe geholt,
 * beim Pausieren wieder freigegeben.
 */
public abstract class DbActivity extends AppCompatActivity {

	/**
	 * Kennung für LogCat-Ausgaben.
	 */
	private static final String TAG = "### DbA";

	/**
	 * Datenbankzugriff Spieler.
	 */
	protected PlayerDAO    _playerDao;

	/**
	 * Datenbankzugriff Turnier.
	 */
	protected TournamentDAO _tournamentDao;

	/**
	 * Datenbankzugriff Meldung.
	 */
	protected EntryDAO _entryDao;

	/**
	 * Datenbankzugriff Paarungen.
	 */
	protected MatchDAO _matchDao;

	/**
	 * Methode wird beim Erscheinen der Aktivität und der Rückkehr
	 * in den Vordergrund aufgerufen.
	 */
	@Override
	protected void onResume() {
		// The DAOs are fetched only after the base class has resumed, and onPause releases them
		// again, so each resume and pause pair holds one instance of each.
		super.onResume();
		openDatabases();
	}

	/**
	 * Methode wird beim Schliessen der Aktivität oder beim Start einer anderen
	 * Aktivität in den Vordergrund aufgerufen
	 */
	@Override
	protected void onPause() {
		// Released before the base class pauses; from here until the next onResume the getters
		// return null.
		closeDatabases();
		super.onPause();
	}

	/**
	 * Each getInstance call here is matched by one releaseInstance call in closeDatabases.
	 */
	private void openDatabases() {
		_playerDao = PlayerDAO.getInstance(this);
		_tournamentDao = TournamentDAO.getInstance(this);
		_entryDao = EntryDAO.getInstance(this);
		_matchDao = MatchDAO.getInstance(this);
	}

	/**
	 * Releases in reverse order of openDatabases. The fields are cleared so callers see null while
	 * paused, as the getters document, rather than a released instance.
	 */
	private void closeDatabases() {
		_matchDao.releaseInstance();
		_entryDao.releaseInstance();
		_tournamentDao.releaseInstance();
		_playerDao.releaseInstance();
		_matchDao = null;
		_entryDao = null;
		_tournamentDao = null;
		_playerDao = null;
	}

	/**
	 * Datenbankzugriff Spieler.
	 *
	 * @return liefert Instanz des Datenbankzugriffs
	 *         oder null, solange die Activity pausiert ist
	 */
	public PlayerDAO getPlayerDao() {
		return _playerDao;
	}

	/**
	 * Datenbankzugriff Turnier.
	 *
	 * @return 	liefert Instanz des Datenbankzugriffs
	 * 			oder null, solange die Activity pausiert ist
	 */
	public TournamentDAO getTournamentDao() {
		return _tournamentDao;
	}

	/**
	 * Datenbankzugriff Meldung.
	 *
	 * @return 	liefert Instanz des Datenbankzugriffs
	 * 			oder null, solange die Activity pausiert ist
	 */
	public EntryDAO getEntryDao() {
		return _entryDao;
	}

	/**
	 * Datenbankzugriff Paarungen.
	 *
	 * @return 	liefert Instanz des Datenbankzugriffs
	 * 			oder null, solange die Activity pausiert ist
	 */
	public MatchDAO getMatchDao() {
		return _matchDao;
	}
}
