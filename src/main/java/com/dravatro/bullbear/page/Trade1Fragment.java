/*
 * Shows today's plays from the server in a pull-to-refresh list. onCreateView wires the list view
 * to an adapter built over mListData. initData runs on every resume and every swipe, replaces that
 * list's contents from the server reply and tells the adapter to redraw. A failed request shows
 * the reply body as a toast and leaves the current rows in place.
 */
package com.dravatro.bullbear.page;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.adapter.TradePlayAdapter;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.model.TradePlay;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Trade1Fragment extends Fragment {

    View mView;
    SwipeRefreshLayout mSwipeLayout;

    ListView mListView;
    TradePlayAdapter mListAdapter;
    /**
     * Handed to the adapter in onCreateView. initData changes this same list in place and then
     * notifies the adapter, instead of assigning a new list.
     */
    List<TradePlay> mListData = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_trade, container, false);

        mSwipeLayout = mView.findViewById(R.id.swipeLayout);
        mSwipeLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.MAGENTA, Color.GREEN);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });

        mListView = mView.findViewById(R.id.listView);
        mListAdapter = new TradePlayAdapter(getContext(), mListData);
        mListView.setAdapter(mListAdapter);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        initData();
    }

    private void initData() {
        ApiManager.getPlayToday(new ApiCallback(null) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                // The refresh spinner is stopped on success and failure alike, so a swipe does not
                // leave it spinning once a reply arrives.
                mSwipeLayout.setRefreshing(false);
                if (result.status == 200) {
                    String json = result.data;

                    // The TypeToken keeps the generic element type, so Gson builds TradePlay
                    // objects instead of generic maps.
                    Type type = new TypeToken<List<TradePlay>>() {}.getType();
                    List<TradePlay> plays = new Gson().fromJson(json, type);

                    // The list is cleared even when the parsed result is null, so such a reply
                    // shows an empty list.
                    mListData.clear();
                    // An empty body or the JSON literal null gives null: no plays.
                    if (plays != null) mListData.addAll(plays);
                    mListAdapter.notifyDataSetChanged();
                } else {
                    BaseApp.longToast(result.data);
                }
            }
        });
    }
}
