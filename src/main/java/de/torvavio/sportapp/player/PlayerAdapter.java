/*
 * Fills list rows with players for a RecyclerView. onCreateViewHolder inflates a row layout, and
 * onBindViewHolder fills it with the player at that position. It also gives each row the click
 * listener passed to the constructor.
 */
package de.torvavio.sportapp.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.util.SportAdapter;
import de.torvavio.sportapp.view.ViewHolder1;

import java.util.List;

public class PlayerAdapter extends SportAdapter
{
  private static final String TAG = "# PlayerAdapter";

  private final View.OnClickListener _listener;

  public PlayerAdapter(List<PersistenceObject> sets, @NonNull View.OnClickListener listener)
  {
    super(sets);
    _listener = listener;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos)
  {
    // The list holds PersistenceObject, so every entry must be a Player or this cast fails.
    Player player = (Player)_objectList.get(pos);
    ViewHolder1 holder = (ViewHolder1)viewHolder;
    holder.setObject(player);

    // Stores the player id on the row view, cut to an int, so the shared click listener can tell
    // which player was tapped.
    holder.itemView.setId((int) player.getId());

    TextView posView = holder.getPosView();
    // Positions start at 0, so the first row shows "1".
    if (posView != null) posView.setText(String.valueOf(pos+1));

    TextView v = holder.getNameView();
    if (v != null) v.setText(player.toString());

    v = holder.getDetail1View();
    if (v != null) v.setText(player.getRemark());

    holder.itemView.setOnClickListener(_listener);
  }

  @NonNull
  @Override
  public ViewHolder1 onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
  {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_content1, parent, false);
    return new ViewHolder1(view);
  }

}
