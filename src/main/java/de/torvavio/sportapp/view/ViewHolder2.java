package de.torvavio.sportapp.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;

/**
 * Holds the widget references of one list row, so the adapter can refill the same widgets whenever
 * the row is recycled for another item.
 */
public class ViewHolder2 extends RecyclerView.ViewHolder {
    private static final String TAG = "# ViewHolder2";

    // Der Übersetzungssatz zwischen den View-Elementen und einem PersistenceObject
    private final ImageView _statusView;
    private final TextView _posView;
    private final TextView _nameView;
    private final TextView _detail1View;
    private final TextView _detail2View;

    // Das für diese View-Elemente passende PersistenceObject-Element
    private PersistenceObject _object;

    /**
     * Konstruktor.
     *
     * @param view Die View, mit der ein passender Proxy erzeugt werden soll.
     */
    public ViewHolder2(View view) {
        super(view);

        // Each lookup runs once per inflated row. A cast throws ClassCastException if the layout
        // gives an id another widget type, and a missing id leaves the field null.
        this._statusView = view.findViewById(R.id.status);
        this._posView = view.findViewById(R.id.id);
        this._nameView = view.findViewById(R.id.name);
        this._detail1View = view.findViewById(R.id.detail1);
        this._detail2View = view.findViewById(R.id.detail2);
    }

    /**
     * Setter für das PersistenceObject.
     *
     * @param object Das zu diesen View-Elementen passende PersistenceObject.
     */
    public void setObject(PersistenceObject object) {
        this._object = object;
    }


    public ImageView getStatusView() {
        return _statusView;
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
}
