/*
 * Holds the views of one list row, looked up once when the holder is built, together with the
 * persisted object the row shows. Adapters fill the row through the getters and can use the saved
 * name colours to restore a recoloured name.
 */
package de.torvavio.sportapp.view;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;

/**
 * A view holder (1 row) used by a recycler view.
 */
public class ViewHolder1 extends RecyclerView.ViewHolder

{
    private static final String TAG = "# ViewHolder1";

    private PersistenceObject _object;
    private final TextView _posView;
    private final TextView _nameView;
    private final TextView _detail1View;
    private final ColorStateList _nameColors;

    @SuppressWarnings("WeakerAccess")
    public ViewHolder1(View view) {

        super(view);
        // A view whose id is missing from the row layout is null, so callers check before use.
        _posView = view.findViewById(R.id.id);
        _nameView = view.findViewById(R.id.name);
        _detail1View = view.findViewById(R.id.detail1);
        // Read once at construction, before any adapter changes the colour; null when the row has
        // no name view.
        _nameColors = _nameView == null ? null : _nameView.getTextColors();
    }

    /**
     * Set by the adapter when it binds this row to an object.
     */
    public void setObject(PersistenceObject object) {

        _object = object;
    }

    public TextView getPosView() {
        return _posView;
    }

    public TextView getNameView() {
        return _nameView;
    }

    public TextView getDetail1View() {
        return _detail1View;
    }

    /**
     * The name's colours from the layout, so a reused row can undo a gray name.
     */
    public ColorStateList getNameColors() {
        return _nameColors;
    }
}
