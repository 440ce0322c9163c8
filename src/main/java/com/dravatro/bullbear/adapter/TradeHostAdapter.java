/*
 * Binds each TradeHost record to a history row showing its event name, player count, current and
 * original pool, gain and loss, and a circular bar built from gain and loss. Views are looked up
 * once for each inflated row and cached in a ViewHolder kept as the view's tag.
 */
package com.dravatro.bullbear.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.model.TradeHost;
import com.dravatro.bullbear.page.BaseApp;

import java.util.List;

public class TradeHostAdapter
        extends MyAdapter<TradeHost> {

    public TradeHostAdapter(Context mContext, List<TradeHost> mDataList) {
        super(mContext, mDataList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.row_history_host, parent, false);

            holder = new ViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
            holder.playerNumView = (TextView) convertView.findViewById(R.id.playerNumView);
            holder.currentPoolView = (TextView) convertView.findViewById(R.id.currentPoolView);
            holder.originalPoolView = (TextView) convertView.findViewById(R.id.originalPoolView);
            holder.gainView = (TextView) convertView.findViewById(R.id.gainView);
            holder.lossView = (TextView) convertView.findViewById(R.id.lossView);
            holder.circleProgressBar = (CircleProgressBar) convertView.findViewById(R.id.circleProgressBar);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final TradeHost host = getItem(position);
        holder.nameView.setText(host.getEventName());
        // String.valueOf is needed because an int passed to setText would be read as a string
        // resource id.
        holder.playerNumView.setText(String.valueOf(host.getPlayerNum()));
        holder.currentPoolView.setText(BaseApp.cashFormat(host.getEventPool()));
        holder.originalPoolView.setText(mContext.getString(R.string.original_pool) + BaseApp.cashFormat(host.getOriginalPool()));
        holder.gainView.setText(mContext.getString(R.string.gain) + "\n" + BaseApp.cashFormat(host.getGain()));
        holder.lossView.setText(mContext.getString(R.string.loss) + "\n" + BaseApp.cashFormat(host.getLoss()));
        // The bar shows -loss as a share of gain - loss: with gain 300 and loss -100 it is 100 /
        // 400 = 0.25. When gain equals loss this would divide by zero, so that case is pinned to
        // the midpoint 0.5.
        double progress = (host.getGain() - host.getLoss()) == 0.0 ? 0.5 : -host.getLoss() / (host.getGain() - host.getLoss());
        // Scaled by 100 and truncated toward zero by the cast, so 0.257 becomes 25.
        holder.circleProgressBar.setProgress((int) (progress * 100));

        return convertView;
    }

    /**
     * Views of one hosted-event history row, found once when the layout is inflated.
     */
    class ViewHolder {
        public TextView nameView, playerNumView, currentPoolView, originalPoolView, gainView, lossView;
        public CircleProgressBar circleProgressBar;
    }
}
