/*
 * Binds event rows of three kinds (plain events, advertisement banners and football matches) for a
 * ListView and keeps their countdown text current. getView inflates a layout for each view type,
 * caches its views in a ViewHolder and, for event and football rows, adds that holder to
 * listHolders once, when it is created. A Handler started in the constructor fires every second,
 * takes the current time once and asks each registered holder to recompute its time text from the
 * Event last passed to setData. Recycled rows keep their holder, so rebinding only swaps the Event
 * that holder reads.
 */
package com.dravatro.bullbear.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.core.CircleTransform;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Event;
import com.dravatro.bullbear.model.MyEvent;
import com.dravatro.bullbear.page.BaseApp;
import com.dravatro.bullbear.utils.DateTimeUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class MyEventAdapter
        extends MyAdapter<MyEvent> {

    /**
     * Holders of every event and football row inflated so far, walked by the timer each second;
     * getView adds to it and the timer iterates it, both while holding this list's monitor, and
     * each holder is added once, when its row is inflated.
     */
    private List<ViewHolder> listHolders = new ArrayList<>();

    /**
     * One circle-cropping transform, built once from the context and reused for every host avatar
     * this adapter loads.
     */
    private CircleTransform circleTransform;

    public MyEventAdapter(Context mContext, List<MyEvent> mDataList) {
        super(mContext, mDataList);
        circleTransform = new CircleTransform(mContext);

        // Starts the one-second refresh loop. mTimeHandler is already set here because field
        // initializers run before the rest of the constructor body, even though the field is
        // declared further down.
        mTimeHandler.sendEmptyMessageDelayed(1234, 1000);
    }

    // refreshes the remaining time of all event rows once per second
    public Handler mTimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A Handler built with no arguments is tied to the Looper of the thread that created
            // the adapter, so this runs on that thread, where it may touch views.
            super.handleMessage(msg);
            synchronized (listHolders) {
                // One timestamp for the whole pass keeps every row in step within a tick.
                long curr = System.currentTimeMillis();
                for (ViewHolder holder : listHolders) {
                    holder.updateRemainTime(curr);
                }
            }
            // Each pass queues the next one, so the loop keeps going for as long as the Looper
            // delivers messages; 1234 is only the message code and carries no data.
            mTimeHandler.sendEmptyMessageDelayed(1234, 1000);
        }
    };

    @Override
    public int getViewTypeCount() {
        // Fixed at three for normal, advertisement and football rows; ListView needs every value
        // from getItemViewType to lie in 0 to 2 so it hands back a convertView inflated from the
        // matching layout.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Taken from the MyEvent's own viewType field, which must hold one of the three Params
        // types switched on in getView.
        return getItem(position).viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // A recycled convertView always comes from the same view type, so the holder in its tag
        // already has the fields this type's layout needs.
        if (convertView == null) {

            holder = new ViewHolder();
            switch (getItemViewType(position)) {
                case Params.TYPE_NORMAL:
                    convertView = mInflater.inflate(R.layout.row_event_normal, parent, false);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);

                    holder.photoView = (ImageView) convertView.findViewById(R.id.photoView);
                    holder.labelView = (ImageView) convertView.findViewById(R.id.labelView);
                    holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
                    holder.creatorView = (TextView) convertView.findViewById(R.id.creatorView);
                    holder.poolView = (TextView) convertView.findViewById(R.id.poolView);
                    holder.oddView = (TextView) convertView.findViewById(R.id.oddView);
                    holder.timeView = (TextView) convertView.findViewById(R.id.timeView);

                    // Added while holding the lock the timer takes to iterate, so the list is not
                    // changed during a pass.
                    synchronized (listHolders) {
                        listHolders.add(holder);
                    }
                    break;
                // Advertisement rows only show an image and have no timeView, so their holder is
                // not registered for ticking.
                case Params.TYPE_ADV:
                    convertView = mInflater.inflate(R.layout.row_event_adv, parent, false);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                    break;
                case Params.TYPE_SOCCER:
                    convertView = mInflater.inflate(R.layout.row_event_football, parent, false);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                    holder.photoView = (ImageView) convertView.findViewById(R.id.photoView);

                    holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
                    holder.creatorView = (TextView) convertView.findViewById(R.id.creatorView);
                    holder.poolView = (TextView) convertView.findViewById(R.id.poolView);
                    holder.timeView = (TextView) convertView.findViewById(R.id.timeView);

                    holder.homeNameView = (TextView) convertView.findViewById(R.id.homeNameView);
                    holder.awayNameView = (TextView) convertView.findViewById(R.id.awayNameView);
                    holder.oddView = (TextView) convertView.findViewById(R.id.oddView);
                    holder.homeFlagView = (ImageView) convertView.findViewById(R.id.homeFlagView);
                    holder.awayFlagView = (ImageView) convertView.findViewById(R.id.awayFlagView);

                    synchronized (listHolders) {
                        listHolders.add(holder);
                    }
                    break;
            }
            // The holder travels with the view so later calls for a recycled row skip
            // findViewById.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MyEvent mItem = getItem(position);

        switch (getItemViewType(position)) {
            case Params.TYPE_NORMAL:
                holder.nameView.setText(mItem.event.getEventName());
                holder.creatorView.setText(mItem.event.getEventHostName());
                holder.oddView.setText(mContext.getString(R.string.odd_hint) + " " + Params.poolFormat.format(mItem.event.getEventOdd()));
                // A negative pool marks a bankrupt event: red text and the bankrupted string
                // replace the amount, and the white colour is set again on the other branch
                // because recycled rows may still be red.
                if (mItem.event.getEventPool() >= 0) {
                    holder.poolView.setTextColor(0xFFFFFFFF);
                    holder.poolView.setText(mContext.getString(R.string.pool_hint) + BaseApp.cashFormat(mItem.event.getEventPool()));
                } else {
                    holder.poolView.setTextColor(0xFFFF0000);
                    holder.poolView.setText(R.string.event_bankrupted);
                }

                // Must stay after the pool branch so it overrides it: special events and the
                // tutorial game always show an infinite pool in white, even when their pool value
                // is negative.
                if (mItem.event.getSpecial() == 1 || mItem.event.getEventId() == Params.THE_TUTOR_GAME) {
                    holder.poolView.setTextColor(0xFFFFFFFF);
                    holder.poolView.setText(mContext.getString(R.string.pool_hint) + mContext.getString(R.string.infinity));
                }
                // The label badge shows only for events hosted by THE_PHANTOM; the else branch
                // hides it again on recycled rows.
                if (mItem.event.getEventHostId() == Params.THE_PHANTOM)
                    holder.labelView.setVisibility(View.VISIBLE);
                else
                    holder.labelView.setVisibility(View.GONE);
                BaseApp.showAvatar(mContext, mItem.event.getEventHostPhotoUrl(), holder.photoView, circleTransform);

                // If the image fails, the fallback is picked by getErrorImageIdx() % 5, so an
                // index of 7 gives bgEvents[2] and the same event always gets the same fallback.
                Glide.with(mContext).load(mItem.event.getEventImageUrl())
                        .placeholder(R.drawable.colorDraw_SemiTrans)
                        .error(Params.bgEvents[mItem.event.getErrorImageIdx() % 5])
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.imageView);

                // Binding the event last also fills timeView at once instead of waiting up to a
                // second for the next tick.
                holder.setData(mItem.event);
                break;

            case Params.TYPE_ADV:
                Glide.with(mContext).load(mItem.adv.getImageUrl()).placeholder(R.drawable.colorDraw_SemiTrans).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(holder.imageView);
                break;

            case Params.TYPE_SOCCER:
                holder.nameView.setText(mItem.event.getEventName());
                holder.creatorView.setText(mItem.event.getEventHostName());
                if (mItem.event.getEventPool() >= 0) {
                    holder.poolView.setTextColor(0xFFFFFFFF);
                    holder.poolView.setText(mContext.getString(R.string.pool_hint) + BaseApp.cashFormat(mItem.event.getEventPool()));
                } else {
                    holder.poolView.setTextColor(0xFFFF0000);
                    holder.poolView.setText(R.string.event_bankrupted);
                }
                holder.oddView.setText(mContext.getString(R.string.odd_hint) + " " + Params.poolFormat.format(mItem.event.getEventOdd()));
                BaseApp.showAvatar(mContext, mItem.event.getEventHostPhotoUrl(), holder.photoView, circleTransform);

                holder.homeNameView.setText(mItem.event.getTeams().home.abbr);
                holder.awayNameView.setText(mItem.event.getTeams().away.abbr);
                Glide.with(mContext).load(Params.flagUrl(mItem.event.getTeams().home.uid)).into(holder.homeFlagView);
                Glide.with(mContext).load(Params.flagUrl(mItem.event.getTeams().away.uid)).into(holder.awayFlagView);
                // One index picks a matching set: idx 2 uses label backgrounds 4 and 5 for home
                // and away, and bgFootballEvents[2] as the image fallback.
                int idx = mItem.event.getErrorImageIdx() % 3;
                holder.homeNameView.setBackgroundResource(Params.bgFootballLabels[idx * 2]);
                holder.awayNameView.setBackgroundResource(Params.bgFootballLabels[idx * 2 + 1]);

                Glide.with(mContext).load(mItem.event.getEventImageUrl())
                        .placeholder(R.drawable.colorDraw_SemiTrans)
                        .error(Params.bgFootballEvents[idx])
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.imageView);
                holder.setData(mItem.event);
                break;
        }

        return convertView;
    }

    /**
     * Fields a layout lacks stay null: advertisement holders fill only imageView, and football
     * holders leave labelView unset.
     */
    class ViewHolder { // holder to avoid findViewById
        ImageView imageView, photoView, labelView;
        TextView nameView, creatorView, poolView, oddView, timeView;
        TextView homeNameView, awayNameView;
        ImageView homeFlagView, awayFlagView;
        /**
         * The Event last bound to this row, which updateRemainTime reads on every tick.
         */
        private Event event;

        public void setData(Event event) {
            this.event = event;
            // need to set time immediately
            updateRemainTime(System.currentTimeMillis());
        }

        /**
         * Picks either a fixed status text or a countdown: normal events count down to their end
         * time and football events to their start time, and each status case returns before any
         * parsing.
         */
        public void updateRemainTime(long curr) {
            String time;
            if (event.getEventCategory() == 0) { // for normal events
                if (event.getEventState() == Params.EVENT_FINISH) { // result finalized
                    timeView.setText(R.string.finished);
                    return;
                }
                time = event.getEventEndTime();
            } else { // for football events
                int sid = event.getMatchSid();
                // Match state codes as this code reads them: 1 to 99 except 60 and 90 means in
                // play, 100 or more finished, 60 postponed, 90 quit, and 0 or below falls through
                // to the countdown to kick-off.
                if (sid > 0 && sid != 60 && sid != 90 && sid < 100) { // ongoing event
                    timeView.setText(R.string.now);
                    return;
                } else if (sid >= 100) { //  finished
                    timeView.setText(R.string.finished);
                    return;
                } else if (sid == 60) {
                    timeView.setText(R.string.match_postponed);
                    return;
                } else if (sid == 90) {
                    timeView.setText(R.string.match_quit);
                    return;
                } else {
                    time = event.getEventStartTime();
                }
            }
            try {
                // Parses the stored UTC string to epoch milliseconds and subtracts now; for
                // example 93,784,000 ms left gives d=1, h=2, m=3, s=4, since seconds and minutes
                // wrap at 60, hours wrap at 24 and days are not wrapped.
                long diff = DateTimeUtil.utc.parse(time).getTime() - curr;
                if (diff > 0) {
                    int s = (int) (diff / 1000) % 60;
                    int m = (int) (diff / (1000 * 60)) % 60;
                    int h = (int) (diff / (1000 * 60 * 60)) % 24;
                    int d = (int) ((diff / (1000 * 60 * 60 * 24)));
                    timeView.setText(DateTimeUtil.fullInterval(d, h, m, s));
                } else {
                    // A time already passed shows finished, even while the event state or match
                    // code has not yet moved to a finished value.
                    timeView.setText(R.string.finished);
                }
            } catch (ParseException ex) {
                // For an unparsable time the view keeps whatever text it last showed.
                ex.printStackTrace();
            }
        }
    }
}
