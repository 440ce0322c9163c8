/*
 * Binds notification rows for a ListView, all from one row layout, and varies the icon and text by
 * notification type. getView fills the title, message, relative date and unread dot, then a switch
 * on the type swaps in a user name, an avatar or a fixed icon and may extend the message. The
 * final message text is stored as the message view's tag, and a Runnable posted to that view reads
 * it later to cut long messages and show the more marker.
 */
package com.dravatro.bullbear.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.core.CircleTransform;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Notification;
import com.dravatro.bullbear.page.BaseApp;
import com.dravatro.bullbear.utils.DateTimeUtil;

import java.util.List;

public class NotifyAdapter
        extends MyAdapter<Notification> {

    /**
     * Circle crop shared by the avatar loads and the launcher-icon fallback.
     */
    CircleTransform circleTransform;

    public NotifyAdapter(Context mContext, List<Notification> mDataList) {
        super(mContext, mDataList);
        circleTransform = new CircleTransform(mContext);
    }

    @Override
    public int getViewTypeCount() {
        // Every getType() value must be below Params.NOTIFY_TYPES, since ListView uses it to group
        // recycled views, even though each type inflates the same layout.
        return Params.NOTIFY_TYPES;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.row_notify, parent, false);

            holder = new ViewHolder();

            holder.photoView = (ImageView) convertView.findViewById(R.id.photoView);
            holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
            holder.dateView = (TextView) convertView.findViewById(R.id.dateView);
            holder.moreView = (TextView) convertView.findViewById(R.id.moreView);
            holder.messageView = (TextView) convertView.findViewById(R.id.messageView);
            holder.dotView = (ImageView) convertView.findViewById(R.id.dotView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Notification notification = getItem(position);
        // The title is set first, and some types below replace it with the sender's name.
        holder.nameView.setText(notification.getTitle());
        holder.messageView.setText(notification.getMessage());
        // truncate long messages once the view has been measured
        holder.messageView.post(new Runnable() {
            @Override
            public void run() {
                // The text the row was last bound to, sender name included, so a recycled row
                // cuts its current notification and not the one that posted this.
                String shown = (String) holder.messageView.getTag();
                Paint paint = holder.messageView.getPaint();
                final float textWidth = paint.measureText(shown);
                // Cuts only when the text would need more than 1.7 view widths, then keeps about
                // 1.6 widths' worth by average character width: a 200-character text 1000 px wide
                // in a 500 px view gives a ratio of 2.0 and keeps 1.6 × 500 × 200 / 1000 = 160
                // characters.
                if (textWidth / holder.messageView.getWidth() > 1.7) {
                    // Because the ratio is above 1.7, the kept length is below the full length, so
                    // substring stays in range.
                    double maxLength = 1.6 * holder.messageView.getWidth() * (shown.length() / textWidth);
                    holder.messageView.setText(shown.substring(0, (int) maxLength) + "...");
                    // The more marker is set on both branches because a recycled row may still
                    // show the other state.
                    holder.moreView.setVisibility(View.VISIBLE);
                } else {
                    holder.moreView.setVisibility(View.GONE);
                }
            }
        });
        // The relative date is computed only when the row is bound, not refreshed while it stays
        // on screen.
        holder.dateView.setText(DateTimeUtil.getRefTime2Now(mContext, notification.getNotifCreateOn()));
        // Unread rows (0) show the dot; read rows use INVISIBLE rather than GONE, so the dot's
        // space stays reserved.
        if (notification.getRead() == 0)
            holder.dotView.setVisibility(View.VISIBLE);
        else
            holder.dotView.setVisibility(View.INVISIBLE);

        switch (getItemViewType(position)) {
            // Friend notifications show the other user's name and avatar instead of the title and
            // a fixed icon.
            case Params.NOTIFY_FRIEND_YOU:
            case Params.NOTIFY_APPROVE_FRIEND:
                holder.nameView.setText(notification.getUserName());
                BaseApp.showAvatar(mContext, notification.getPhotoUrl(), holder.photoView, circleTransform);
                break;
            case Params.NOTIFY_FB_FRIEND_JOIN:
                holder.nameView.setText(notification.getUserName());
                Glide.with(mContext)
                        .load(R.drawable.not_fbxhdpi).into(holder.photoView);
                break;
            case Params.NOTIFY_EVENT_TOP:
                Glide.with(mContext)
                        .load(R.drawable.not_rewardxhdpi).into(holder.photoView);
                break;
            case Params.NOTIFY_WEEKLY_TOP:
                Glide.with(mContext)
                        .load(R.drawable.not_weeklyxhdpi).into(holder.photoView);
                break;
            case Params.NOTIFY_FIRST_PLAY_DAY:
                Glide.with(mContext)
                        .load(R.drawable.not_bonusxhdpi).into(holder.photoView);
                break;
            case Params.NOTIFY_CONS_SEVEN_DAY:
                Glide.with(mContext)
                        .load(R.drawable.not_bonusxhdpi).into(holder.photoView);
                break;
            case Params.NOTIFY_PUNISH_IDLE:
                Glide.with(mContext)
                        .load(R.drawable.not_taxxhdpi).into(holder.photoView);
                break;
            case Params.NOTIFY_REFER_FRIEND:
                // Referral types append the user's name to the message before the tag is set, so
                // the truncation measures the full text.
                holder.messageView.setText(notification.getMessage() + " " + notification.getUserName());
                Glide.with(mContext)
                        .load(R.drawable.not_bonusxhdpi).into(holder.photoView);
                break;
            case Params.NOTIFY_SIGNUP_USER_REFER:
                holder.messageView.setText(notification.getMessage() + " of " + notification.getUserName());
                Glide.with(mContext)
                        .load(R.drawable.not_bonusxhdpi).into(holder.photoView);
                break;
            case Params.NOTIFY_SIGNUP_EVENT_REFER:
                Glide.with(mContext)
                        .load(R.drawable.not_bonusxhdpi).into(holder.photoView);
                break;
            case Params.NOTIFY_CONTENT_APPROVAL:
                Glide.with(mContext)
                        .load(R.drawable.not_editxhdpi).into(holder.photoView);
                break;
            case Params.NOTIFY_SIGNUP_COMPANY_REFER:
                Glide.with(mContext)
                        .load(R.drawable.notify_offerxhdpi).into(holder.photoView);
                break;
            // Any type without its own case gets the circle-cropped launcher icon.
            default:
                Glide.with(mContext)
                        .load(R.mipmap.ic_launcher)
                        .transform(circleTransform).into(holder.photoView);
                break;
        }
        // Must run after the switch so the tag holds the final text, name suffixes included, which
        // the posted Runnable measures.
        holder.messageView.setTag(holder.messageView.getText().toString());

        return convertView;
    }

    /**
     * Views of one notification row, looked up once for each inflated layout.
     */
    class ViewHolder {
        ImageView photoView, dotView;
        TextView nameView, moreView, dateView, messageView;
    }
}
