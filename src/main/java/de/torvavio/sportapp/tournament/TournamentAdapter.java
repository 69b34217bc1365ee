/*
 * Shows a list of tournaments in a RecyclerView, one list_content1_image row per item. Each bound
 * row gets the tournament's status icon, its 1-based list position, its name and its remark. The
 * row's view id is set to the tournament id narrowed to int, and every row shares the one click
 * listener passed to the constructor.
 */
package de.torvavio.sportapp.tournament;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;
import de.torvavio.sportapp.util.SportAdapter;
import de.torvavio.sportapp.view.ViewHolder2;

import java.util.List;

public class TournamentAdapter extends SportAdapter {
    private static final String TAG = "# TournamentAdapter";
    private final View.OnClickListener _listener;

    public TournamentAdapter(List<PersistenceObject> tournamentList, View.OnClickListener listener) {
        super(tournamentList);
        this._listener = listener;
    }

    @Override
    public ViewHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_content1_image, parent, false);
        return new ViewHolder2(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Items are cast to Tournament, so the list given to the constructor must hold only
        // Tournament objects.
        Tournament tournament = (Tournament) _objectList.get(position);

        ViewHolder2 viewHolder2 = ((ViewHolder2) holder);
        viewHolder2.setObject(tournament);
        viewHolder2.itemView.setId((int) tournament.getId());

        ImageView statusImage = viewHolder2.getStatusView();
        // Each view is null-checked, so a layout lacking one of them still binds the rest.
        if (statusImage != null) {
            statusImage.setImageDrawable(holder.itemView.getContext().getResources().getDrawable(tournament.getStatusIconId()));
        }

        TextView position_tv = viewHolder2.getPosView();
        if (position_tv != null) {
            // Adapter positions start at 0, so the first row shows 1.
            position_tv.setText(String.valueOf(position + 1));
        }

        TextView name_tv = viewHolder2.getNameView();
        if (name_tv != null) {
            name_tv.setText(tournament.getName());
        }

        TextView remark_tv = viewHolder2.getDetail1View();
        if (remark_tv != null) {
            remark_tv.setText(tournament.getRemark());
        }

        // this will connect the onClickListener of the Activity with the holder item
        holder.itemView.setOnClickListener(_listener);
    }
}
