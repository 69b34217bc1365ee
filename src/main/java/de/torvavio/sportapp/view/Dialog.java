package de.torvavio.sportapp.view;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import de.torvavio.sportapp.R;

/**
 * Helper for creating alert dialogs.
 */
public abstract class Dialog {

    /**
     * Creates an alert dialog builder with a grid view of integers.
     *
     * @param context    the application context
     * @param title      the dialog title
     * @param firstValue the first integer used
     * @param lastValue  the last integer used
     * @param gridView   the grid view to use for the integers
     * @return the alert dialog builder
     */
    public static AlertDialog.Builder createNumberDialog(
            Context context, String title, int firstValue, int lastValue, GridView gridView) {

        // Precondition: lastValue >= firstValue. For example, 1..12 gives 12 choices in 5 columns,
        // which is 3 rows; fewer than 5 values give one row.
        int count = lastValue - firstValue + 1;
        gridView.setNumColumns(Math.min(count, 5));
        Integer[] choices = new Integer[count];
        int j = 0;
        for (int i = firstValue; i <= lastValue; ++i) {
            choices[j++] = i;
        }
        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(
                context, R.layout.list_item_1, choices);
        gridView.setAdapter(adapter);
        // The grid is wrapped in a new FrameLayout so it is centred in the dialog. The grid view
        // must not already have a parent, or addView throws.
        FrameLayout gridLayout = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        gridLayout.addView(gridView, params);
        // The builder is returned unshown, so the caller can add buttons and listeners before
        // showing it.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(gridLayout);
    }
}
