/*
 * Draws the first round into matches that Swiss.createMatches has already made. Seeded entries are
 * placed first, then the remaining entries are shuffled into the empty slots, and an odd entry
 * count leaves a bye in the last match. Both lists belong to the caller and are changed in place.
 */
package de.torvavio.sportapp.plan;

import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.entry.Entry;
import de.torvavio.sportapp.match.Match;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class Swiss1
{
  private static final String TAG= "# Swiss1";

  private final List<Match> _matchList;
  private final List<PersistenceObject> _entryList;

  Swiss1(List<Match> matchList, List<PersistenceObject> entryList)
  {
    _matchList= matchList;
    _entryList= entryList;
  }

  void draw()
  {
    seed();
    drawUnseeded();

    int nofMatches= _matchList.size();
    Match match= _matchList.get(nofMatches-1);
    // With an odd entry count the last match still has an empty guest slot (id below 1), which
    // becomes BYE; e.g. 7 entries fill 4 matches except one guest.
    if (match.getGuestId()<1)
    {
      match.setGuestId(Match.BYE);
    }
  }

  //	place the seeded entries: home positions forward, then guest positions backward
  private void seed()
  {
    int nofEntries= _entryList.size();
    List<Entry> list= new ArrayList<>(nofEntries);

    int index= 0;
    int delta= 1;
    // Seed values 1 up to the entry count are taken in order, and seed 0 never is; equal seeds are
    // shuffled among themselves. With 8 entries the homes of matches 0, 1, 2, 3 are filled, then
    // the guests of 3, 2, 1, 0, so the first seed placed meets the last, and seeding stops after
    // the guest of match 0.
    for (int seed= 1; seed<=nofEntries; seed++)
    {
      list.clear();
      for (PersistenceObject object : _entryList)
      {
        Entry entry= (Entry) object;
        if (entry.getSeed()==seed) list.add(entry);
      }

      Collections.shuffle(list);
      while (!list.isEmpty())
      {
        Entry entry= list.remove(0);
        Match match= _matchList.get(index);
        if (delta==1)  match.setHomeId(entry.getId());
        else           match.setGuestId(entry.getId());
        if (delta==1)
        {
          if (index<(nofEntries/2)-1)  index++;
          else  delta= -1;
        }
        else
        {
          if (index>0)  index--;
          else return;
        }
      }
    }
  }

  private void drawUnseeded()
  {
    int nofEntries= _entryList.size();
    List<Long> list= new ArrayList<>(nofEntries);
    for (PersistenceObject object : _entryList)
    {
      long id= ((Entry) object).getId();

      boolean found= false;
      for (Match match : _matchList)
      {
        if (id==match.getHomeId() || id==match.getGuestId())
        {
          found= true;
          break;
        }
      }

      if (!found)
      {
        list.add(id);
      }
    }

    Collections.shuffle(list);

    if (!list.isEmpty())
    {
      long id= list.remove(0);
      for (Match match : _matchList)
      {
        // Slots with an id below 1 are still free; each free home slot, then guest slot, takes the
        // next shuffled id, stopping as soon as the ids run out.
        if (match.getHomeId()<1)
        {
          match.setHomeId(id);
          if (!list.isEmpty())  { id= list.remove(0); } else { return; }
        }
        if (match.getGuestId()<1)
        {
          match.setGuestId(id);
          if (!list.isEmpty())  { id= list.remove(0); } else { return; }
        }
      }
    }
  }
}
