/*
 * Shows a pull-to-refresh list of CQ9 games. Games are fetched with ApiManager.getGameList,
 * decoded from JSON with Gson into mListData, and shown through Cq9Adapter. Three flags steer
 * loading: isLoading blocks overlapping requests, loadMore records whether the last response was a
 * full page, and atBottom tracks whether the last row is on screen. A refresh or onResume empties
 * the list and fetches again, reaching the bottom while idle fetches once more, and tapping a row
 * opens the web view activity with that game's code. Analytics records the screen only when the
 * fragment is both resumed and visible.
 */
package com.dravatro.bullbear.page;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.adapter.Cq9Adapter;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.model.CQ9GameList;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Cq9Fragment extends Fragment{

    public View mView;
    /**
     * Filled by initData and emptied on refresh and resume; each change is followed by a notify
     * call on mListAdapter so the list redraws.
     */
    public List<CQ9GameList> mListData = new ArrayList<CQ9GameList>();
    public ListView mListView;

    Cq9Adapter mListAdapter;

    SwipeRefreshLayout mSwipeLayout;

    //for infinite scrolling_______________________________________________
    boolean atBottom = true;
    /**
     * loadMore starts true so the first idle stop at the bottom may fetch. isLoading is set before
     * every initData call and cleared when a response arrives, so scrolling starts no second
     * request while one is pending.
     */
    boolean loadMore = true;
    boolean isLoading = false;
    //_____________________________________________________________________

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_cq9gamelist,
                container, false);

        mSwipeLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipeLayout);
        mSwipeLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.MAGENTA, Color.GREEN);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first keeps the refreshed data from being appended after the old rows,
                // and isLoading stops the scroll listener from firing its own request meanwhile.
                mListData.clear();
                mListAdapter.notifyDataSetInvalidated();
                loadMore = true;
                isLoading = true;
                initData();
            }
        });

        mListView = (ListView) mView.findViewById(R.id.listCQ9);

        mListAdapter = new Cq9Adapter(getContext(), mListData);
        mListView.setAdapter(mListAdapter);

        //when reach end of ListView, loadMore
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fetches only when no request is pending, the last page was full, the last row is
                // visible and scrolling has stopped, so a fling past the end triggers one request
                // rather than one per scroll frame.
                if (!isLoading && loadMore && atBottom && scrollState == SCROLL_STATE_IDLE) {
                    isLoading = true;
                    initData();
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the visible window reaches the end, e.g. rows 90 to 99 on screen give
                // 90 + 10 == 100 total items.
                atBottom = firstVisibleItem+visibleItemCount == totalItemCount;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CQ9GameList cq9 = (CQ9GameList)parent.getAdapter().getItem(position);
                goPlay(cq9.getGameCode());
            }
        });
        return mView;
    }

    public void goPlay(String gameCode){
        // The game screen reads the code from the "gameCode" extra.
        Intent intent = new Intent(BaseApp.mContext, cq9_webview_activity.class);
        intent.putExtra("gameCode", gameCode);
        startActivity(intent);
    }
    public void initData(){
        ApiManager.getGameList(new ApiCallback(null){
            @Override
            public void onAfter(int id) {
                super.onAfter(id);
                // onAfter stops the refresh spinner whatever the outcome, including fetches
                // started by scrolling or resume rather than by a pull.
                mSwipeLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                isLoading = false;
                String json = result.data;
                switch(result.status) {
                    case 200:
                        Type listType = new TypeToken<List<CQ9GameList>>(){}.getType();
                        List<CQ9GameList> gameLists = new Gson().fromJson(json, listType);
                        // Pages accumulate in mListData; only a refresh or a resume empties it.
                        mListData.addAll(gameLists);
                        mListAdapter.notifyDataSetChanged();

                        // Exactly 100 items means another page may follow, so scrolling to the
                        // bottom may fetch again; 37 items, say, marks the end and blocks further
                        // scroll fetches.
                        if (gameLists.size() == 100) {
                            loadMore = true;
                        } else {
                            loadMore = false;
                        }
                        break;
                    default:
                        // On any other status the server text is shown and loadMore keeps its
                        // previous value.
                        BaseApp.longToast(result.data);
                        break;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched whole again, so the rows it holds go first, as on a refresh.
        mListData.clear();
        mListAdapter.notifyDataSetInvalidated();
        isLoading = true;
        initData();
        // A resumed fragment may still be hidden, so it is logged here only when also visible;
        // setUserVisibleHint covers it becoming visible later.
        if(isResumed() && getUserVisibleHint()) {
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "Cq9Page", null);
            FirebaseAnalytics.getInstance(getContext()).logEvent("Cq9Page", null);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Logs when the fragment becomes visible while already resumed, the case onResume cannot
        // see.
        if(isVisibleToUser && isResumed()){
            FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "Cq9Page", null);
            FirebaseAnalytics.getInstance(getContext()).logEvent("Cq9Page", null);
        }
    }
}
