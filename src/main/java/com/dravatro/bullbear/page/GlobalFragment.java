/*
 * Shows the global leaderboard ranked by net worth, with a top-three header, a progress footer and
 * the signed-in user's own row. Pages come from getGlobalLeaders into mListData, which
 * LeaderAdapter shares, and each page refreshes the header from the first three entries. A scroll
 * to the last row loads the next page, and pull-to-refresh or configList with empty text starts
 * over at page 0. configList with text shows search results instead and removes the header.
 * atBottom, loadMore and isLoading together gate the scroll-triggered fetches.
 */
package com.dravatro.bullbear.page;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.adapter.LeaderAdapter;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.OnSingleClickListener;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Leader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class GlobalFragment extends Fragment {

    SwipeRefreshLayout mSwipeLayout;
    ListView mListView;
    ImageView mePhotoView;
    TextView meNameView;
    TextView meScoreView;
    View header, footer;

    /**
     * Shared by reference with the adapter; it is mutated in place and never reassigned.
     */
    List<Leader> mListData = new ArrayList<>();
    LeaderAdapter mListAdapter;
    boolean atBottom = true;
    /**
     * False once a page comes back short, so bottom scrolling stops fetching until a reset.
     */
    boolean loadMore = true;
    /**
     * True from the moment a fetch is requested until initData's onResponse, which blocks
     * overlapping scroll fetches.
     */
    boolean isLoading = false;
    /**
     * Next page index, starting at 0 and advanced only after a page arrives with status 200.
     */
    int pageNum = 0;

    public GlobalFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_global, container, false);
        mSwipeLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipeLayout);
        mSwipeLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.MAGENTA, Color.GREEN);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing then invalidating empties the view at once, and isLoading = true keeps
                // the scroll listener quiet until page 0 answers.
                mListData.clear();
                mListAdapter.notifyDataSetInvalidated();
                loadMore = true;
                isLoading = true;
                pageNum = 0;
                // A refresh shows the board, so the top-3 header comes back after a search.
                if (mListView.getHeaderViewsCount() == 0) mListView.addHeaderView(header);
                initData();
            }
        });

        // The header lives in a field so configList can take it off for search and put the same
        // view back later.
        header = inflater.inflate(R.layout.view_leader3, null);
        footer = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);

        mListView = (ListView) mView.findViewById(R.id.listView);
        mListView.addHeaderView(header);
        // Both extra rows are added before setAdapter, so the list wraps LeaderAdapter and counts
        // them in positions.
        mListView.addFooterView(footer);
        mListAdapter = new LeaderAdapter(getContext(), mListData, Params.LEADER_NETWORTH, true);
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only an idle scroll that ends on the last row starts a fetch, and only if more
                // pages may exist and none is pending.
                if (!isLoading && loadMore && atBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    isLoading = true;
                    initData();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The count includes header and footer; first 20, visible 8, total 28 gives true,
                // total 29 gives false.
                atBottom = firstVisibleItem + visibleItemCount == totalItemCount;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are offset by the header through the wrapping adapter; the header and
                // footer rows give null items, so the null check skips them.
                Leader leader = (Leader) parent.getAdapter().getItem(position);
                if (leader != null) {
                    goUserInfo(leader.getUserId());
                }
            }
        });

        mePhotoView = (ImageView) mView.findViewById(R.id.photoView);
        meNameView = (TextView) mView.findViewById(R.id.nameView);
        meScoreView = (TextView) mView.findViewById(R.id.scoreView);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both onResume and setUserVisibleHint check for the other state, so the own-user row is
        // refreshed whichever of them happens last.
        if (getUserVisibleHint()) {
            configMe();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            configMe();
        }
    }

    public void initTop3() {
        TextView firstName = (TextView) header.findViewById(R.id.firstName);
        TextView secondName = (TextView) header.findViewById(R.id.secondName);
        TextView thirdName = (TextView) header.findViewById(R.id.thirdName);
        TextView firstScore = (TextView) header.findViewById(R.id.firstScore);
        TextView secondScore = (TextView) header.findViewById(R.id.secondScore);
        TextView thirdScore = (TextView) header.findViewById(R.id.thirdScore);
        ImageView firstPhoto = (ImageView) header.findViewById(R.id.firstPhoto);
        ImageView secondPhoto = (ImageView) header.findViewById(R.id.secondPhoto);
        ImageView thirdPhoto = (ImageView) header.findViewById(R.id.thirdPhoto);
        ImageView firstFlag = (ImageView) header.findViewById(R.id.firstFlag);
        ImageView secondFlag = (ImageView) header.findViewById(R.id.secondFlag);
        ImageView thirdFlag = (ImageView) header.findViewById(R.id.thirdFlag);

        // Slots are filled in order only while entries exist; with two leaders, the third slot
        // keeps its earlier contents. leader is final for the click listener.
        if (mListData.size() > 0) {
            final Leader leader = mListData.get(0);
            firstName.setText(leader.getUserName());
            firstScore.setText(BaseApp.cashFormat(leader.getNetWorth()));
            BaseApp.showFlag(leader.getCountryFlag(), firstFlag);
            BaseApp.showPhoto(leader.getPhotoUrl(), firstPhoto);
            firstPhoto.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    goUserInfo(leader.getUserId());
                }
            });
        }

        if (mListData.size() > 1) {
            final Leader leader = mListData.get(1);
            secondName.setText(leader.getUserName());
            secondScore.setText(BaseApp.cashFormat(leader.getNetWorth()));
            BaseApp.showFlag(leader.getCountryFlag(), secondFlag);
            BaseApp.showPhoto(leader.getPhotoUrl(), secondPhoto);
            secondPhoto.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    goUserInfo(leader.getUserId());
                }
            });
        }

        if (mListData.size() > 2) {
            final Leader leader = mListData.get(2);
            thirdName.setText(leader.getUserName());
            thirdScore.setText(BaseApp.cashFormat(leader.getNetWorth()));
            BaseApp.showFlag(leader.getCountryFlag(), thirdFlag);
            BaseApp.showPhoto(leader.getPhotoUrl(), thirdPhoto);
            thirdPhoto.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    goUserInfo(leader.getUserId());
                }
            });
        }
    }

    public void initData() {
        // Requests the page at the current pageNum.
        ApiManager.getGlobalLeaders(pageNum, new ApiCallback(null) {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // The footer stays visible until onAfter, which also stops the swipe spinner.
                footer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAfter(int id) {
                super.onAfter(id);
                footer.setVisibility(View.GONE);
                mSwipeLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                // Reset whatever the status, so an error does not leave scroll loading blocked.
                isLoading = false;
                String json = result.data;
                if (result.status == 200) {
                    Type type = new TypeToken<List<Leader>>() {
                    }.getType();
                    List<Leader> leaders = new Gson().fromJson(json, type);
                    // The page is added to the end, then configWorthRank receives the full list
                    // built so far.
                    mListData.addAll(leaders);
                    BaseApp.configWorthRank(mListData);
                    // Turns top-three mode back on after a search turned it off.
                    mListAdapter.setHasTop3(true);
                    mListAdapter.notifyDataSetChanged();
                    initTop3();
                    // Only successful pages move pageNum, so a failure retries the same page.
                    pageNum++;
                    // a full page of 100 means more pages may follow
                    if (leaders.size() == Params.PAGE_SIZE) {
                        loadMore = true;
                    } else {
                        // Fewer rows than Params.PAGE_SIZE, zero included, marks the last page.
                        loadMore = false;
                    }
                } else {
                    // On failure the response data is shown as a toast and the list is left as it
                    // was.
                    BaseApp.longToast(result.data);
                }
            }
        });
    }

    public void searchData(String search) {
        // A single request with no page index; isLoading is not cleared here, so bottom scrolling
        // over search results fetches nothing.
        ApiManager.searchGlobalLeaders(search, new ApiCallback(null) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                String json = result.data;
                if (result.status == 200) {
                    Type type = new TypeToken<List<Leader>>() {
                    }.getType();
                    List<Leader> leaders = new Gson().fromJson(json, type);
                    // Replacing happens only on status 200; a failed search leaves the list
                    // emptied by configList.
                    mListData.clear();
                    mListData.addAll(leaders);
                    // The adapter drops top-three mode, matching the header that configList
                    // removed.
                    mListAdapter.setHasTop3(false);
                    mListAdapter.notifyDataSetChanged();
                } else {
                    BaseApp.longToast(result.data);
                }
            }
        });
    }

    public void goUserInfo(int userId) {
        // Your own id goes to your profile; any other id goes to InfoActivity with friendable set
        // to false.
        if (userId == BaseApp.mUserId) {
            Intent intent = new Intent(BaseApp.mContext, ProfileActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(BaseApp.mContext, InfoActivity.class);
            intent.putExtra("userId", userId);
            intent.putExtra("friendable", false);
            startActivity(intent);
        }
    }

    public void configMe() {
        // Runs only while attached and not being removed; this tab shows the user's global rank in
        // front of the name.
        if (!isDetached() && !isRemoving()) {
            BaseApp.showPhoto(BaseApp.mUser.getPhotoUrl(), mePhotoView);
            meNameView.setText(BaseApp.rankFormat(BaseApp.mUser.getGlobalRank()) + BaseApp.mUser.getUserName());
            meScoreView.setText(BaseApp.cashFormat(BaseApp.mUser.getNetWorth()));
        }
    }

    public void configList(String search) {
        // Resets the shared paging state before either the board or the search path runs.
        mListData.clear();
        mListAdapter.notifyDataSetInvalidated();
        loadMore = true;
        isLoading = true;
        pageNum = 0;

        // Null or empty text loads the board with its header; any other text searches without it.
        if (TextUtils.isEmpty(search)) {
            if (mListView.getHeaderViewsCount() == 0) {
                mListView.addHeaderView(header);
            }
            initData();
        } else {
            // The header is removed only if it is present, so repeated searches are harmless.
            if (mListView.getHeaderViewsCount() > 0) {
                mListView.removeHeaderView(header);
            }
            searchData(search);
        }
    }
}
