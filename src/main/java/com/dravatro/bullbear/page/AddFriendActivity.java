/*
 * Lets the user pick players from a friends list and returns the picked user ids to the calling
 * screen. Two lists share state: mListPlayer feeds the searchable FriendAdapter, and mListChecked,
 * the current picks, feeds the horizontal strip. Each pick is also flagged on its Player through
 * setChecked. Every resume reloads the friends and reapplies earlier picks, and for a real event
 * it also adds that event's players to the picks. Checkbox toggles and the strip's close buttons
 * keep both lists in step by matching userId, and goSave sends the picks back.
 */
package com.dravatro.bullbear.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.adapter.MyAdapter;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.CircleTransform;
import com.dravatro.bullbear.core.OnSingleClickListener;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Player;
import com.dravatro.bullbear.view.HorizontalListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AddFriendActivity extends BaseActivity {

    ListView mListView;
    FriendAdapter mListAdapter;
    /**
     * All friends from the last load. It is cleared and refilled on each reload, and the search
     * filter takes its snapshot from this list.
     */
    List<Player> mListPlayer = new ArrayList<Player>();

    HorizontalListView checkedListView;
    /**
     * The picks, in the order they were made, which is the order goSave returns the ids in. It is
     * never cleared, so picks survive reloads.
     */
    List<Player> mListChecked = new ArrayList<Player>();
    HorizontalAdapter checkedAdapter;

    EditText searchEdit;

    private int eventId;

    View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        showSave();
        setTitle(R.string.invite_players);

        // A missing extra gives 0, which, like THE_TUTOR_GAME, makes initData skip loading the
        // event's players.
        eventId = getIntent().getIntExtra("eventId", 0);

        progressBar = findViewById(R.id.progressBar);
        mListView = (ListView) findViewById(R.id.listView);
        mListAdapter = new FriendAdapter(AddFriendActivity.this, mListPlayer);
        mListView.setAdapter(mListAdapter);

        checkedListView = (HorizontalListView) findViewById(R.id.horizontalListView);
        checkedAdapter = new HorizontalAdapter(AddFriendActivity.this, mListChecked);
        checkedListView.setAdapter(checkedAdapter);

        searchEdit = (EditText)findViewById(R.id.searchEdit);
        // Each keystroke reruns the filter on the friends list. The filter does its matching off
        // the main thread and publishes the result back on it.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mListAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so returning to this screen refetches the
        // friends list while keeping the current picks.
        initData();
    }

    private void initData() {
        // The event's players are fetched only after the friends list succeeds, so the second pass
        // can mark their rows in a list that is already filled.
        ApiManager.getFriendLeaders(0, new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                String json = result.data;
                if (result.status == 200) {
                    Type listType = new TypeToken<List<Player>>() {
                    }.getType();
                    List<Player> leaders = new Gson().fromJson(json, listType);
                    // The list object is refilled in place and never replaced, so every reference
                    // taken from mListPlayer sees the new rows.
                    mListPlayer.clear();
                    mListPlayer.addAll(leaders);
                    // The fresh rows keep the picks made before a reload.
                    for (Player player : mListPlayer) {
                        if (isPicked(player)) player.setChecked(true);
                    }
                    mListAdapter.notifyDataSetChanged();

                    if (eventId != 0 && eventId != Params.THE_TUTOR_GAME) {
                        ApiManager.getGameLeaders(eventId, new ApiCallback(null) {
                            @Override
                            public void onResponse(ApiResult result, int id) {
                                super.onResponse(result, id);
                                String json = result.data;
                                if (result.status == 200) {
                                    Type listType = new TypeToken<List<Player>>() {
                                    }.getType();
                                    List<Player> leaders = new Gson().fromJson(json, listType);
                                    // A reload adds only the players not picked already.
                                    for (Player leader : leaders) {
                                        // An event player who is not among the friends still joins
                                        // the picks and shows in the strip, but has no row to
                                        // check.
                                        if (!isPicked(leader)) mListChecked.add(leader);
                                    }
                                    checkedAdapter.notifyDataSetChanged();
                                    // Rows are marked again after the event's players join the
                                    // picks, so those players' boxes show as checked too.
                                    for (Player player : mListPlayer) {
                                        if (isPicked(player)) player.setChecked(true);
                                    }
                                    mListAdapter.notifyDataSetChanged();
                                } else {
                                    BaseApp.longToast(result.data);
                                }
                            }
                        });
                    }
                } else {
                    // On a non-200 status, the response data is shown as the toast text.
                    BaseApp.longToast(result.data);
                }
            }
        });

    }

    /**
     * Matches by userId, not by object. The lists come from separate responses, so the same user
     * is two distinct Player objects. The cost is one comparison per pick.
     */
    private boolean isPicked(Player player) {
        for (Player checked : mListChecked) {
            if (player.getUserId() == checked.getUserId()) return true;
        }
        return false;
    }

    public void goSave(View v) {
        // With no picks this still returns RESULT_OK, with an empty array. For example, picking
        // user 7 and then user 3 gives players = {7, 3}.
        int[] players = new int[mListChecked.size()];
        for (int i = 0; i < mListChecked.size(); i++) {
            players[i] = mListChecked.get(i).getUserId();
        }
        Intent data = new Intent();
        data.putExtra("players", players);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * List adapter over the friends, whose checkboxes add and remove picks and whose filter
     * narrows the rows by name.
     */
    public class FriendAdapter extends MyAdapter<Player> implements Filterable {

        CircleTransform circleTransform;

        public FriendAdapter(Context mContext, List<Player> mDataList) {
            super(mContext, mDataList);
            circleTransform = new CircleTransform(mContext);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_friend, parent, false);
                holder = new ViewHolder();
                holder.photoView = (ImageView) convertView.findViewById(R.id.photoView);
                holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Player player = getItem(position);
            holder.nameView.setText(player.getUserName());

            BaseApp.showAvatar(mContext, player.getPhotoUrl(), holder.photoView, circleTransform);

            // The listener is replaced before setChecked below, so on a recycled row the state
            // change reaches this row's player, not the one the view showed before.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Looks the player up by userId, since a pick may be a different Player object
                    // from the row's. Adding only when absent and removing only when present keeps
                    // one entry per user.
                    int index = -1;
                    for (int i = 0; i < mListChecked.size(); i++) {
                        if (mListChecked.get(i).getUserId() == player.getUserId()) {
                            index = i;
                            break;
                        }
                    }
                    player.setChecked(isChecked);
                    if (isChecked && index == -1) {
                        mListChecked.add(player);
                    }
                    if (!isChecked && index > -1) {
                        mListChecked.remove(index);
                    }
                    checkedAdapter.notifyDataSetChanged();
                }
            });
            // When the stored flag differs from the recycled box, this fires the listener above
            // with the flag's own value, which brings mListChecked in line with it.
            holder.checkBox.setChecked(player.getChecked());

            return convertView;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is built on each call, so each keystroke uses a fresh one. It matches
            // against a copy taken here, on the main thread, which a reload cannot change.
            final List<Player> players = new ArrayList<>(mListPlayer);
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    final List<Player> filterList = new ArrayList<Player>();

                    // Matching is a case-insensitive substring test: the query "an" keeps "Daniel"
                    // but drops "Bob".
                    if (!TextUtils.isEmpty(constraint)) {
                        String target = constraint.toString().toLowerCase();
                        for (Player u : players) {
                            if (u.getUserName().toLowerCase().contains(target)) {
                                filterList.add(u);
                            }
                        }
                        filterResults.count = filterList.size();
                        filterResults.values = filterList;
                    } else {
                        // An empty query returns mListPlayer itself rather than the snapshot, so
                        // clearing the search shows the live list that later reloads refill.
                        filterResults.count = mListPlayer.size();
                        filterResults.values = mListPlayer;
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The adapter's data becomes the filtered list. Later reloads of mListPlayer
                    // do not reach it until the query is cleared or retyped.
                    mDataList = (List<Player>) results.values;
                    notifyDataSetChanged();
                }
            };
        }

        private class ViewHolder {
            ImageView photoView;
            TextView nameView;
            CheckBox checkBox;
        }
    }

    /**
     * Adapter for the strip of picks, each shown with a close button that unpicks it.
     */
    public class HorizontalAdapter extends MyAdapter<Player> {

        CircleTransform circleTransform;

        public HorizontalAdapter(Context mContext, List<Player> mDataList) {
            super(mContext, mDataList);
            circleTransform = new CircleTransform(mContext);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (mListChecked == null || mListChecked.size() == 0) {
                checkedListView.setVisibility(View.GONE);
            } else {
                checkedListView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_friend_checked, parent, false);
                holder = new ViewHolder();
                holder.photoView = (ImageView) convertView.findViewById(R.id.photoView);
                holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
                holder.closeButton = (ImageView) convertView.findViewById(R.id.closeButton);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Player player = getItem(position);
            holder.nameView.setText(player.getUserName());
            BaseApp.showAvatar(mContext, player.getPhotoUrl(), holder.photoView, circleTransform);

            holder.closeButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Finds the friend row by userId, since the pick may be a distinct Player
                    // object. A pick with no friend row, such as one added from the event's
                    // players, skips this step.
                    int index = -1;
                    for (int i = 0; i < mListPlayer.size(); i++) {
                        if (mListPlayer.get(i).getUserId() == player.getUserId()) {
                            index = i;
                            break;
                        }
                    }
                    if (index > -1) {
                        mListPlayer.get(index).setChecked(false);
                        mListAdapter.notifyDataSetChanged();
                    }

                    // Drops the pick from mListChecked, then refreshes the strip so that it hides
                    // once the last pick is gone.
                    mListChecked.remove(player);
                    checkedAdapter.notifyDataSetChanged();
                }
            });

            return convertView;
        }

        private class ViewHolder {
            ImageView photoView;
            TextView nameView;
            ImageView closeButton;
        }
    }
}
