package de.torvavio.sportapp.plan;

import android.content.Context;
import android.widget.Toast;

import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.tournament.Tournament;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Draws entries into groups and creates round-robin matches, ordered round by round across all
 * groups.
 */
public abstract class RR {

	private final static String TAG = "# RR";

	// non-instantiable class
	private RR() {

	}

	/**
	 * draw RR tournament
	 * 
	 * @param context
	 *            context
	 * @param tournament
	 *            Tournament object
	 * @param matchList
	 *            resulting list with matches (empty list handed over will be
	 *            filled)
	 * @param entryList
	 *            list of participants
	 */
	public static void startTournament(Context context, Tournament tournament,
			List<Match> matchList, List<PersistenceObject> entryList) {

		int nofEntries = entryList.size();
		int nofGroups = tournament.getSize();
		// Each group needs at least two entries. For example, 7 entries and 4 groups gives 7 / 2 =
		// 3, which is less than 4, so the draw is rejected and matchList stays empty.
		if (nofGroups > nofEntries / 2) {
			Toast.makeText(context,
					context.getString(R.string.TooManyGroups, nofGroups),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Reorders the caller's list. Unseeded entries are later drawn in this shuffled order.
		Collections.shuffle(entryList);

		// reset group numbers
		for (PersistenceObject entryObject : entryList) {
			((Entry) entryObject).setGroupNumber(-1);
		}

		// the number of entries per group
		int entriesPerGroup = nofEntries / nofGroups;
		// Example: 10 entries in 3 groups gives 3 per group and 3 - 1 = 2 small groups. The result
		// is {3, 3, 4}, with the larger groups last. The array then counts each group's remaining
		// free places.
		int nofSmallGroups = nofGroups - nofEntries % nofGroups;
		int[] nofEntriesPerSmallGroup = new int[nofGroups];
		for (int i = 0; i < nofSmallGroups; i++) {
			nofEntriesPerSmallGroup[i] = entriesPerGroup;
		}
		entriesPerGroup++;
		for (int i = nofSmallGroups; i < nofGroups; i++) {
			nofEntriesPerSmallGroup[i] = entriesPerGroup;
		}

		// seed entries
		seedEntries(entryList, nofGroups, nofEntriesPerSmallGroup);

		// draw the remaining entries
		drawEntries(entryList, nofEntriesPerSmallGroup);
		EntryDAO dao = EntryDAO.getInstance(context);
		dao.persist(entryList);
		dao.releaseInstance();

		// create matches
		List<List<Match>> groupMatchList = new ArrayList<List<Match>>(nofGroups);
		int[] matchesPerGroup = new int[nofGroups];
		int nofRounds = 0;
		for (int i = 0; i < nofGroups; i++) {

			List<Match> matchPerGroup = new ArrayList<Match>();
			groupMatchList.add(matchPerGroup);
			matchesPerGroup[i] = createMatches(tournament.getId(), entryList,
					matchPerGroup, i);
			// nofRounds is the largest round count of any group. Smaller groups drop out of the
			// later rounds.
			nofRounds = Math.max(nofRounds, matchesPerGroup[i]);
		}

		// order matches round by round across the groups
		for (int r = 0; r < nofRounds; r++) {

			for (int i = 0; i < nofGroups; i++) {

				// number of rounds in this group
				int nofMatches = matchesPerGroup[i];
				// Skips groups that have no match in round r. This includes groups with fewer than
				// 2 entries (0 rounds), and it keeps the division below from being by zero.
				if (r >= nofMatches) {
					continue;
				}

				List<Match> matchPerGroup = groupMatchList.get(i);

				// the number of matches per round
				int matchesPerRound = matchPerGroup.size() / nofMatches;
				for (int j = 0; j < matchesPerRound; j++) {

					// A group's matches are stored round by round, so round r occupies one
					// contiguous block.
					Match match = matchPerGroup.get(r * matchesPerRound + j);
					matchList.add(match);
				}
			}
		}
	}

	/**
	 * seed entries
	 * 
	 * @param entryList
	 *            initial list of entry objects
	 * @param nofGroups
	 *            number of groups for this tournament
	 * @param nofEntriesPerSmallGroup
	 *            number of entries for the small groups
	 */
	private static void seedEntries(List<PersistenceObject> entryList,
			int nofGroups, int[] nofEntriesPerSmallGroup) {

		// Seeds 1 to nofEntries are placed in ascending order, with entries sharing a seed taken
		// in list order. Groups are filled in snake order, which for 3 groups is
		// 0,1,2,2,1,0,0,1..., skipping full groups. Entries with any other seed are left for
		// drawEntries.
		boolean direction = true;
		int groupNumber = 0;
		int nofEntries = entryList.size();

		// filter the list of entries
		List<Entry> entries = new ArrayList<Entry>(nofEntries);
		for (int i = 1; i <= nofEntries; i++) {

			// filter an entry of this seed
			for (PersistenceObject entryObject : entryList) {

				Entry entry = (Entry) entryObject;
				if (entry.getSeed() == i) {
					entries.add(entry);
				}
			}

			for (;;) {
				if (entries.isEmpty()) {
					break;
				}

				Entry entry = entries.remove(0);
				entry.setGroupNumber(groupNumber);
				nofEntriesPerSmallGroup[groupNumber]--;

				// The last placed entry needs no next group. The search below ends only once it
				// finds a group with a free place.
				if (IntStream.of(nofEntriesPerSmallGroup).sum() == 0) {
					continue;
				}

				for (;;) {
					if (direction) {
						if (groupNumber < nofGroups - 1) {
							groupNumber++;
						} else {
							direction = false;
						}
					} else {
						if (groupNumber > 0) {
							groupNumber--;
						} else {
							direction = true;
						}
					}

					if (nofEntriesPerSmallGroup[groupNumber] >= 1) {
						break;
					}
				}
			}
		}
	}

	/**
	 * draw entries after seeding
	 * 
	 * @param entryList
	 *            initial list of entry objects
	 * @param nofEntriesPerSmallGroup
	 *            number of entries for the small groups
	 */
	private static void drawEntries(List<PersistenceObject> entryList,
			int[] nofEntriesPerSmallGroup) {

		// Fills groups in index order. Because the list was shuffled, the assignment is random.
		// There must be at least as many free places as unassigned entries.
		int groupNumber = 0;
		for (PersistenceObject entryObject : entryList) {

			Entry entry = (Entry) entryObject;
			if (entry.getGroupNumber() != -1) {
				continue;
			}

			while (nofEntriesPerSmallGroup[groupNumber] < 1) {
				groupNumber++;
			}

			entry.setGroupNumber(groupNumber);
			nofEntriesPerSmallGroup[groupNumber]--;
		}
	}

	/**
	 * create matches for a RR match plan
	 * 
	 * @param tournamentId
	 *            ID of the Tournament
	 * @param entryList
	 *            list of entries
	 * @param matchList
	 *            list of matches (handed over content will be maintained)
	 * @param groupNumber
	 *            the number of the group these matches belong to
	 * @return number of rounds
	 */
	private static int createMatches(long tournamentId,
			List<PersistenceObject> entryList, List<Match> matchList,
			int groupNumber) {

		int nof = 0;
		List<Entry> entries = new ArrayList<Entry>(entryList.size());
		for (PersistenceObject entryObject : entryList) {

			Entry entry = (Entry) entryObject;
			if (entry.getGroupNumber() == groupNumber) {
				entries.add(entry);
				nof++;
			}
		}

		// A group with fewer than 2 entries gets no matches and 0 rounds.
		if (nof < 2) {
			return 0;
		}

		// nof ends up even: n for an even entry count, n + 1 for an odd one. The extra index
		// equals entries.size() and acts as a bye. For example, 3 entries give nof = 4 and 3
		// rounds, with one pairing per round skipped below.
		boolean rotate = (nof % 2 == 0);
		if (rotate)
			nof--;

		nof++;
		int matchesPerRound = nof / 2;
		int[] home = new int[matchesPerRound];
		int[] away = new int[matchesPerRound];
		for (int i = 0; i < matchesPerRound; i++) {
			home[i] = nof - i;
			away[i] = i + 1;
		}

		// Position 0 stays fixed while every other index rotates (circle method).
		home[0] = 0;
		int number = 0;

		for (int round = 0; round < nof - 1; round++) {

			for (int i = 0; i < matchesPerRound; i++) {

				int homeId = home[i];
				int awayId = away[i];
				if (homeId >= entries.size() || awayId >= entries.size()) {
					continue;
				}

				Match match = new Match(tournamentId, groupNumber, number);
				match.setHomeId(entries.get(homeId).getId());
				match.setGuestId(entries.get(awayId).getId());
				match.setRemark(String.valueOf(groupNumber + 1) + "."
						+ String.valueOf(round + 1));
				matchList.add(match);
				number++;
			}

			// Example with 4 entries: round 1 pairs 0-1 and 3-2, round 2 pairs 0-2 and 1-3, round
			// 3 pairs 0-3 and 2-1. No rotation happens after the last round, which also covers a
			// single match per round.
			if (round < nof - 2) {
				int tmp = away[0];
				System.arraycopy(away, 1, away, 0, matchesPerRound - 1);
				away[matchesPerRound - 1] = home[matchesPerRound - 1];

				System.arraycopy(home, 1, home, 2, matchesPerRound - 2);
				home[1] = tmp;
			}
		}

		// nof - 1 rounds let every index meet every other index exactly once.
		return nof - 1;
	}

	/**
	 * check if all matches are finished
	 * 
	 * @param context
	 *            context
	 * @param tournament
	 *            tournament
	 */
	public static void matchFinished(Context context, Tournament tournament) {

		MatchDAO matchDao = MatchDAO.getInstance(context);
		List<Match> matchList = matchDao.getAll(tournament.getId());
		matchDao.releaseInstance();

		// The tournament finishes only when every match has status -4. An empty match list
		// finishes it at once.
		for (Match match : matchList) {

			if (match.getStatus() != Match.DONE) {
				return;
			}
		}

		tournament.finish(context);
	}

	/**
	 * delete an entry from the tournament
	 * 
	 * @param context
	 *            context
	 * @param tournament
	 *            tournament
	 * @param entry
	 *            entry
	 */
	public static void deleteEntry(Context context, Tournament tournament, Entry entry) {

		MatchDAO matchDao = MatchDAO.getInstance(context);
		List<Match> matchList = matchDao.getAll(tournament.getId());
		matchDao.releaseInstance();

		long entryId = entry.getId();
		for (Match match : matchList) {

			// Matches with status -4 are not passed to checkFinished.
			if (match.getStatus() == Match.DONE) {
				continue;
			}

			if (match.getHomeId() == entryId || match.getGuestId() == entryId) {
				tournament.checkFinished(context, match);
			}
		}
	}
}
