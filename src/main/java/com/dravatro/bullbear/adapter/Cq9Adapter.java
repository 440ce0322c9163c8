/*
 * Shows a list of CQ9 games as rows, each with a round thumbnail and the game name. Rows are
 * recycled through a view holder kept in the row's tag. Even and odd positions alternate between a
 * semi-transparent and a transparent background.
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
import com.dravatro.bullbear.model.CQ9GameList;
import com.dravatro.bullbear.page.BaseApp;

import java.util.List;

public class Cq9Adapter extends MyAdapter<CQ9GameList> {

    private CircleTransform circleTransform;
    private int colorSemiTransparent;

    public Cq9Adapter(Context mContext, List<CQ9GameList> mDataList) {
        super(mContext, mDataList);

        circleTransform = new CircleTransform(mContext);
        // The color is resolved once here and not on every bind.
        colorSemiTransparent = ContextCompat.getColor(mContext, R.color.semiTransparent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_cq9, parent, false);
            holder = new ViewHolder();
            holder.photoView = (ImageView) convertView.findViewById(R.id.photoView);
            holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final CQ9GameList cq9 = getItem(position);
        holder.nameView.setText(cq9.getGameName());
        // The thumbnail address is made from the game code plus ".jpg" and drawn through the
        // shared round transform.
        BaseApp.showAvatar(mContext, "https://wallet.sample-app.example/img/game-thumbs/"+cq9.getGameCode()+".jpg", holder.photoView, circleTransform);

        // Both branches set a color, so a recycled row never keeps the stripe color of its last
        // position.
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
    }
}
