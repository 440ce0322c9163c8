/*
 * Shows a dashboard list of events, interleaved with sponsor entries, under a header whose endless
 * logo pager switches between a soccer set and a stock set. Turning the pager sets the shared
 * BaseApp.isFootball flag, reloads the list through initData and notifies the host activity
 * through OnRegularGameListener. initData picks one of two fetch paths by that flag. The stock
 * path also records the regular-event id, may insert a tutorial entry, may prompt the host on
 * Wednesdays, and fetches the current market to swap the first logo. onResume reloads the list and
 * the unread dot, and updateUserData lets the host push net worth and photo.
 */
package com.dravatro.bullbear.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.adapter.MyEventAdapter;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.OnSingleClickListener;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Event;
import com.dravatro.bullbear.model.Market;
import com.dravatro.bullbear.model.MyEvent;
import com.dravatro.bullbear.utils.StoreUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class HomeFragment extends Fragment {

    private OnRegularGameListener mListener;
    private TextView netWorthView;
    public ImageView profileView, searchButton, createButton;
    SwipeRefreshLayout mSwipeLayout;
    ListView mListView;
    View mView, header;
    MyEventAdapter mListAdapter;
    List<MyEvent> mListData = new ArrayList<>();
    private ViewPager logoPager;
    /**
     * Static, so sponsor rotation continues across reloads and fragment instances instead of
     * restarting at the first sponsor.
     */
    private static int advIndex;
    /**
     * Static and never reset: set by the stock load to the last event whose getRegular() is 1, and
     * kept from earlier loads when a later one has none.
     */
    private static int regularEventId;
    /**
     * Even pager positions show index 0 and odd ones index 1; index 0 is replaced by the current
     * market's logo once it is fetched.
     */
    private int[] resIds = {R.drawable.logo_bt, R.drawable.logo_soccer};
    private PagerAdapter logoPagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            // A near-endless count, together with the start position of 9999 or 10000, lets the
            // user page in either direction.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(getContext());
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // position % 2 alternates the two logos and matches onPageSelected, where even means
            // stock and odd means soccer.
            image.setImageResource(resIds[position % 2]);
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every live page, so a
            // replaced resIds[0] is shown at once.
            return PagerAdapter.POSITION_NONE;
        }
    };

    public interface OnRegularGameListener {
        void onRegularGame(int regularEventId, boolean changeSoccer);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, otherwise attaching throws.
        if (context instanceof OnRegularGameListener) {
            mListener = (OnRegularGameListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnUserInfoChangedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that responses arriving after detach skip the host callback; each use checks
        // for null.
        mListener = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_home, container, false);

        mSwipeLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipeLayout);
        mSwipeLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.MAGENTA, Color.GREEN);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // Pull to refresh reloads the current set; the spinner is stopped in the response
                // callbacks.
                initData();
            }
        });

        header = inflater.inflate(R.layout.header_home, null);

        //配置ListView
        mListView = (ListView) mView.findViewById(R.id.listView);
        // Because of the header, list positions count it as row 0, so lookups below go through
        // parent.getAdapter(), which wraps the header, rather than mListAdapter.
        mListView.addHeaderView(header);
        mListAdapter = new MyEventAdapter(getContext(), mListData);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The view type chooses the action: event rows open EventActivity with the event's
                // fields as extras, and sponsor rows open their link.
                int type = parent.getAdapter().getItemViewType(position);
                final MyEvent item = (MyEvent) parent.getAdapter().getItem(position);
                switch (type) {
                    case Params.TYPE_NORMAL:
                    case Params.TYPE_SOCCER:
                        Intent intent = new Intent(getContext(), EventActivity.class);
                        intent.putExtra("eventId",item.event.getEventId());
                        intent.putExtra("eventCategory",item.event.getEventCategory());
                        intent.putExtra("errorImageIdx",item.event.getErrorImageIdx());
                        intent.putExtra("eventImageUrl", item.event.getEventImageUrl());
                        intent.putExtra("matchId", item.event.getMatchId());
                        startActivity(intent);
                        break;
                    case Params.TYPE_ADV:
                        String link = item.adv.getLink();
                        // ACTION_VIEW on the parsed link hands it to whatever app handles that
                        // URI, then an Ad_Banner analytics event records the page and link.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        startActivity(i);
                        Bundle bundle = new Bundle();
                        bundle.putString("page", "Dashboard");
                        bundle.putString("link", link);
                        FirebaseAnalytics.getInstance(getContext()).logEvent("Ad_Banner", bundle);
                        break;
                }
            }
        });

        //配置Profile
        netWorthView = (TextView) mView.findViewById(R.id.netWorthView);
        profileView = (ImageView) mView.findViewById(R.id.profileView);
        profileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                startActivity(intent);
            }
        });
        mView.findViewById(R.id.notifyView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NotifyActivity.class);
                startActivity(intent);
            }
        });
        //设置发起按钮
        createButton = (ImageView) mView.findViewById(R.id.createButton);
        searchButton = (ImageView) mView.findViewById(R.id.searchButton);
        createButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent();
                // The create screen follows the current set: soccer when the flag is set, stock
                // otherwise.
                if (BaseApp.isFootball){
                    intent.setClass(getActivity(), CreateSoccerActivity.class);
                }else {
                    intent.setClass(getActivity(), CreateStockActivity.class);
                }
                startActivity(intent);
            }
        });
        searchButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(getContext(), SearchActivity.class);
                startActivity(intent);
            }
        });

        //配置切换栏
        logoPager = (ViewPager) header.findViewById(R.id.logoPager);
        logoPager.setAdapter(logoPagerAdapter);
        logoPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Even positions select stock and odd ones soccer. Each change reloads the list
                // and tells the host with id 0 and changeSoccer true.
                if (position % 2 == 0)
                    BaseApp.isFootball = false;
                else
                    BaseApp.isFootball = true;
                initData();
                if (mListener != null)
                    mListener.onRegularGame(0, true);
            }
        });
        mView.findViewById(R.id.preView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the near-endless count, a neighbour page nearly always exists for the
                // previous and next buttons.
                logoPager.setCurrentItem(logoPager.getCurrentItem() - 1);
            }
        });
        mView.findViewById(R.id.nextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoPager.setCurrentItem(logoPager.getCurrentItem() + 1);
            }
        });
        mView.findViewById(R.id.topupView).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ((MainActivity) getActivity()).mViewPager.setCurrentItem(2, true);
            }
        });
        // 9999 is odd and 10000 even, so the start page shows the logo that matches the current
        // flag.
        if (BaseApp.isFootball)
            logoPager.setCurrentItem(9999);
        else
            logoPager.setCurrentItem(10000);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list and the notification dot are reloaded on every resume.
        initData();
        initNotif();
        // Logged only when both resumed and visible; setUserVisibleHint covers the case where
        // visibility arrives after resume.
        if (isResumed() && getUserVisibleHint()) {
            FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "DashboardPage", null);
            FirebaseAnalytics.getInstance(getContext()).logEvent("DashboardPage", null);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "DashboardPage", null);
            FirebaseAnalytics.getInstance(getContext()).logEvent("DashboardPage", null);
        }
    }

    /**
     * Fetches events for the current set asynchronously; each response rebuilds mListData in place
     * and notifies the adapter, and a non-200 status only shows result.data as a toast. Two quick
     * reloads can both clear and refill the list.
     */
    private void initData() {
        if (BaseApp.isFootball) {//football
            ApiManager.getEventList(1, new ApiCallback(null) {
                @Override
                public void onResponse(ApiResult result, int id) {
                    super.onResponse(result, id);
                    // The refresh spinner is stopped whatever the status.
                    mSwipeLayout.setRefreshing(false);
                    if (result.status == 200) {
                        String json = result.data;
                        Type type = new TypeToken<List<Event>>() {
                        }.getType();
                        List<Event> events = new Gson().fromJson(json, type);
                        mListData.clear();
                        for (Event event : events)
                            mListData.add(new MyEvent(event, null, Params.TYPE_SOCCER));
                        if (BaseApp.mSponsors != null && BaseApp.mSponsors.size() > 0) {
                            // Ads go in from the highest index down, so each insert leaves the
                            // lower targets unshifted. With 7 events, i=6 then i=3 gives e0 e1 e2
                            // A e3 e4 e5 A e6.
                            for (int i = events.size(); i > 0; i--) {
                                if (i % 3 == 0) {
                                    // Cycles through sponsors; with 2 sponsors and advIndex 5 this
                                    // picks sponsor 1 and leaves advIndex at 6.
                                    int idx = (advIndex++) % BaseApp.mSponsors.size();
                                    MyEvent ad = new MyEvent(null, BaseApp.mSponsors.get(idx), Params.TYPE_ADV);
                                    mListData.add(i, ad);
                                }
                            }
                        }
                        mListAdapter.notifyDataSetChanged();
                    } else
                        BaseApp.longToast(result.data);
                }
            });
        } else {//stock
            ApiManager.getEventList(0, new ApiCallback(null) {
                @Override
                public void onResponse(ApiResult result, int id) {
                    super.onResponse(result, id);
                    mSwipeLayout.setRefreshing(false);
                    if (result.status == 200) {
                        String json = result.data;
                        Type type = new TypeToken<List<Event>>() {
                        }.getType();
                        List<Event> events = new Gson().fromJson(json, type);
                        mListData.clear();
                        for (Event event : events) {
                            mListData.add(new MyEvent(event, null, Params.TYPE_NORMAL));
                            // If several events are regular, the last one in the list wins.
                            if (event.getRegular() == 1)
                                regularEventId = event.getEventId();
                        }
                        //新用户先插入一个引导消息
                        boolean taught = StoreUtil.getBoolDefaultFalse(BaseApp.mContext, Params.KEY_TEACH0);
                        // The tutorial entry needs both the local flag unset and the user's taught
                        // value at 0. It goes in before the ads, so ad indices count it: tutorial
                        // plus 6 events gives T e0 e1 A e2 e3 e4 A e5.
                        if (!taught && BaseApp.mUser.getTaught() == 0) {
                            MyEvent myEv = new MyEvent(BaseApp.getTutorGame(), null, Params.TYPE_NORMAL);
                            mListData.add(0, myEv);
                        }
                        //插入广告
                        if (BaseApp.mSponsors != null && BaseApp.mSponsors.size() > 0) {
                            for (int i = events.size(); i > 0; i--) {
                                if (i % 3 == 0) {
                                    int idx = (advIndex++) % BaseApp.mSponsors.size();
                                    MyEvent ad = new MyEvent(null, BaseApp.mSponsors.get(idx), Params.TYPE_ADV);
                                    mListData.add(i, ad);
                                }
                            }
                        }
                        mListAdapter.notifyDataSetChanged();
                        //每周三自动弹出该周的常规赛
                        final TimeZone tz = TimeZone.getTimeZone("GMT+08:00");
                        Calendar now = Calendar.getInstance(tz);
                        if (now.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY && StoreUtil.getBool(BaseApp.mContext, Params.KEY_REGULAR_GAME))
                            if (mListener != null && regularEventId > 0)
                                mListener.onRegularGame(regularEventId, false);
                    } else
                        BaseApp.longToast(result.data);
                }
            });
            //获取当前市场
            ApiManager.getCurrMarket(new ApiCallback(null) {
                @Override
                public void onResponse(ApiResult result, int id) {
                    super.onResponse(result, id);
                    if (result.status == 200) {
                        String json = result.data;
                        BaseApp.mMarket = new Gson().fromJson(json, Market.class);
                        resIds[0] = Params.logos.get(BaseApp.mMarket.getMarketLabel());
                        // Rebuilds the visible logo pages through POSITION_NONE.
                        logoPagerAdapter.notifyDataSetChanged();
                    } else
                        BaseApp.longToast(result.data);
                }
            });
        }
    }

    private void initNotif() {
        ApiManager.getNotifyUnread(new ApiCallback(null) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                if (result.status == 200) {
                    String count = result.data;
                    // An empty count or "0" hides the dot; any other text shows it.
                    if (TextUtils.isEmpty(count) || count.equals("0"))
                        mView.findViewById(R.id.dotView).setVisibility(View.GONE);
                    else
                        mView.findViewById(R.id.dotView).setVisibility(View.VISIBLE);
                } else
                    BaseApp.longToast(result.data);
            }
        });
    }

    public void updateUserData() {
        // The host may call this before the view exists, when netWorthView is still null, or after
        // detach, so both cases are skipped.
        if (!isDetached() && netWorthView != null) {
            netWorthView.setText(BaseApp.cashFormat(BaseApp.mUser.getNetWorth()));
            BaseApp.showPhoto(BaseApp.mUser.getPhotoUrl(), profileView);
        }
    }
}
