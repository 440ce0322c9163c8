/*
 * Shows the host trade history from ApiManager.getHostHistory in a pull-to-refresh ListView.
 * onCreateView inflates the shared trade layout and binds a TradeHostAdapter to mListData.
 * initData is triggered by onResume and by each swipe. On status 200 the JSON array replaces the
 * list contents; otherwise result.data appears in a long toast.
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
import com.dravatro.bullbear.adapter.TradeHostAdapter;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.model.TradeHost;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TradeHostFragment extends Fragment {
    View mView;
    SwipeRefreshLayout mSwipeLayout;
    ListView mListView;
    TradeHostAdapter mListAdapter;
    /**
     * The one list instance given to TradeHostAdapter; every reload clears and refills it rather
     * than replacing it.
     */
    List<TradeHost> mListData = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        mListAdapter = new TradeHostAdapter(getContext(), mListData);
        mListView.setAdapter(mListAdapter);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, so switching back to the host role reloads the reused
        // fragment.
        initData();
    }

    private void initData() {
        ApiManager.getHostHistory(new ApiCallback(null) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                // Runs before branching so the refresh spinner never stays on after a reply.
                mSwipeLayout.setRefreshing(false);
                if (result.status == 200) {
                    String json = result.data;
                    // The TypeToken subclass preserves the List<TradeHost> type at runtime so Gson
                    // can build TradeHost elements.
                    Type type = new TypeToken<List<TradeHost>>() {}.getType();
                    List<TradeHost> hosts = new Gson().fromJson(json, type);
                    mListData.clear();
                    mListData.addAll(hosts);
                    mListAdapter.notifyDataSetChanged();
                } else {
                    BaseApp.longToast(result.data);
                }
            }
        });
    }
}
