/*
 * Shows a single tab with an empty label holding the melee standings, rebuilt on each resume.
 */
package de.torvavio.sportapp.entry;

public class ChartMeleeActivity extends ChartActivity {
    @Override
    protected void onResume() {
        super.onResume();
        addTab("", ChartRow.getMeleeChartData(this, _tournament, -1, 1, 0));
    }
}
