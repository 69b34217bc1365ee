package de.torvavio.sportapp.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.torvavio.sportapp.R;
import de.torvavio.sportapp.db.PersistenceObject;

public class ViewHolderFee extends RecyclerView.ViewHolder {
    private static final String TAG = "# ViewHolderFee";

    // Der Übersetzungssatz zwischen den View-Elementen und einem PersistenceObject
    private final TextView _posView;
    private final TextView _nameView;
    private final TextView _amountView;
    private final CheckBox _paidCheck;

    // Das für diese View-Elemente passende PersistenceObject-Element
    private PersistenceObject _object;

    /**
     * Konstruktor.
     *
     * @param view Die View, mit der ein passender Proxy erzeugt werden soll.
     */
    public ViewHolderFee(View view) {
        super(view);

        // Looked up once when the row is inflated. Each cast fails at construction if the layout
        // uses another widget type, and a missing id leaves the field null.
        this._posView = view.findViewById(R.id.id);
        this._nameView = view.findViewById(R.id.name);
        this._amountView = view.findViewById(R.id.amount);
        this._paidCheck = view.findViewById(R.id.paid);
    }

    /**
     * Setter für das PersistenceObject.
     *
     * @param object Das zu diesen View-Elementen passende PersistenceObject.
     */
    public void setObject(PersistenceObject object) {
        this._object = object;
    }

    public TextView getPosView() {
        return _posView;
    }

    public TextView getNameView() {
        return _nameView;
    }

    public TextView getAmountView() {
        return _amountView;
    }

    /**
     * A checkbox keeps its checked state when its row is recycled, so the binder has to set it for
     * every bound item.
     */
    public CheckBox getPaidCheck() {
        return _paidCheck;
    }
}
