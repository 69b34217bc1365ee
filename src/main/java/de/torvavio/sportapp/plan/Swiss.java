/*
 * Runs the Swiss-system tournament plan. startTournament uses Swiss1 to draw the opening round
 * while the tournament is still boarding, and otherwise hands the next round to Swiss2; both fill
 * the caller's list with Match objects. matchFinished is called after a result is entered: once
 * every stored match is DONE, it passes the latest round to finishRound, which counts byes and
 * special points. finishTournament then ranks the entries and calls tournament.finish. deleteEntry
 * turns a removed entry's open first-round matches into byes. Entries and matches are read and
 * written through the EntryDAO and MatchDAO instances, each obtained and released around its use.
 */
package de.torvavio.sportapp.plan;

import android.content.Context;

import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.ChartRow;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.entry.EntryDAO;
import de.torvavio.sportapp.match.Match;
import de.torvavio.sportapp.match.MatchDAO;
import de.torvavio.sportapp.tournament.Tournament;

import java.util.ArrayList;
import java.util.List;

public abstract class Swiss
{
  private static final String TAG= "# Swiss1";

  public static void startTournament(Context context, Tournament tournament, List<Match> newMatchList, List<PersistenceObject> entryList)
  {
    if (tournament.getStatus()==Tournament.BOARDING)
    {
      // Half the entry count, rounded up, gives the number of first-round matches, e.g. 7 entries
      // give 4 matches, whose last guest slot Swiss1.draw turns into a bye; setSize stores that
      // match count on the tournament.
      int size= (entryList.size() + 1)/2 ;
      tournament.setSize(size);
      createMatches(context, size, 0, tournament.getId(), newMatchList);
      Swiss1 swiss1= new Swiss1(newMatchList, entryList);
      swiss1.draw();
    }
    else
    {
      Swiss2 swiss2= new Swiss2(context, tournament, newMatchList);
      swiss2.draw();
    }
  }

  static void createMatches(Context context, int nofMatches, int roundNo, long tournamentId, List<Match> matchList)
  {
    // The label is one-based: roundNo 0 gives the round label followed by 1.
    String remark= context.getString(R.string.Round) + " " + String.valueOf(roundNo + 1);
    for (int matchNo= 0; matchNo < nofMatches; matchNo++)
    {
      Match match= new Match(tournamentId, roundNo, matchNo);
      match.setRemark(remark);
      matchList.add(match);
    }
  }

  //	check whether this was the last match of the round
  public static void matchFinished(Context context, Tournament tournament)
  {
    MatchDAO matchDAO= MatchDAO.getInstance(context);
    List<PersistenceObject> allMatchList= matchDAO.getAll(tournament.getId());
    matchDAO.releaseInstance();

    // Returns with no effect while any match of the tournament, in any round, is not DONE, so only
    // the call that closes the last open match goes on to finish the round.
    for (PersistenceObject object : allMatchList)
    {
      Match match= (Match) object;
      if (match.getStatus() != Match.DONE) return;
    }

    //	the current round is taken from the last match in list
    int tmpRoundNo= ((Match) allMatchList.get(allMatchList.size() - 1)).getRoundNumber();
    List<Match> matchList= new ArrayList<>();
    for (PersistenceObject object : allMatchList)
    {
      Match match= (Match) object;
      // The >= keeps every match of the latest round and drops earlier rounds, so their byes and
      // special points are not counted a second time.
      if (match.getRoundNumber() >= tmpRoundNo) matchList.add(match);
    }

    finishRound(context, tournament, matchList);
  }

  //	count the byes and add special points for direct encounters of entries with different score
  private static void finishRound(Context context, Tournament tournament, List<Match> matchList)
  {
    // One EntryDAO instance serves both passes below and is released before finishTournament
    // fetches its own.
    EntryDAO entryDAO= EntryDAO.getInstance(context);
    List<PersistenceObject> allEntryList= entryDAO.getAll(tournament.getId());

    //  get the byes
    for (Match match : matchList)
    {
      long homeId= match.getHomeId();
      long guestId= match.getGuestId();

      // A bye counts only for the real entry (id above zero) on the other side; a slot pair of BYE
      // and an empty or non-positive id adds nothing.
      if      (homeId==Match.BYE) { if (guestId>0) { entryBye(guestId, allEntryList, entryDAO); } }
      else if (guestId==Match.BYE) { if (homeId>0) { entryBye(homeId, allEntryList, entryDAO); } }
    }

    //	add special points for direct encounters
    int roundNo= matchList.get(0).getRoundNumber();
    // Round 0 has no earlier standings, so special points start with the second round. The chart
    // is built up to roundNo - 1, the same argument Swiss2.draw uses when it pairs that round,
    // i.e. the scores the two had when they were drawn together.
    if (roundNo > 0) {

      List<ChartRow> chartList= ChartRow.getChartData(context, tournament, -1, roundNo - 1, 1, 0);
      for (Match match : matchList)
      {
        long homeId= match.getHomeId();
        long guestId= match.getGuestId();
        if (homeId > 0 && guestId > 0) {
          ChartRow home= null;
          for (ChartRow row : chartList)
          {
            if (row._entry.getId() == homeId)
            {
              home= row;
              break;
            }
          }

          if (home != null) {
            ChartRow guest= null;
            for (ChartRow row : chartList)
            {
              if (row._entry.getId() == guestId)
              {
                guest= row;
                break;
              }
            }

            if (guest != null) {
              // Both entries get one special point whenever their scores differed, whoever won;
              // pairs that met on equal scores get none. The Entry objects changed here are those
              // held by the chart rows, not the ones in allEntryList.
              if (home._score != guest._score) {
                Entry homeEntry= home._entry;
                Entry guestEntry= guest._entry;

                homeEntry.setNofSpecial(homeEntry.getNofSpecial() + 1);
                guestEntry.setNofSpecial(guestEntry.getNofSpecial() + 1);
                entryDAO.persist(homeEntry);
                entryDAO.persist(guestEntry);
              }
            }
          }
        }
      }
    }

    entryDAO.releaseInstance();

    // Ranking and tournament.finish run after every completed round, not only after a last one.
    finishTournament(context, tournament);
  }

  private static void entryBye(long id, List<PersistenceObject> allEntryList, EntryDAO entryDAO)
  {
    // Looks the entry up in the list finishRound loaded once and adds one to its bye count.
    Entry entry= (Entry) findId(allEntryList, id);
    if (entry!=null)
    {
      entry.setNofByes(entry.getNofByes() + 1);
    }
    entryDAO.persist(entry);
  }

  private static void finishTournament(Context context, Tournament tournament)
  {
    List<ChartRow> chartList= ChartRow.getChartData(context, tournament, -1, -1, 1, 0);

    EntryDAO entryDAO=  EntryDAO.getInstance(context);

    ChartRow lastRow= null;
    // Walks the whole-tournament chart in its order. rank only moves to the current position when
    // row.compareTo(lastRow) is negative, so rows comparing equal share a rank and the next
    // distinct row skips ahead; e.g. three rows where the second equals the first get ranks 1, 1,
    // 3.
    int rank= 1;
    int index= 1;
    for (ChartRow row : chartList)
    {
      Entry entry= row._entry;
      if (lastRow!=null && row.compareTo(lastRow)<0) rank= index;
      entry.setRank(rank);
      entryDAO.persist(entry);
      index++;
      lastRow= row;
    }
    entryDAO.releaseInstance();

    tournament.finish(context);
  }

  //	Delete given entry from tournament (either Swiss1 or Swiss2)
  public static void deleteEntry(Context context, Tournament tournament, Entry entry)
  {
    MatchDAO matchDAO= MatchDAO.getInstance(context);
    List<PersistenceObject> matchList= matchDAO.getAll(tournament.getId());
    matchDAO.releaseInstance();

    long entryId= entry.getId();
    for (PersistenceObject object : matchList)
    {
      Match match= (Match) object;

      // Only unfinished matches involving the entry are touched; finished results stay as played.
      if (match.getStatus() != Match.DONE && (match.getHomeId() == entryId || match.getGuestId() == entryId))
      {
        if (match.getRoundNumber() == 0)  //	first round: replace the entry by a bye
        {
          if (match.getHomeId() == entryId)  match.setHomeId(Match.BYE);
          else if (match.getGuestId() == entryId)  match.setGuestId(Match.BYE);
        }

        // Later-round matches keep the entry's id and are only passed to checkFinished.
        tournament.checkFinished(context, match);
      }
    } //	for all matches
  }

  ////////////////////////////////////////////////////////////////////////
  // Auxiliary methods
  ////////////////////////////////////////////////////////////////////////
  static PersistenceObject findId(List<PersistenceObject> allEntryList, long id)
  {
    // Linear search by id; yields the first object with that id, or null when none has it.
    PersistenceObject ret= null;
    for (PersistenceObject object : allEntryList)
    {
      if (object.getId() == id)
      {
        ret= object;
        break;
      }
    }

    return ret;
  }
}
