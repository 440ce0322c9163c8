/*
 * Shows a match's statistics as rows with a label, the home and away numbers, and a share bar for
 * each side. Each label is looked up in matchEventMap. A hit is used as the name of a string
 * resource, and a miss shows the raw stat name. The values are parsed as integers and turned into
 * percentages of their sum.
 */
package com.dravatro.bullbear.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravatro.bullbear.R;
import com.dravatro.bullbear.model.MatchDetail;
import com.dravatro.bullbear.page.BaseApp;

import java.util.HashMap;
import java.util.List;

public class MatchValueAdapter extends MyAdapter<MatchDetail.ValueBean> {

    /**
     * Maps a stat name from the data to the name of a string resource. The constructor replaces
     * this initial empty map with the one passed in.
     */
    public HashMap<String, String> matchEventMap = new HashMap<String, String>();

    public MatchValueAdapter(Context mContext, List<MatchDetail.ValueBean> mDataList, HashMap<String, String> matchEventMap) {
        super(mContext, mDataList);
        this.matchEventMap = matchEventMap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.row_match_detail, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
            holder.homeDataView = (TextView) convertView.findViewById(R.id.homeDataView);
            holder.awayDataView = (TextView) convertView.findViewById(R.id.awayDataView);
            holder.homeBarView = (ProgressBar) convertView.findViewById(R.id.homeBarView);
            holder.awayBarView = (ProgressBar) convertView.findViewById(R.id.awayBarView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MatchDetail.ValueBean matchValue = getItem(position);
        // A null result means the stat has no mapped resource, so the raw name is shown instead.
        String resourceName = matchEventMap.get(matchValue.name);
        if (resourceName != null) {
            // The resource name is resolved to an id at bind time through
            // BaseApp.getStringIdentifier.
            holder.nameView.setText(mContext.getResources().getString(BaseApp.getStringIdentifier(mContext, resourceName)));
        } else {
            holder.nameView.setText(matchValue.name);
        }
        try {
            int home;
            int away;

            // Penalty kick values keep only their first digit
            if (resourceName != null && resourceName.equals("match_penalty")) {
                // Subtracting '0' from the first character gives its digit value. For example, a
                // value starting with '2' becomes 2, and the rest of the string is ignored.
                home = matchValue.value.home.charAt(0) - '0';
                away = matchValue.value.away.charAt(0) - '0';
            } else {
                home = Integer.parseInt(matchValue.value.home);
                away = Integer.parseInt(matchValue.value.away);
            }

            holder.homeDataView.setText(String.valueOf(home));
            holder.awayDataView.setText(String.valueOf(away));
            // Both sides at zero would make home + away zero. This branch avoids the division and
            // leaves both bars empty.
            if (home == 0 && away == 0) {
                holder.homeBarView.setProgress(0);
                holder.awayBarView.setProgress(0);
            } else {
                // Integer division rounds down. For example, 3 and 1 give 75 and 25, while 1 and 2
                // give 33 and 66, so the two bars can add up to slightly less than 100.
                holder.homeBarView.setProgress((home * 100) / (home + away));
                holder.awayBarView.setProgress((away * 100) / (home + away));
            }
        } catch (NumberFormatException e) {
            // A value that is no number is shown as sent, with empty bars.
            holder.homeDataView.setText(matchValue.value.home);
            holder.awayDataView.setText(matchValue.value.away);
            holder.homeBarView.setProgress(0);
            holder.awayBarView.setProgress(0);
        }

        return convertView;
    }

    /**
     * Holds the row's views so rebinding a recycled row skips findViewById.
     */
    class ViewHolder {
        public TextView nameView;
        public TextView homeDataView;
        public TextView awayDataView;
        public ProgressBar homeBarView;
        public ProgressBar awayBarView;
    }

}
