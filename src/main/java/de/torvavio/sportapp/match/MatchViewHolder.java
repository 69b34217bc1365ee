/*
 * Holds the views of one match row, looked up once per inflated row, along with the match last
 * bound to that row.
 */
package de.torvavio.sportapp.match;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;

class MatchViewHolder extends RecyclerView.ViewHolder {

  private static final String TAG = "# MatchViewHolder";

  final TextView _courtView;
  final TextView _homeView;
  final TextView _guestView;
  final TextView _resultView;
  final TextView _remarkView;

  /**
   * The names' colours from the layout, so a reused row can undo a gray name.
   */
  final ColorStateList _nameColors;

  /**
   * Set to the bound match in onBindViewHolder.
   */
  PersistenceObject _object;

  MatchViewHolder(final View view) {
    super(view);
    _courtView = view.findViewById(R.id.court);
    _homeView = view.findViewById(R.id.home);
    _guestView = view.findViewById(R.id.guest);
    _resultView = view.findViewById(R.id.result);
    _remarkView = view.findViewById(R.id.remark);
    // Read from the home view, so the layout must contain one; the adapter resets both names to
    // these colours.
    _nameColors = _homeView.getTextColors();
  }

} // end of MatchViewHolder
