/*
 * Shows one untitled chart tab covering all groups and rounds, scoring wins 1 and draws 0.
 */
package de.torvavio.sportapp.entry;

public class ChartSwissActivity extends ChartActivity {
    @Override
    protected void onResume() {
        super.onResume();

        addTab("", ChartRow.getChartData(this, _tournament, -1, -1, 1, 0));
    }
}
