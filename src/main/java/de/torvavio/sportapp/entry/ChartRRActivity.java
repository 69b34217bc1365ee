/*
 * Shows one standings tab for each group number from 0 to getSize()-1, rebuilt on each resume.
 */
package de.torvavio.sportapp.entry;

import de.torvavio.sportapp.R;

import java.util.List;

public class ChartRRActivity extends ChartActivity {
    @Override
    protected void onResume() {
        super.onResume();
        for (int groupNo = 0; groupNo < _tournament.getSize(); ++groupNo) {
            String groupName = getString(R.string.Group);
            StringBuilder sb = new StringBuilder(groupName.length() + 4);
            // Labels shrink as the group count grows, and groups are numbered from 1. Under 4
            // groups the label is the full word, e.g. Group 2; under 8 it is only the first
            // letter, e.g. G 2; otherwise it is just the number.
            if (_tournament.getSize() < 4)
                sb.append(groupName).append(' ');
            else if (_tournament.getSize() < 8)
                sb.append(groupName.charAt(0)).append(' ');
            sb.append(groupNo + 1);
            List<ChartRow> orderedChartRowList = ChartRow.getChartData(this, _tournament, groupNo, -1, _tournament.getWinnerPoints(), 1);
            addTab(sb.toString(), orderedChartRowList);
        }
    }
}
