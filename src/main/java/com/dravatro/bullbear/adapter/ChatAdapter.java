/*
 * Binds a list of chat messages to four row layouts: sent text, received text, sent image and
 * received image. getItemViewType reads each message's own type, so the list recycles a row only
 * into a message of the same kind. getView fills the row's holder once when the row is inflated
 * and reuses it after that. Received rows show a name and avatar that open the sender's info page.
 * A time header is shown or hidden by comparing each message with the one before it.
 */
package com.dravatro.bullbear.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.core.CircleTransform;
import com.dravatro.bullbear.core.OnSingleClickListener;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Chat;
import com.dravatro.bullbear.page.BaseApp;
import com.dravatro.bullbear.page.InfoActivity;
import com.dravatro.bullbear.utils.DateTimeUtil;

import java.util.List;

public class ChatAdapter extends MyAdapter<Chat>{

    /**
     * One round-crop transform built in the constructor and shared by every avatar load, so a new
     * one is not made per row.
     */
    CircleTransform circleTransform;

    public ChatAdapter(Context mContext, List<Chat> mDataList) {
        super(mContext, mDataList);

        circleTransform = new CircleTransform(mContext);
    }

    /**
     * The type comes from the message itself, so it must fall in the range 0 to getViewTypeCount()
     * - 1, as the list's view recycling requires.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    /**
     * Tells the list how many separate pools of recycled rows to keep, one per message kind.
     */
    @Override
    public int getViewTypeCount() {
        return Params.CHAT_TYPES;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Only the views a layout has are looked up, so the other holder fields stay null. For
            // example, a received-image holder has no txtView and a sent-text holder has no
            // nameView or photoView.
            switch (getItemViewType(position)) {
                case Params.CHAT_TXT_SENT:
                    convertView = mInflater.inflate(R.layout.row_chat_txt_out, parent, false);
                    holder.txtView = (TextView) convertView.findViewById(R.id.txtView);
                    break;
                case Params.CHAT_TXT_RECV:
                    convertView = mInflater.inflate(R.layout.row_chat_txt_in, parent, false);
                    holder.txtView = (TextView) convertView.findViewById(R.id.txtView);
                    holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
                    holder.photoView = (ImageView) convertView.findViewById(R.id.photoView);
                    break;
                case Params.CHAT_IMG_SENT:
                    convertView = mInflater.inflate(R.layout.row_chat_img_out, parent, false);
                    holder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
                    break;
                case Params.CHAT_IMG_RECV:
                    convertView = mInflater.inflate(R.layout.row_chat_img_in, parent, false);
                    holder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
                    holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
                    holder.photoView = (ImageView) convertView.findViewById(R.id.photoView);
                    break;
            }
            // Every one of the four layouts is expected to have timeView, because the time step at
            // the end uses it for all types.
            holder.timeView = (TextView) convertView.findViewById(R.id.timeView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Chat item = getItem(position);

        // Received text and received image share one branch. The null checks below pick the text
        // or image view by which one that layout's holder actually has.
        switch (getItemViewType(position)) {
            case Params.CHAT_TXT_SENT: // Text Out
                holder.txtView.setText(item.content);
                break;
            case Params.CHAT_TXT_RECV: // Text In
            case Params.CHAT_IMG_RECV: // Image In
                holder.nameView.setText(item.userName);
                BaseApp.showAvatar(mContext, item.photoUrl, holder.photoView, circleTransform);
                // Click to User Info page.
                holder.photoView.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        Intent intent = new Intent(mContext, InfoActivity.class);
                        intent.putExtra("userId", item.senderId);
                        mContext.startActivity(intent);
                    }
                });
                // Only the received-text holder has txtView, so this runs only for text-in rows.
                if (holder.txtView != null) {
                    holder.txtView.setText(item.content);
                }
                // Only the received-image holder has imgView. The image is loaded with the SOURCE
                // disk cache, so the downloaded original is cached.
                if (holder.imgView != null) {
                    Glide.with(mContext).load(item.imageUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.imgView);
                }
                break;
            case Params.CHAT_IMG_SENT: // Image Out
                Glide.with(mContext).load(item.imageUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.imgView);
                break;
        }

        // Time Display
        if (position == 0) {
            // The first message has no earlier one to compare with, so it always shows its full
            // local time.
            holder.timeView.setVisibility(View.VISIBLE);
            String msgTime = DateTimeUtil.Utc2Local(item.msgCreateOn);
            holder.timeView.setText(msgTime);
        } else {
            // Later rows pass their own time and the previous message's time to getRefTime. A null
            // result hides the header. Any other result is shown as the row's time label.
            String msgTime = DateTimeUtil.getRefTime(item.msgCreateOn, getItem(position - 1).msgCreateOn);
            if (msgTime == null) {
                holder.timeView.setVisibility(View.GONE);
            } else {
                holder.timeView.setVisibility(View.VISIBLE);
                holder.timeView.setText(msgTime);
            }
        }

        return convertView;
    }

    /**
     * Keeps the looked-up views on the row through setTag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        public TextView txtView;
        public TextView timeView;
        public TextView nameView;
        public ImageView photoView;
        public ImageView imgView;
    }

}
