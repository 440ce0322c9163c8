/*
 * Binds each TradePlay record to a history row with the event name, net result, host avatar and
 * name, and a time of day. Row views are found once for each inflated layout and kept in a
 * ViewHolder stored as the view's tag, so recycled rows are only rebound.
 */
package com.dravatro.bullbear.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravatro.bullbear.R;
import com.dravatro.bullbear.core.CircleTransform;
import com.dravatro.bullbear.model.TradePlay;
import com.dravatro.bullbear.page.BaseApp;
import com.dravatro.bullbear.utils.DateTimeUtil;

import java.util.List;

public class TradePlayAdapter
        extends MyAdapter<TradePlay> {

    CircleTransform circleTransform;

    public TradePlayAdapter(Context mContext, List<TradePlay> mDataList) {
        super(mContext, mDataList);
        // One circle-crop transform reused for every host avatar this adapter loads.
        circleTransform = new CircleTransform(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // A null convertView means a new row, so the layout is inflated and its views are looked
        // up once here.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.row_history_player, parent, false);

            holder = new ViewHolder();

            holder.photoView = (ImageView) convertView.findViewById(R.id.photoView);
            holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
            holder.hostNameView = (TextView) convertView.findViewById(R.id.hostNameView);
            holder.timeView = (TextView) convertView.findViewById(R.id.timeView);
            holder.profitView = (TextView) convertView.findViewById(R.id.profitView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final TradePlay play = getItem(position);
        holder.nameView.setText(play.getEventName());
        holder.profitView.setText(BaseApp.cashFormat(play.getNet()));
        BaseApp.showAvatar(mContext, play.getEventHostPhotoUrl(), holder.photoView, circleTransform);
        holder.hostNameView.setText(play.getEventHostName());
        // Converts the stored UTC timestamp to a local string and keeps characters 11 to 15, the
        // HH:mm part when the string is laid out as yyyy-MM-dd HH:mm:ss; a string shorter than 16
        // characters would make substring throw.
        holder.timeView.setText(DateTimeUtil.Utc2Local(play.getPlayCreateOn()).substring(11, 16));

        return convertView;
    }

    /**
     * Views of one played-event history row, filled again on every bind.
     */
    class ViewHolder {
        public ImageView photoView;
        public TextView nameView, hostNameView, timeView, profitView;
    }
}
