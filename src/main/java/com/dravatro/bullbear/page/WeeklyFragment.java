/*
 * Shows a paged weekly leaderboard in a pull-to-refresh list, with a header holding the top three
 * places and a fixed row for the signed-in user. Rows live in the static mListData, which the
 * adapter shares. initData fetches the page at pageNum, appends it, advances pageNum and sets
 * loadMore from whether the page was full. The scroll listener asks for the next page when the
 * list rests at its bottom and isLoading is clear. configList and the refresh listener reset rows
 * and paging before loading; a non-empty search replaces the rows and drops the header.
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

public class WeeklyFragment extends Fragment {

    /**
     * Static, so every instance of this class shares these rows and they outlive the fragment's
     * views; the adapter is built on this same list, so edits show once it is notified.
     */
    public static List<Leader> mListData = new ArrayList<Leader>();
    View header;
    View footer;
    LeaderAdapter mListAdapter;
    ListView mListView;
    SwipeRefreshLayout mSwipeLayout;
    View meItem;
    ImageView mePhotoView;
    TextView meNameView, meScoreView;
    /**
     * Starts true so that an idle scroll state arriving before any onScroll call can still trigger
     * a load.
     */
    boolean atBottom = true;
    /**
     * Set from the size of the last page fetched; once false, the scroll listener stops asking for
     * pages until a reset sets it back to true.
     */
    boolean loadMore = true;
    /**
     * Keeps page requests from overlapping; set before each initData call and cleared in
     * onResponse.
     */
    boolean isLoading = false;

    /**
     * Zero-based index of the next page to request; it only moves forward after a successful
     * response.
     */
    int pageNum = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_weekly, container, false);
        mSwipeLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipeLayout);
        mSwipeLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.MAGENTA, Color.GREEN);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mListData.clear();
                mListAdapter.notifyDataSetInvalidated();
                loadMore = true;
                // Set before the request so a scroll stopping at the bottom meanwhile can't start
                // a second page load.
                isLoading = true;
                pageNum = 0;
                // A refresh shows the board, so the top-3 header comes back after a search.
                if (mListView.getHeaderViewsCount() == 0) mListView.addHeaderView(header);
                initData();
            }
        });

        // Inflated without a parent; initTop3 fills its three podium slots from the first rows.
        header = inflater.inflate(R.layout.view_leader3_gift,null);
        // Spinner footer, made visible in onBefore and hidden in onAfter around each page request.
        footer = new ProgressBar(getContext(),null,android.R.attr.progressBarStyleSmall);

        mListView = (ListView) mView.findViewById(R.id.listView);
        // Header and footer are added before setAdapter, which older Android versions require.
        mListView.addHeaderView(header);
        mListView.addFooterView(footer);
        mListAdapter = new LeaderAdapter(getContext(), mListData, Params.LEADER_WINLOSE, true);
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // All four conditions must hold: no request in flight, more pages possible, list
                // at its end, and scrolling stopped.
                if(!isLoading && loadMore && atBottom && scrollState == SCROLL_STATE_IDLE){
                    isLoading = true;
                    initData();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 22 items in total, counting header and footer, a first visible
                // index of 14 and 8 visible items gives 22, so atBottom is true.
                atBottom = (firstVisibleItem + visibleItemCount == totalItemCount);
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The parent's adapter is the header-aware wrapper, so position needs no shift;
                // taps on the header or footer return null and are skipped.
                Leader leader = (Leader) parent.getAdapter().getItem(position);
                if(leader!=null)
                    goUserInfo(leader.getUserId());
            }
        });

        meItem = mView.findViewById(R.id.meItem);
        mePhotoView = (ImageView) mView.findViewById(R.id.photoView);
        meNameView = (TextView) mView.findViewById(R.id.nameView);
        meScoreView = (TextView) mView.findViewById(R.id.scoreView);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint())
            configMe();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed())
            configMe();
    }

    /**
     * Fills each podium slot only when the list has that many rows, so with one row the second and
     * third slots keep whatever they showed before. Tapping a photo opens that leader's page
     * through goUserInfo.
     */
    public void initTop3(){
        TextView firstName = (TextView)header.findViewById(R.id.firstName);
        TextView secondName = (TextView)header.findViewById(R.id.secondName);
        TextView thirdName = (TextView)header.findViewById(R.id.thirdName);
        TextView firstScore = (TextView)header.findViewById(R.id.firstScore);
        TextView secondScore = (TextView)header.findViewById(R.id.secondScore);
        TextView thirdScore = (TextView)header.findViewById(R.id.thirdScore);
        ImageView firstPhoto = (ImageView)header.findViewById(R.id.firstPhoto);
        ImageView secondPhoto = (ImageView)header.findViewById(R.id.secondPhoto);
        ImageView thirdPhoto = (ImageView)header.findViewById(R.id.thirdPhoto);
        ImageView firstFlag = (ImageView)header.findViewById(R.id.firstFlag);
        ImageView secondFlag = (ImageView)header.findViewById(R.id.secondFlag);
        ImageView thirdFlag = (ImageView)header.findViewById(R.id.thirdFlag);

        if(mListData.size() > 0){
            final Leader leader = mListData.get(0);
            firstName.setText(leader.getUserName());
            firstScore.setText(BaseApp.cashFormat(leader.getGameScore()));
            BaseApp.showFlag(leader.getCountryFlag(), firstFlag);
            BaseApp.showPhoto(leader.getPhotoUrl(), firstPhoto);
            firstPhoto.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    goUserInfo(leader.getUserId());
                }
            });
        }
        if(mListData.size() > 1){
            final Leader leader = mListData.get(1);
            secondName.setText(leader.getUserName());
            secondScore.setText(BaseApp.cashFormat(leader.getGameScore()));
            BaseApp.showFlag(leader.getCountryFlag(), secondFlag);
            BaseApp.showPhoto(leader.getPhotoUrl(), secondPhoto);
            secondPhoto.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    goUserInfo(leader.getUserId());
                }
            });
        }
        if(mListData.size() > 2){
            final Leader leader = mListData.get(2);
            thirdName.setText(leader.getUserName());
            thirdScore.setText(BaseApp.cashFormat(leader.getGameScore()));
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

    public void initData(){
        // ApiCallback's onBefore and onAfter hooks show and hide the footer spinner around this
        // request.
        ApiManager.getWeeklyLeaders(pageNum, new ApiCallback(null) {

            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                footer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAfter(int id) {
                super.onAfter(id);
                footer.setVisibility(View.GONE);
                // Ends the pull-to-refresh animation whether the load came from a refresh or from
                // scrolling.
                mSwipeLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                // Cleared before the status check, so after a failed page a later scroll can try
                // again.
                isLoading = false;
                String json = result.data;
                if (result.status == 200) {
                    Type type = new TypeToken<List<Leader>>(){}.getType();
                    List<Leader> leaders = new Gson().fromJson(json, type);
                    // Appends to the rows already shown; BaseApp.configPlayRank then runs over the
                    // whole list, not just the new page.
                    mListData.addAll(leaders);
                    BaseApp.configPlayRank(mListData);
                    // Search results turn this off, so each board load turns it back on.
                    mListAdapter.setHasTop3(true);
                    mListAdapter.notifyDataSetChanged();
                    initTop3();

                    // Advanced only on success, so a failed page is requested again with the same
                    // index.
                    pageNum++;
                    // a full page of 100 means more may follow
                    if(leaders.size() == Params.PAGE_SIZE)
                        loadMore = true;
                    else
                        loadMore = false;

                } else {
                    // On a non-200 status the response's data text is shown to the user.
                    BaseApp.longToast(result.data);
                }
            }
        });
    }

    /**
     * Search results come in one unpaged response and replace the rows; top-3 mode is turned off
     * because configList removes the header before calling this.
     */
    public void searchData(String search){
        ApiManager.searchWeeklyLeaders(search, new ApiCallback(null) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                String json = result.data;
                if (result.status == 200) {
                    Type type = new TypeToken<List<Leader>>(){}.getType();
                    List<Leader> leaders = new Gson().fromJson(json, type);
                    mListData.clear();
                    mListData.addAll(leaders);
                    mListAdapter.setHasTop3(false);
                    mListAdapter.notifyDataSetChanged();
                } else {
                    BaseApp.longToast(result.data);
                }
            }
        });
    }

    /**
     * The signed-in user's own id opens ProfileActivity; any other id opens InfoActivity with that
     * userId and friendable set to false.
     */
    public void goUserInfo(int userId){
        if(userId == BaseApp.mUserId){
            Intent intent = new Intent(BaseApp.mContext, ProfileActivity.class);
            startActivity(intent);
        }
        else{
            Intent intent = new Intent(BaseApp.mContext, InfoActivity.class);
            intent.putExtra("userId", userId);
            intent.putExtra("friendable", false);
            startActivity(intent);
        }

    }

    public void configMe(){
        // Skips the view updates while the fragment is detached or being removed.
        if(isDetached() || isRemoving())
            return;

        BaseApp.showPhoto(BaseApp.mUser.getPhotoUrl(), mePhotoView);
        // The rank text from BaseApp.rankFormat goes in front of the user name.
        meNameView.setText(BaseApp.rankFormat(BaseApp.mUser.getWeeklyRank()) + BaseApp.mUser.getUserName());
        meScoreView.setText(BaseApp.cashFormat(BaseApp.mUser.getWeeklyProfit()));
    }

    /**
     * An empty or null search reloads the board from page 0 with the header restored; any other
     * text removes the header and runs a search. In both cases rows, page index and flags are
     * reset first.
     */
    public void configList(String search){
        mListData.clear();
        mListAdapter.notifyDataSetInvalidated();
        loadMore = true;
        isLoading = true;
        pageNum = 0;
        if(TextUtils.isEmpty(search)){
            // Checked so the header is never added twice.
            if(mListView.getHeaderViewsCount() == 0)
                mListView.addHeaderView(header);
            initData();
        }
        else{
            if(mListView.getHeaderViewsCount() > 0)
                mListView.removeHeaderView(header);
            searchData(search);
        }
    }

}
