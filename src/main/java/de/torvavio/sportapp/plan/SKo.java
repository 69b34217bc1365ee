package de.torvavio.sportapp.plan;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.tournament.Tournament;

import java.util.ArrayList;
import java.util.List;

/**
 * The static view lists are shared with PlanSKoActivity, so only one plan can be in use at a time.
 */
public abstract class SKo extends Ko {

	static float _textSize;
	static float _density;
	/**
	 * Order invariant: each match adds one home view and one guest view, in match order. From
	 * round 1 on, each match adds two result views and lines, so result index k belongs to match
	 * k. The winner view adds the last home view and the final's result view.
	 */
	final static List<TextView> _homeViews = new ArrayList<TextView>();
	final static List<TextView> _guestViews = new ArrayList<TextView>();
	final static List<TextView> _resultViews = new ArrayList<TextView>();
	final static List<View> _resultLines = new ArrayList<View>();

	/**
	 * start an SKo tournament
	 * 
	 * @param context
	 *            context
	 * @param tournament
	 *            Tournament object
	 * @param matchList
	 *            empty list of Match objects
	 * @param entryList
	 *            participants
	 */
	public static void startTournament(Context context, Tournament tournament,
			List<Match> matchList, List<PersistenceObject> entryList) {

		long tournamentId = tournament.getId();

		// smallest power of two that holds all entries, and its number of rounds
		int rounds = 1;
		// Finds the smallest power of two that is at least 2. For example, 5 entries give 8
		// entries and 3 rounds.
		int nofEntries = 2;
		while (nofEntries < entryList.size()) {
			nofEntries *= 2;
			rounds++;
		}

		tournament.setSize(nofEntries);

		// create matches and set remarks
		int matchesPerRound = nofEntries / 2;
		String round = context.getString(R.string.Round) + " ";
		for (int i = 0; i < rounds; i++) {

			for (int j = 0; j < matchesPerRound; j++) {
				// Round i has nofEntries >> (i + 1) matches, numbered from 0. With 8 entries that
				// is 4, 2 and 1, for 7 matches in total.
				Match match = new Match(tournamentId, i, j);
				match.setRemark(round + String.valueOf(i + 1));
				matchList.add(match);
			}

			matchesPerRound /= 2;
		}

		int nof = matchList.size();
		matchList.get(nof - 1).setRemark(context.getString(R.string.Final));
		// nof is 2^rounds - 1, so it is either 1 or at least 3. With a single match there is only
		// the final.
		if (nof > 1) {
			matchList.get(nof - 2).setRemark(
					context.getString(R.string.Semifinal));
			matchList.get(nof - 3).setRemark(
					context.getString(R.string.Semifinal));
		}

		drawElimination(tournament, matchList, entryList);
	}

	/**
	 * finish match
	 * 
	 * @param context
	 *            context
	 * @param tournament
	 *            tournament
	 * @param matchDao
	 *            MatchDAO object
	 * @param match
	 *            match that finished
	 * @param homeId
	 *            entry ID of the home entry
	 * @param guestId
	 *            entry ID of the guest entry
	 */
	public static void matchFinished(Context context, Tournament tournament,
			MatchDAO matchDao, Match match, long homeId, long guestId) {

		int nofEntriesTotal = tournament.getSize();
		int round = match.getRoundNumber();
		int number = match.getMatchNumber();

		EntryDAO dao = EntryDAO.getInstance(context);

		// set rank for loser
		int rank = (nofEntriesTotal >> (round + 1)) + 1;
		setRank(dao, guestId, rank);

		// With a size of 16 there are 4 trailing zeros, so round 3 is the final. The ranks set
		// here overwrite the loser rank set above.
		if (round >= Integer.numberOfTrailingZeros(nofEntriesTotal) - 1) {
			// final
			setRank(dao, homeId, 1);
			setRank(dao, guestId, 2);
			tournament.finish(context);
		} else {
			// The winner moves to match number / 2 of the next round. For example, match 5 of
			// round 0 leads to match 2 of round 1, on the right side.
			boolean left = (number % 2 == 0);
			round++;
			moveEntry(context, tournament, matchDao, homeId, round, number / 2,
					left);
		}

		dao.releaseInstance();
	}

	/**
	 * create the plan
	 * 
	 * @param activity
	 *            activity
	 * @param nofPlayersTotal
	 *            total number of players
	 * @return whole plan that can be drawn on screen
	 */
	static View createPlan(Activity activity, final int nofPlayersTotal) {

		// The static lists are cleared so the indices restart at 0 for the new plan.
		_density = activity.getResources().getDisplayMetrics().density;
		_textSize = new TextView(activity).getTextSize();
		_homeViews.clear();
		_guestViews.clear();
		_resultViews.clear();
		_resultLines.clear();

		LinearLayout viewGroup = new LinearLayout(activity);
		viewGroup.setOrientation(LinearLayout.HORIZONTAL);

		int round = 0;
		int nofMatches = nofPlayersTotal / 2;
		int resultLevel = 0;
		while (nofMatches >= 1) {

			String name = null;
			switch (nofMatches) {
			case 1:
				name = activity.getString(R.string.Final);
				break;

			case 2:
				name = activity.getString(R.string.Semifinal);
				break;

			default:
				name = activity.getString(R.string.Round) + " "
						+ String.valueOf(resultLevel + 1);
			}

			LinearLayout roundLayout = createRound(activity, name, round,
					resultLevel, nofMatches, 1.0f, nofMatches < 2
							&& nofPlayersTotal > 8);
			viewGroup.addView(roundLayout);
			round++;
			resultLevel++;
			nofMatches = nofMatches / 2;
		}

		// small plans show the winner in a column of its own
		if (nofPlayersTotal <= 8) {
			LinearLayout winnerLayout = createWinner(activity, round);
			viewGroup.addView(winnerLayout);
		}

		return viewGroup;
	}

	/**
	 * create a round
	 * 
	 * @param activity
	 *            activity
	 * @param title
	 *            title of the round
	 * @param round
	 *            round number
	 * @param resultLevel
	 *            result level (level 0 has no result)
	 * @param number
	 *            number of matches that should be displayed
	 * @param factor
	 *            the size factor
	 * @param leaveOut
	 *            if true, line and height below the match will not be shown
	 * @return a LinearLayout with the complete round
	 */
	static LinearLayout createRound(Activity activity, String title, int round,
			int resultLevel, int number, float factor, boolean leaveOut) {

		LinearLayout viewGroup = new LinearLayout(activity);
		viewGroup.setOrientation(LinearLayout.VERTICAL);

		// Width 0 with equal weight gives every round column the same width.
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 100.0f);
		viewGroup.setLayoutParams(parms);

		TextView roundName = new TextView(activity);
		roundName.setText(title);
		roundName.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		viewGroup.addView(roundName);

		// An empty TextView acts as a one-line spacer below the title.
		TextView space = new TextView(activity);
		viewGroup.addView(space);

		for (int i = 0; i < number; i++) {

			LinearLayout match = createMatch(activity, round, resultLevel,
					factor, leaveOut);
			viewGroup.addView(match);
		}

		return viewGroup;
	}

	/**
	 * create a match like defined in R.layout.match_ko
	 * 
	 * @param activity
	 *            activity
	 * @param round
	 *            round number
	 * @param resultLevel
	 *            result level (level 0 has no result)
	 * @param factor
	 *            the size factor
	 * @param leaveOut
	 *            if true, line and height below the match will not be shown
	 * @return a completely filled LinearLayout with the match
	 */
	private static LinearLayout createMatch(Activity activity, int round,
			int resultLevel, float factor, boolean leaveOut) {

		LayoutInflater inflater = activity.getLayoutInflater();
		LinearLayout matchLayout = (LinearLayout) inflater.inflate(
				leaveOut ? R.layout.match_ko_final : R.layout.match_ko, null);
		// Padding is 2^round - 1 line units, centring the match between its two feeding matches.
		// Round 0 gets 0 units and round 2 gets 3.
		float normalHeight = (1 << round) - 1;
		float innerHeight = normalHeight * (_textSize + _density * 5.0f);
		int innerPadding = (int) (0.5f + innerHeight);
		matchLayout.setPadding(0, innerPadding, 0, innerPadding);

		self: {
			float height = innerHeight;
			// Adds one line unless leaveOut is set, then rounds the height to the nearest pixel.
			if (!leaveOut) {
				height += _textSize + _density * 4.0f;
			}

			height *= factor;
			int middleHeight = (int) (height + 0.5);
			View line0 = matchLayout.findViewById(R.id.middle0);
			LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) line0
					.getLayoutParams();
			parms.height = middleHeight;
			line0.setLayoutParams(parms);

			View line1 = matchLayout.findViewById(R.id.middle1);
			parms = (LinearLayout.LayoutParams) line1.getLayoutParams();
			parms.height = middleHeight;
			line1.setLayoutParams(parms);
		}

		_homeViews.add(matchLayout.findViewById(R.id.home));
		_guestViews.add(matchLayout.findViewById(R.id.guest));

		TextView view = matchLayout.findViewById(R.id.home_result);
		float textSize = view.getTextSize();
		// getTextSize is in pixels, while setTextSize(float) takes sp. Dividing by density
		// converts the size, then the result is made 2 units smaller.
		view.setTextSize(textSize / _density - 2.0f);

		view = matchLayout.findViewById(R.id.guest_result);
		textSize = view.getTextSize();
		view.setTextSize(textSize / _density - 2.0f);

		// Round 0 has no result fields. A match's two result fields show the results of its two
		// feeding matches.
		if (resultLevel > 0) {
			_resultLines.add(matchLayout.findViewById(R.id.home_line));
			_resultViews.add((TextView) matchLayout
					.findViewById(R.id.home_result));

			_resultLines.add(matchLayout.findViewById(R.id.guest_line));
			_resultViews.add((TextView) matchLayout
					.findViewById(R.id.guest_result));
		}

		// The winner's views are appended right after the final's own views, keeping the lists
		// index-aligned.
		if (leaveOut) {

			_homeViews.add(matchLayout.findViewById(R.id.winner));
			_resultLines.add(matchLayout.findViewById(R.id.winner_line));

			view = matchLayout.findViewById(R.id.winner_result);
			textSize = view.getTextSize();
			view.setTextSize(textSize / _density - 2.0f);
			_resultViews.add(view);
		}

		return matchLayout;
	}

	/**
	 * create a layout for the winner
	 * 
	 * @param activity
	 *            activity
	 * @param round
	 *            round number
	 * @return layout with the winner
	 */
	private static LinearLayout createWinner(Activity activity, int round) {

		LayoutInflater inflater = activity.getLayoutInflater();
		LinearLayout winnerLayout = new LinearLayout(activity);
		// Inflating with a root attaches the layout and returns the root, so matchLayout is
		// winnerLayout.
		LinearLayout matchLayout = (LinearLayout) inflater.inflate(
				R.layout.match_ko_winner, winnerLayout);

		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 100.0f);
		matchLayout.setLayoutParams(parms);

		float normalHeight = (1 << round) - 1;
		float innerHeight = normalHeight * (_textSize + _density * 5.0f);
		int innerPadding = (int) (0.5f + innerHeight);
		// Top padding only, so the winner lines up with the final. With 8 players, round is 3,
		// giving 7 line units.
		matchLayout.setPadding(0, innerPadding, 0, 0);

		_homeViews.add(matchLayout.findViewById(R.id.winner));

		TextView view = matchLayout.findViewById(R.id.winner_result);
		float textSize = view.getTextSize();
		view.setTextSize(textSize / _density - 2.0f);
		_resultViews.add(view);

		_resultLines.add(matchLayout.findViewById(R.id.winner_line));

		return matchLayout;
	}
}
