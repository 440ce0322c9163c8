/*
 * Shows a leaderboard as rows with a rank-prefixed name, a round avatar and a score. The
 * constructor's leaderType chooses which score is shown. When hasTop3 is set, the first three
 * entries of the data list are left out of this list, and getCount and getItem shift every
 * position by three to match. Rows are recycled through a view holder and are striped by position.
 */
package com.dravatro.bullbear.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravatro.bullbear.R;
import com.dravatro.bullbear.core.CircleTransform;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Leader;
import com.dravatro.bullbear.page.BaseApp;

import java.util.List;

public class LeaderAdapter extends MyAdapter<Leader> {

    private int leaderType;
    /**
     * When true, the first three entries of the data list are skipped here.
     */
    private boolean hasTop3;
    private CircleTransform circleTransform;
    private int colorSemiTransparent;

    public LeaderAdapter(Context mContext, List<Leader> mDataList, int leaderType, boolean hasTop3) {
        super(mContext, mDataList);
        this.leaderType = leaderType;
        this.hasTop3 = hasTop3;

        circleTransform = new CircleTransform(mContext);
        colorSemiTransparent = ContextCompat.getColor(mContext, R.color.semiTransparent);
    }

    /**
     * This changes both the count and the position mapping. The list sees the change only after
     * the adapter is notified that its data changed.
     */
    public void setHasTop3(boolean hasTop3) {
        this.hasTop3 = hasTop3;
    }

    /**
     * With ten leaders and hasTop3 set, the count is 7. With two leaders, size - 3 is -1, and
     * Math.max clamps it to 0 rows.
     */
    @Override
    public int getCount() {
        if (hasTop3) {
            return Math.max(0, mDataList.size() - 3);
        } else {
            return mDataList.size();
        }
    }

    /**
     * This must use the same offset as getCount. With hasTop3 set, position 0 maps to data index
     * 3.
     */
    @Override
    public Leader getItem(int position) {
        if (hasTop3) {
            return mDataList.get(position + 3);
        } else {
            return mDataList.get(position);
        }
    }

    /**
     * The id is the position shown in the list, not the shifted data index.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // We need ViewHolder
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_leader, parent, false);
            holder = new ViewHolder();
            holder.photoView = (ImageView) convertView.findViewById(R.id.photoView);
            holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
            holder.scoreView = (TextView) convertView.findViewById(R.id.scoreView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Leader leader = getItem(position);

        // The rank is formatted and placed before the user's name in a single text view.
        holder.nameView.setText(BaseApp.rankFormat(leader.getRank()) + leader.getUserName());
        BaseApp.showAvatar(mContext, leader.getPhotoUrl(), holder.photoView, circleTransform);
        // LEADER_NETWORTH shows net worth and LEADER_WINLOSE shows game score, both
        // cash-formatted.
        if (leaderType == Params.LEADER_NETWORTH) {
            holder.scoreView.setText(BaseApp.cashFormat(leader.getNetWorth()));
        }
        if (leaderType == Params.LEADER_WINLOSE) {
            holder.scoreView.setText(BaseApp.cashFormat(leader.getGameScore()));
        }

        // Even rows get the semi-transparent color and odd rows a transparent one. Both are set
        // explicitly so a recycled row loses its old stripe.
        if (position % 2 == 0) {
            convertView.setBackgroundColor(colorSemiTransparent);
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }

    class ViewHolder {
        public TextView nameView;
        public ImageView photoView;
        public TextView scoreView;
    }

}
