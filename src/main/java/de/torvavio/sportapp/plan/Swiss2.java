/*
 * Draws a later Swiss round from the standings after the previous round. draw builds an
 * already-played matrix and score pools from the chart, then drawByPool pairs rows by setting each
 * ChartRow's _opponent: -1 means unpaired, -88 marks the bye, and any other value is the partner's
 * _rank, which fillMatches uses as an index into _chartList. drawPool works through the pools in
 * order with backtracking, letting unpaired rows drop into the next pool, and findMatch searches
 * pairings inside one group. Only when the draw succeeds does fillMatches turn the pairings into
 * Match objects; otherwise a dialog reports that no draw is possible.
 */
package de.torvavio.sportapp.plan;

import android.app.AlertDialog;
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
import java.util.Collections;
import java.util.List;

class Swiss2
{
  private static final String TAG= "# Swiss2";

  private final Context _context;
  private final Tournament _tournament;
  private final List<Match> _matchList;


  private int _nofEntries;
  private int _roundNo;
  private List<ChartRow> _chartList;
  private List<List<ChartRow>> _poolList;
  private boolean[][] _alreadyPlayed;

  Swiss2(Context context, Tournament tournament, List<Match> matchList)
  {
    _context= context;
    _tournament= tournament;
    _matchList= matchList;
  }

  public void draw()
  {
    MatchDAO matchDAO= MatchDAO.getInstance(_context);
    List<PersistenceObject> persistenceList= matchDAO.getAll(_tournament.getId());
    matchDAO.releaseInstance();

    // The new round number follows the last stored match. The chart covers rounds up to the
    // previous one, and its positions are the indexes used by _alreadyPlayed and fillMatches.
    int lastRound= ((Match) persistenceList.get(persistenceList.size() - 1)).getRoundNumber();
    _roundNo= lastRound + 1;

    _chartList= ChartRow.getChartData(_context, _tournament, -1, (_roundNo - 1), 1, 0);
    _nofEntries= _chartList.size();

    collectMatches(persistenceList);
    createPools();

    boolean complete= drawByPool();
    if (complete)
    {
      fillMatches();

      EntryDAO entryDAO= EntryDAO.getInstance(_context);
      // resetRanking runs only after a successful draw; a failed draw adds nothing to _matchList.
      entryDAO.resetRanking(_tournament.getId());
      entryDAO.releaseInstance();
    }
    else
    {
      AlertDialog alert= new AlertDialog.Builder(_context).
          setTitle(_context.getString(R.string.StartNextRound)).
          setMessage(_context.getString(R.string.NoDrawPossible)).
          setPositiveButton(_context.getString(android.R.string.ok), null).create();
      alert.show();
    }
  }

  private void createPools()
  {
    // Consecutive chart rows with the same score form one pool, so pools follow chart order; rows
    // whose entry has getLastRound() above 0 join no pool and are never paired. The first row's
    // score plus one only sets the initial capacity.
    _poolList= new ArrayList<>(_chartList.get(0)._score + 1);

    List<ChartRow> tmpList= null;
    int tmpScore= -1;
    for (ChartRow row : _chartList)
    {
      Entry entry= row._entry;
      if (entry.getLastRound()>0) continue;

      if (tmpList==null || row._score!= tmpScore)
      {
        tmpList= new ArrayList<>(_nofEntries);
        _poolList.add(tmpList);
        tmpScore= row._score;
      }
      tmpList.add(row);
    }
    for (List<ChartRow> list : _poolList)
    {
      // Shuffling inside each pool randomises the pairing order among equal scores.
      Collections.shuffle(list);
    }
  }

  private boolean drawByPool()
  {
    int poolSize= 0;
    for (List<ChartRow> list : _poolList)
    {
      poolSize+= list.size();
    }

    // An even number of pooled rows needs no bye. With an odd number, each bye candidate in turn
    // is marked -88 and the whole draw is retried from pool 0; the mark is cleared on failure, and
    // false means no candidate led to a complete draw.
    if (poolSize % 2 == 0) return drawPool(0);

    List<ChartRow> byeList= getByeCandidates();
    for (ChartRow byeRow : byeList)
    {
      byeRow._opponent= -88;
      boolean complete= drawPool(0);
      if (complete) return true;

      byeRow._opponent= -1;
    }

    return false;
  }

  //	get all ChartRows of 'poolIndex' and the pools above (_poolList) which have no opponent yet (_opponent==-1)
  //	find matches for all rows

  private boolean drawPool(int poolIndex)
  {
    int nextPoolIndex= poolIndex + 1;
    List<ChartRow> rowList= new ArrayList<>(_nofEntries);
    boolean complete;

    // An empty pool counts as drawn, and control passes straight to the next pool.
    if (!_poolList.get(poolIndex).isEmpty())
    {
      // Unpaired rows of earlier pools are gathered too, which is how leftovers from a higher pool
      // are pulled down into this one.
      for (int i= 0; i <= poolIndex; i++)
      {
        for (ChartRow row : _poolList.get(i))
        {
          if (row._opponent == -1) rowList.add(row);
        }
      }

      int nofRows= rowList.size();
      // Fewer than two rows cannot be paired here; the loose row stays at -1 and is offered to the
      // next pool below.
      if (nofRows < 2)
      {
        complete= false;
      }
      else
      {
        if (nofRows % 2 == 0)
        {
          complete= findMatch(rowList, 0);
        }
        else
        {
          complete= true;
          // With an odd count, each row from the last back to the first is tried as the one left
          // over. The rest are paired, the leftover must then be taken up by the following pools,
          // and on failure the pairings are rolled back and the row is put back at its position.
          // In the last pool, a successful pairing returns true at once.
          for (int i= nofRows - 1; i >= 0; i--)
          {
            //  leave out one row
            ChartRow row= rowList.remove(i);
            complete= findMatch(rowList, 0);
            if (complete)
            {
              int nofPools= _poolList.size();
              if (nextPoolIndex >= nofPools) return true;

              complete= drawPool(nextPoolIndex);
              if (complete) return true;

              rollBack(rowList);
            }
            rowList.add(i, row);
          }
        }
      }
    }
    else complete= true;

    //  Last pool?
    int nofPools= _poolList.size();
    if (nextPoolIndex >= nofPools) return complete;

    // If this level paired fully but the pools below fail, its pairings are undone, and the next
    // attempt sends all of this level's rows down to the next pool together.
    if (complete)
    {
      complete= drawPool(nextPoolIndex);
      if (complete) return true;

      rollBack(rowList);
    }
    //  else 'lower' pool was pulled down
    complete= drawPool(nextPoolIndex);
    if (complete) return true;

    //  else NOT_DRAWABLE
    rollBack(rowList);

    return false;
  }

  private void rollBack(List<ChartRow> rowList)
  {
    for (ChartRow row : rowList) row._opponent= -1;
  }

  //	pairs the first ChartRow without opponent with a later one not played yet, then recurses for the next pair
  private boolean findMatch(List<ChartRow> rowList, int index)
  {
    //  find first ChartRow which has no opponent
    ChartRow row1= null;
    // index counts the pairs already made in this list, and the search ends once nextIndex reaches
    // half the list size; e.g. with 4 rows the first pair gives nextIndex 1 and the second gives
    // 2, which equals 4/2 and returns true.
    int i= 0;
    while (i < rowList.size())
    {
      row1= rowList.get(i);
      if (row1._opponent == -1) break;
      i++;
    }

    if (row1==null || row1._opponent!=-1) return true;  //  nothing left to pair

    {
      int nextIndex= index+1;
      //  find second row for opponent still without opponent, not equal to row1
      for (int j= i+1; j<rowList.size(); j++)
      {
        ChartRow row2= rowList.get(j);
        // _alreadyPlayed is indexed by _rank. Each later candidate is tried in turn and undone if
        // the remaining rows cannot then be paired, a depth-first backtracking search.
        if (row2._opponent==-1 && !_alreadyPlayed[row1._rank][row2._rank])
        {
          //  cross wire the opponents, repeat if more than 1 pair
          row1._opponent= row2._rank;
          row2._opponent= row1._rank;

          if (nextIndex>=rowList.size()/2) return true;  //  complete

          boolean complete= findMatch(rowList, nextIndex);
          if (complete) return true;

          //  delete pairing info
          row1._opponent= -1;
          row2._opponent= -1;
        }
      }
      // false tells the caller that row1 has no partner left that leads to a complete pairing of
      // this list.
      return false;
    }
  }

  private List<ChartRow> getByeCandidates()
  {
    List<ChartRow> rowList= new ArrayList<>(_nofEntries);

    // Unseeded entries (seed 0 or less) are listed before seeded ones, and within each group pools
    // are walked from the last in chart order to the first; entries that already had a bye are
    // skipped, and drawByPool tries them in this order.
    boolean[] tmpList={false, true};
    for (boolean isSeeded: tmpList)
    {
      for (int i= (_poolList.size() - 1); i >= 0; i--)
      {
        List<ChartRow> list1= _poolList.get(i);
        for (ChartRow row1 : list1)
        {
          if
              (
              row1._opponent == -1
                  && row1._entry.getNofByes() < 1
                  && (row1._entry.getSeed() > 0) == isSeeded
          )
          {
            rowList.add(row1);
          }
        }
      }
    }

    return rowList;
  }

  private void collectMatches(List<PersistenceObject> matchList)
  {
    // The matrix is indexed by chart position, and the diagonal is set so no entry counts as a
    // possible opponent for itself. Slots with an id below 1 and entries missing from the chart
    // are skipped, and each real match marks both directions.
    _alreadyPlayed= new boolean[_nofEntries][_nofEntries];
    for (int i= 0; i < _nofEntries; i++) _alreadyPlayed[i][i]= true;

    for (PersistenceObject object : matchList)
    {
      Match match= (Match) object;
      long homeId= match.getHomeId();
      if (homeId < 1) continue;
      long guestId= match.getGuestId();
      if (guestId < 1) continue;

      int indexHome= getIndex(_chartList, homeId);
      if (indexHome < 0) continue;

      int indexGuest= getIndex(_chartList, guestId);
      if (indexGuest < 0) continue;

      _alreadyPlayed[indexHome][indexGuest]= true;
      _alreadyPlayed[indexGuest][indexHome]= true;
    }
  }

  private int getIndex(List<ChartRow> rowList, long id)
  {
    // Position of the entry in the list, or -1 when it is not there.
    int ret= 0;
    for (ChartRow row : rowList)
    {
      if (row._entry.getId() == id) return ret;
      ret++;
    }
    return -1;
  }

  //	create matchList from (finished) rowList
  private void fillMatches()
  {
    long tournamentId= _tournament.getId();
    String tmpRemark= _context.getString(R.string.Round) + " ";
    // -1 stands for no bye; drawByPool marks only one candidate at a time with -88.
    long byeId= -1;
    int index= 0;
    int matchNo= 0;
    for (ChartRow row : _chartList)
    {
      if (row._opponent == -88)
      {
        byeId= row._entry.getId();
      }
      else if (row._opponent != -1)
      {
        int opponent= row._opponent;
        //  create each pairing only once
        if (opponent > index)
        {
          Match match= new Match(tournamentId, _roundNo, matchNo, row._entry.getId(), _chartList.get(opponent)._entry.getId());
          match.setRemark(tmpRemark + String.valueOf(_roundNo + 1));
          _matchList.add(match);
          matchNo++;
        }
      }
      index++;
    }

    // The bye match comes after the paired ones with the next match number and BYE as guest.
    if (byeId != -1)
    {
      Match match= new Match(tournamentId, _roundNo, matchNo, byeId, Match.BYE);
      match.setRemark(tmpRemark + String.valueOf(_roundNo + 1));
      _matchList.add(match);
    }
  }
}
