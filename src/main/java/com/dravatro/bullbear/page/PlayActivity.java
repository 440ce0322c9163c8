/*
 * Runs one round screen of a market-index prediction game. The user picks call or put and
 * optionally a 2x, 3x or 4x multiplier. For 90 seconds the current index price is polled, plotted
 * on a line chart and turned into a running gain or loss. A single Handler drives four
 * self-rescheduling loops: price polling every 3 s, a leaderboard refresh every 10 s, a banner
 * shown for 10 s out of every 20 s, and a market check every 90 s; they start in onResume and are
 * removed in onDestroy. A round flows from the call or put button to getIndex(true), then
 * beginPlay (a server request, or local for the guided game, where playId is -1), then
 * beginConfig, which sets isPlaying and starts the countdown; finishPlay ends the round and shows
 * the win/loss dialog. Rounds of the guided game also show tutorial overlays inflated from
 * ViewStubs.
 */
package com.dravatro.bullbear.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.adapter.LeaderAdapter;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.OnSingleClickListener;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Game;
import com.dravatro.bullbear.model.Leader;
import com.dravatro.bullbear.model.Market;
import com.dravatro.bullbear.model.MyIndex;
import com.dravatro.bullbear.utils.DateTimeUtil;
import com.dravatro.bullbear.utils.StoreUtil;
import com.dravatro.bullbear.view.MaskView;
import com.dravatro.bullbear.view.MaskViewRect;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayActivity extends BaseActivity {
    /**
     * Message codes for the handler loops; each *_DELAY is that loop's period in milliseconds. For
     * ADV_INT the banner stays visible for ADV_DELAY, and the message repeats every 2 × ADV_DELAY.
     */
    public static final int ADV_INT = 1035;
    public static final int ADV_DELAY = 10000;
    public static final int INDEX_INT = 1015;
    public static final int INDEX_DELAY = 3000;
    public static final int LEADER_INT = 1025;
    public static final int LEADER_DELAY = 10000;
    public static final int RESET_INT = 1055;

    /**
     * Bottom padding added to the leaderboard list while the banner is visible, so the banner does
     * not cover the last rows; computed once when the class is loaded.
     */
    private static int padding = BaseApp.dp2px(125);
    /**
     * Index of the current user in mListData, set by configMe. The scroll listener and the pinned
     * row's click add the header count to it to get the list row.
     */
    public static int mPosition;
    /**
     * Static fields keep their values across instances of this activity. adIndex is incremented
     * before each ad image loads and then taken modulo the sponsor count, and the banner click
     * uses the same index, so the opened link belongs to the image on screen.
     */
    private static int adIndex;
    private static boolean isCall;
    /**
     * Price at the start of the round, set by getIndex(true). A gain or loss is computed only
     * while it is above zero.
     */
    private static double startPrice;
    /**
     * 1 with no multiplier selected, or 2, 3 or 4, set only by configButtonGroup and sent to the
     * server when a round begins.
     */
    private static int multiplier = 1;
    /**
     * True from beginConfig until finishPlay or a failed beginPlay request. It blocks the back
     * button, the shop and the market reset, and it gates the price animation and the gain/loss
     * display.
     */
    private boolean isPlaying;
    /**
     * Kept so configMe does not open another alert on each leaderboard refresh while one is still
     * showing.
     */
    private AlertDialog limitAlert;

    TextView currentScoreView;
    TextView glView;
    CircleProgressBar circleProgressBar;
    TextView timerView;
    LineChart mChart;
    LimitLine currLine;
    CountDownTimer timer;

    public ListView gameListView;
    public View header;

    public ImageView logoView;
    View advLayout;
    ImageView advImageView;
    ImageView advFinishView;

    public ImageView chatView;

    public LeaderAdapter mListAdapter;
    public List<Leader> mListData = new ArrayList<>();

    /**
     * eventId and gameId come from intent extras and default to 0. playId is 0 with no round, -1
     * for the guided game handled locally, and otherwise a positive round id returned by the
     * server.
     */
    private int eventId, gameId, playId;
    private double eventOdd;

    private Game mGame;

    View progressBar;
    View meItem;
    ImageView mePhotoView;
    TextView meNameView;
    TextView meScoreView;

    View processLayout;
    View mainLayout;
    View handleLayout;
    public TextView mul2NumView;
    public TextView mul3NumView;
    public TextView mul4NumView;
    /**
     * Parallel lists where index 0, 1 and 2 stand for 2x, 3x and 4x: mToolViews holds the buttons
     * and mYesViews their check marks.
     */
    public List<View> mToolViews = new ArrayList<>(3);
    public List<View> mYesViews = new ArrayList<>(3);

    View handleBar;

    RelativeLayout page8;
    RelativeLayout page9;
    RelativeLayout page11;
    LinearLayout page14;

    public SwipeRefreshLayout mSwipeLayout;

    /**
     * priceFactor turns a price difference into money, and feeFactor is subtracted from oddFactor
     * on the winning side. The server overwrites all three when a round begins, and since they are
     * static, a later guided round uses the last values sent rather than these defaults. Example:
     * start 100.0, now 100.5, priceFactor 1000, multiplier 2 gives gl = 0.5 × 1000 × 2 = 1000, and
     * a win is shown as 1000 × (1 − 0.01) = 990.
     */
    private static double priceFactor = 1000;
    private static double feeFactor = 0.01;
    private static double oddFactor = 1;

    /**
     * Each case reschedules its own code, so one pending message per code keeps a loop alive.
     * onResume sends a code only when none is pending, so the polling rate is not doubled, and
     * onDestroy removes all four codes.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case INDEX_INT:
                    // Rescheduled before the request, so polling continues every 3 s even when a
                    // request fails. With false, getIndex only updates the chart and the score; it
                    // never starts a round.
                    mHandler.sendEmptyMessageDelayed(INDEX_INT, INDEX_DELAY);
                    getIndex(false);
                    break;
                case LEADER_INT:
                    initLeaders();
                    mHandler.sendEmptyMessageDelayed(LEADER_INT, LEADER_DELAY);
                    break;
                case ADV_INT:
                    advLayout.setVisibility(View.VISIBLE);
                    gameListView.setPadding(0, 0, 0, padding);
                    // The hide runnable is posted to the view, not to mHandler, so onDestroy's
                    // removeMessages does not cancel it. The isDestroyed check keeps it from
                    // touching views afterwards, and it preloads the next image while the banner
                    // is hidden.
                    advLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (advLayout != null && !isDestroyed()) {
                                advLayout.setVisibility(View.GONE);
                                gameListView.setPadding(0, 0, 0, 0);
                                preAdImage();
                            }
                        }
                    }, ADV_DELAY);
                    // The next showing comes 2 × ADV_DELAY from now: 10 s visible, then 10 s
                    // hidden.
                    mHandler.sendEmptyMessageDelayed(ADV_INT, 2 * ADV_DELAY);
                    break;
                case RESET_INT:
                    // During a round the market is not refreshed, so the chart and background stay
                    // fixed; the loop still reschedules itself below.
                    if (!isPlaying) {
                        ApiManager.getCurrMarket(new ApiCallback(null) {
                            @Override
                            public void onResponse(ApiResult result, int id) {
                                super.onResponse(result, id);
                                if (result.status == 200) {
                                    String json = result.data;
                                    Market market = new Gson().fromJson(json, Market.class);
                                    // The chart is cleared and history is reloaded only when a
                                    // market was already set and its id differs from the new one.
                                    if (BaseApp.mMarket != null && BaseApp.mMarket.getMarketId() != market.getMarketId()) {
                                        mChart.clearValues();
                                        getHistoryIndex(market.getMarketSymbol());
                                    }
                                    BaseApp.mMarket = market;
                                    // The background and logo are chosen by the market label
                                    // through the maps in Params.
                                    findViewById(R.id.mView).setBackgroundResource(Params.bgs.get(BaseApp.mMarket.getMarketLabel()));
                                    int logoResId = Params.logos.get(BaseApp.mMarket.getMarketLabel());
                                    logoView.setImageResource(logoResId);
                                } else {
                                    BaseApp.longToast(result.data);
                                }
                            }
                        });
                    }
                    // Normally every 90 s; finishPlay replaces the pending message with a 10 s
                    // delay, so the market is checked soon after a round ends.
                    mHandler.sendEmptyMessageDelayed(RESET_INT, 90000);
                    break;
            }
        }
    };
    CallbackManager callbackManager;
    ShareDialog shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The share dialog reports its result through callbackManager, which onActivityResult
        // feeds; the outcome is shown as a toast.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                BaseApp.shortToast(R.string.share_ok);
            }

            @Override
            public void onCancel() {
                BaseApp.shortToast(R.string.share_cancel);
            }

            @Override
            public void onError(FacebookException error) {
                BaseApp.shortToast("Share error: " + error);
            }
        });
        setContentView(R.layout.activity_play);
        eventId = getIntent().getIntExtra("eventId", 0);
        eventOdd = getIntent().getDoubleExtra("eventOdd", 1);
        gameId = getIntent().getIntExtra("gameId", 0);
        // For the guided game both ids equal THE_TUTOR_GAME. playId -1 then makes beginPlay and
        // finishPlay work locally, with no server round.
        if (eventId == Params.THE_TUTOR_GAME && gameId == Params.THE_TUTOR_GAME) {
            playId = -1;
        }
        initView();
        // Sounds load only when the music setting is on. Otherwise soundPool and mediaPlayer stay
        // null, and playMusic and the lifecycle methods skip them. soundPoolMap maps each KEY_* to
        // the id returned by load.
        if (StoreUtil.getBoolDefaultFalse(this, Params.KEY_MUSIC)) {
            soundPool = new SoundPool(100, AudioManager.STREAM_MUSIC, 100);
            soundPoolMap.put(KEY_WIN, soundPool.load(this, R.raw.lose, 50));
            soundPoolMap.put(KEY_LOSE, soundPool.load(this, R.raw.lose, 50));
            soundPoolMap.put(KEY_UP, soundPool.load(this, R.raw.up, 1));
            soundPoolMap.put(KEY_DOWN, soundPool.load(this, R.raw.down, 1));
            soundPoolMap.put(KEY_START, soundPool.load(this, R.raw.bell, 50));
            soundPoolMap.put(KEY_COUNTDOWN, soundPool.load(this, R.raw.countdown_clock, 30));
            mediaPlayer = MediaPlayer.create(this, R.raw.music_play);
            mediaPlayer.setLooping(true);
        }
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(receiver, new IntentFilter(Params.ACTION_PUSH_EVENT));
    }

    private SoundPool soundPool;
    private MediaPlayer mediaPlayer;
    private Map<Integer, Integer> soundPoolMap = new HashMap<>();

    private static final int KEY_WIN = 1;
    private static final int KEY_LOSE = 2;
    private static final int KEY_UP = 3;
    private static final int KEY_DOWN = 4;
    private static final int KEY_COUNTDOWN = 5;
    private static final int KEY_START = 6;

    /**
     * Closes the screen when a push reports that this screen's event has gone bankrupt; pushes
     * about other events are ignored.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", 0);
            int evId = intent.getIntExtra("eventId", 0);
            BaseApp.LogE(TAG, "receive: " + type + ", evId: " + evId);
            if (type == Params.PUSH_BANKRUPT && evId == eventId) {
                BaseApp.shortToast(R.string.event_bankrupted);
                finish();
            }
        }
    };

    /**
     * Binds views and listeners, sets up the chart, loads price history for the current market
     * and, in the guided game, opens the first tutorial page. Requires BaseApp.mMarket to be
     * non-null, since its symbol is read here.
     */
    public void initView() {
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        mSwipeLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.MAGENTA, Color.GREEN);
        // Pull-to-refresh reruns initData; only the game-info response clears the refreshing
        // indicator.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });
        header = getLayoutInflater().inflate(R.layout.header_play, null);
        gameListView = (ListView) findViewById(R.id.gameListView);
        // The header is added before the adapter is set; its count is later added to mPosition to
        // map the user's index to a list row.
        gameListView.addHeaderView(header);

        progressBar = findViewById(R.id.progressBar);

        circleProgressBar = (CircleProgressBar) findViewById(R.id.circleProgressBar);
        currentScoreView = (TextView) findViewById(R.id.currentScoreView);
        glView = (TextView) findViewById(R.id.glView);
        timerView = (TextView) findViewById(R.id.timerView);

        meItem = findViewById(R.id.meItem);
        mePhotoView = (ImageView) findViewById(R.id.photoView);
        meNameView = (TextView) findViewById(R.id.nameView);
        meScoreView = (TextView) findViewById(R.id.scoreView);

        processLayout = findViewById(R.id.processLayout);
        mainLayout = findViewById(R.id.mainLayout);
        handleLayout = findViewById(R.id.handleLayout);
        handleBar = findViewById(R.id.handleBar);
        mul2NumView = (TextView) findViewById(R.id.mul2NumView);
        mul3NumView = (TextView) findViewById(R.id.mul3NumView);
        mul4NumView = (TextView) findViewById(R.id.mul4NumView);

        mToolViews.add(findViewById(R.id.view2x));
        mToolViews.add(findViewById(R.id.view3x));
        mToolViews.add(findViewById(R.id.view4x));

        mYesViews.add(findViewById(R.id.mul2CheckedView));
        mYesViews.add(findViewById(R.id.mul3CheckedView));
        mYesViews.add(findViewById(R.id.mul4CheckedView));

        // Tapping a multiplier selects it, and tapping the one already checked passes -1, which
        // clears the choice back to 1x. Example: tap 3x with nothing checked, giving position 1
        // and multiplier 3; tap it again, giving -1 and multiplier 1.
        for (int i = 0; i < 3; i++) {
            mToolViews.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = mToolViews.indexOf(v);
                    if (mYesViews.get(position).getVisibility() == View.VISIBLE) {
                        position = -1;
                    }
                    configButtonGroup(position);
                }
            });
        }
        // Start with no multiplier selected.
        configButtonGroup(-1);

        mListAdapter = new LeaderAdapter(mContext, mListData, Params.LEADER_WINLOSE, false);
        gameListView.setAdapter(mListAdapter);

        gameListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The pinned "me" row is shown only when the user's row is off screen. The lower
                // bound is strict, so a row at firstVisibleItem counts as off screen. Example:
                // mPosition 4 with one header gives row 5; with first 3 and count 7, 3 < 5 < 10,
                // so the pinned row is hidden. In the guided game it is always hidden.
                if (eventId != Params.THE_TUTOR_GAME && gameId != Params.THE_TUTOR_GAME) {
                    int position = mPosition + gameListView.getHeaderViewsCount();
                    if ((firstVisibleItem < position) && (position < (firstVisibleItem + visibleItemCount))) {
                        meItem.setVisibility(View.GONE);
                    } else {
                        meItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    meItem.setVisibility(View.GONE);
                }
            }
        });

        logoView = (ImageView) findViewById(R.id.logoView);

        chatView = (ImageView) findViewById(R.id.chatView);
        advLayout = findViewById(R.id.advLayout);
        advImageView = (ImageView) findViewById(R.id.advImageView);
        advFinishView = (ImageView) findViewById(R.id.advFinishView);
        // Hides the banner and, when sponsors exist, opens the link of the sponsor at the same
        // adIndex as the image, then logs an analytics event. With no sponsors the banner is only
        // hidden.
        advImageView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                advLayout.setVisibility(View.GONE);
                gameListView.setPadding(0, 0, 0, 0);
                if (BaseApp.mSponsors.size() != 0) {
                    String link = BaseApp.mSponsors.get(adIndex % BaseApp.mSponsors.size()).getLink();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(intent);
                    Bundle params = new Bundle();
                    params.putString("page", "In-Play");
                    params.putString("link", link);
                    mFirebaseAnalytics.logEvent("Ad_Banner", params);
                }
            }
        });
        advFinishView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                advLayout.setVisibility(View.GONE);
                gameListView.setPadding(0, 0, 0, 0);
                preAdImage();
            }
        });
        preAdImage();
        findViewById(R.id.callButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // For games that are not special and not private, entry is refused when pool ×
                // enter limit exceeds the user's net worth, and the alert shows the limit as a
                // percentage. Example: pool 10000 and limit 0.2 need a net worth of at least 2000,
                // and the hint shows 20.
                if (mGame != null && mGame.getSpecial() == 0 && mGame.getEventType() != Params.EVENT_PRIVATE &&
                        (mGame.getEventPool() * BaseApp.mConst.getPlayEnterLimit()) > BaseApp.mUser.getNetWorth()) {
                    String hint = getString(R.string.format_join_limit, Math.round(BaseApp.mConst.getPlayEnterLimit() * 100));
                    BaseApp.showAlert(mContext, getString(R.string.unable_to_join), hint, null);
                } else {
                    // isCall must be set before getIndex(true), because beginPlay sends it once
                    // the price arrives. The start sound plays at once, before the server has
                    // accepted the round.
                    isCall = true;
                    setDrawableLeft(glView, R.drawable.gameroom_upxhdpi);
                    getIndex(true);
                    playMusic(KEY_START);
                }
            }
        });
        // Same flow as the call button, with isCall false.
        findViewById(R.id.putButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mGame != null && mGame.getSpecial() == 0 && mGame.getEventType() != Params.EVENT_PRIVATE &&
                        (mGame.getEventPool() * BaseApp.mConst.getPlayEnterLimit()) > BaseApp.mUser.getNetWorth()) {
                    String hint = getString(R.string.format_join_limit, Math.round(BaseApp.mConst.getPlayEnterLimit() * 100));
                    BaseApp.showAlert(mContext, getString(R.string.unable_to_join), hint, null);
                } else {
                    isCall = false;
                    setDrawableLeft(glView, R.drawable.gameroom_upxhdpi);
                    getIndex(true);
                    playMusic(KEY_START);
                }
            }
        });
        chatView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Uses the loaded game's event id when available, otherwise the id from the
                // intent.
                if (mGame != null) {
                    openChat(mGame.getEventId());
                } else {
                    openChat(eventId);
                }
            }
        });
        findViewById(R.id.shopButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (isPlaying) {
                    BaseApp.longToast(R.string.cannot_shop_while_playing);
                } else {
                    Intent intent = new Intent(mContext, StoreActivity.class);
                    startActivity(intent);
                }
            }
        });

        setChart();

        // Loads history for the market current at creation; the RESET_INT loop reloads it if the
        // market changes later.
        getHistoryIndex(BaseApp.mMarket.getMarketSymbol());

        // Returns at once unless this is the guided game.
        showPage8();
    }

    /**
     * A position from 0 to 2 checks that button and sets multiplier 2, 3 or 4. Any other value,
     * including -1, clears every check and sets multiplier to 1.
     */
    private void configButtonGroup(int position) {
        for (int i = 0; i < 3; i++) {
            if (position == i) {
                mYesViews.get(i).setVisibility(View.VISIBLE);
            } else {
                mYesViews.get(i).setVisibility(View.INVISIBLE);
            }
        }
        switch (position) {
            case 0:
                multiplier = 2;
                break;
            case 1:
                multiplier = 3;
                break;
            case 2:
                multiplier = 4;
                break;
            default:
                multiplier = 1;
                break;
        }
    }

    /**
     * Shows the remaining count of each multiplier and enables a button only when its count is
     * above zero. An existing selection is not cleared. Called with the user's counts in onResume
     * and with the leaderboard entry's counts in configMe.
     */
    private void configButtons(int mul2, int mul3, int mul4) {
        mul2NumView.setText(String.valueOf(mul2));
        mul3NumView.setText(String.valueOf(mul3));
        mul4NumView.setText(String.valueOf(mul4));

        if (mul2 > 0) {
            mToolViews.get(0).setEnabled(true);
        } else {
            mToolViews.get(0).setEnabled(false);
        }
        if (mul3 > 0) {
            mToolViews.get(1).setEnabled(true);
        } else {
            mToolViews.get(1).setEnabled(false);
        }
        if (mul4 > 0) {
            mToolViews.get(2).setEnabled(true);
        } else {
            mToolViews.get(2).setEnabled(false);
        }
    }

    /**
     * Advances adIndex, then loads that sponsor's image, so the next showing uses the next
     * sponsor. Example: 3 sponsors and adIndex 4 becomes 5, which loads sponsor 2. Does nothing
     * with no sponsors.
     */
    private void preAdImage() {
        if (BaseApp.mSponsors.size() != 0) {
            adIndex++;
            String url = BaseApp.mSponsors.get(adIndex % BaseApp.mSponsors.size()).getImageUrl();
            Glide.with(getApplicationContext()).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(advImageView);
        }
    }

    /**
     * For gameId 0 or the guided id, only the title is set. Otherwise two independent requests
     * run: game info fills mGame, which the entry checks and sharing rely on, and any unread count
     * other than empty or "0" shows the dot.
     */
    public void initData() {
        if (gameId == 0 || gameId == Params.THE_TUTOR_GAME) {
            setTitle(R.string.tutorial_game);
        } else {
            ApiManager.getGameInfo(gameId, new ApiCallback(progressBar) {
                @Override
                public void onResponse(ApiResult result, int id) {
                    super.onResponse(result, id);
                    mSwipeLayout.setRefreshing(false);
                    if (result.status == 200) {
                        String json = result.data;
                        mGame = new Gson().fromJson(json, Game.class);
                        setTitle(mGame.getEventName());
                    } else {
                        BaseApp.longToast(result.data);
                    }
                }
            });
            ApiManager.getUnreadCount(eventId, new ApiCallback(progressBar) {
                @Override
                public void onResponse(ApiResult result, int id) {
                    super.onResponse(result, id);
                    if (result.status == 200) {
                        String count = result.data;
                        if (!TextUtils.isEmpty(count) && !count.equals("0")) {
                            findViewById(R.id.dotView).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.dotView).setVisibility(View.GONE);
                        }
                    } else {
                        BaseApp.longToast(result.data);
                    }
                }
            });
        }
    }

    /**
     * Runs only for a real event. The list is replaced in place because the adapter holds this
     * same list object, then the pinned row is updated.
     */
    public void initLeaders() {
        if (eventId != 0 && eventId != Params.THE_TUTOR_GAME) {
            ApiManager.getGameLeaders(eventId, new ApiCallback(null) {
                @Override
                public void onResponse(ApiResult result, int id) {
                    super.onResponse(result, id);
                    String json = result.data;
                    if (result.status == 200) {
                        Type type = new TypeToken<List<Leader>>() {
                        }.getType();
                        List<Leader> leaders = new Gson().fromJson(json, type);
                        mListData.clear();
                        mListData.addAll(leaders);

                        BaseApp.configPlayRank(mListData);

                        mListAdapter.notifyDataSetChanged();

                        configMe();
                    } else {
                        BaseApp.longToast(result.data);
                    }
                }
            });
        }
    }

    /**
     * Finds the user's entry. A pool of 0 closes the screen as finished and a negative pool as
     * bankrupt. When idle, it repeats the entry-limit check using this entry's net worth and shows
     * a single alert whose button closes the screen. It then fills the pinned row and the
     * multiplier counts from the entry.
     */
    public void configMe() {
        if (isFinishing() || isDestroyed()) return;
        // mPosition keeps its previous value if the current user is not in the list, and then
        // there is no row of the user's to show or check.
        Leader me = null;
        for (int i = 0; i < mListData.size(); i++) {
            if (mListData.get(i).getUserId() == BaseApp.mUserId) {
                mPosition = i;
                me = mListData.get(i);
                break;
            }
        }
        if (me == null) return;
        // The pool checks run even during a round.
        if (me.getEventPool() == 0) {
            BaseApp.shortToast(R.string.event_finished);
            finish();
        } else if (me.getEventPool() < 0) {
            BaseApp.shortToast(R.string.event_bankrupted);
            finish();
        } else if (!isPlaying) {
            if (mGame != null && mGame.getSpecial() == 0 && mGame.getEventType() != Params.EVENT_PRIVATE && me.getNetWorth() < (me.getEventPool() * BaseApp.mConst.getPlayEnterLimit())
                    && (limitAlert == null || !limitAlert.isShowing())) {
                String hint = getString(R.string.format_join_limit, Math.round(BaseApp.mConst.getPlayEnterLimit() * 100));
                limitAlert = BaseApp.showAlert(mContext, getString(R.string.unable_to_join), hint, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        }
        // After a finish() above, isFinishing is true, so the row is not filled for a closing
        // screen.
        if (isFinishing() || isDestroyed()) return;
        BaseApp.showPhoto(me.getPhotoUrl(), mePhotoView);
        meNameView.setText(BaseApp.rankFormat(me.getRank()) + me.getUserName());
        meScoreView.setText(BaseApp.cashFormat(me.getGameScore()));
        meItem.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Scrolls the list to the user's row, adding the header count to mPosition.
                gameListView.setSelection(mPosition + gameListView.getHeaderViewsCount());
            }
        });

        // The entry's multiplier counts replace those set from BaseApp.mUser in onResume.
        configButtons(me.getMul2(), me.getMul3(), me.getMul4());
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
        configButtons(BaseApp.mUser.getMul2(), BaseApp.mUser.getMul3(), BaseApp.mUser.getMul4());
        if (!mHandler.hasMessages(INDEX_INT)) mHandler.sendEmptyMessage(INDEX_INT);
        if (!mHandler.hasMessages(LEADER_INT)) mHandler.sendEmptyMessage(LEADER_INT);
        if (!mHandler.hasMessages(RESET_INT)) mHandler.sendEmptyMessage(RESET_INT);
        if (!mHandler.hasMessages(ADV_INT)) mHandler.sendEmptyMessageDelayed(ADV_INT, ADV_DELAY);

        shouldPlayMusic = true;
        if (soundPool != null) soundPool.autoResume();
        if (mediaPlayer != null) mediaPlayer.start();
        mFirebaseAnalytics.setCurrentScreen(this, "PlayPage", null);
        mFirebaseAnalytics.logEvent("PlayPage", null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeMessages(INDEX_INT);
        mHandler.removeMessages(LEADER_INT);
        mHandler.removeMessages(ADV_INT);
        mHandler.removeMessages(RESET_INT);
        if (timer != null) {
            timer.cancel();
        }
        if (soundPool != null) soundPool.release();
        soundPool = null;
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        unregisterReceiver(receiver);
    }

    /**
     * Counts down 90 s with a tick each second. value is the elapsed whole seconds, mapped onto 0
     * to 1000 for the ring. Example: millisUntilFinished 60000 gives value 30 and progress 333.
     * Each tick animates over 1 s from the current progress, so the ring moves smoothly. The
     * checks at 5 and 85 fire only if a tick lands on that exact second. Expiry ends the round
     * with the current playId.
     */
    private void simulateProgress() {
        circleProgressBar.setMax(1000);
        timer = new CountDownTimer(90000, 1000) {
            public void onTick(long millisUntilFinished) {
                long value = 90 - millisUntilFinished / 1000;
                float progress = ((float) value / 90) * 1000;
                timerView.setText(value + "s");
                ObjectAnimator anim = ObjectAnimator.ofInt(circleProgressBar, "progress", circleProgressBar.getProgress(), (int) progress);
                anim.setDuration(1000);
                anim.start();
                if (value == 5) {
                    showPage11();
                }
                if (value == 85) {
                    playMusic(KEY_COUNTDOWN);
                }
            }

            public void onFinish() {
                finishPlay(playId);
            }
        }.start();
    }

    /**
     * Has the signature of a View click handler; ends the round early through the same path as the
     * timer's expiry.
     */
    public void goStop(View v) {
        finishPlay(playId);
    }

    /**
     * Cancels the timer and swaps the progress panel back to the call/put panel.
     */
    private void stopProgress() {
        if (timer != null) {
            timer.cancel();
        }
        processLayout.setVisibility(View.GONE);
        handleLayout.setVisibility(View.VISIBLE);
    }

    private void setChart() {
        // no description text
        mChart = (LineChart) findViewById(R.id.lineChart);
        mChart.getDescription().setEnabled(false);

        // enable touch gestures
        mChart.setTouchEnabled(true);
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        mChart.setDrawGridBackground(false);

        // if disabled, scaling can be done on x- and y-axis separately
        mChart.setPinchZoom(true);

        // Starts with empty data; dataset 0 is created lazily by addEntry or getHistoryIndex,
        // whichever runs first.
        LineData data = new LineData();
        mChart.setData(data);

        // get the legend (only possible after setting data)
        Legend l = mChart.getLegend();

        // modify the legend ...
        l.setEnabled(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelCount(4, true);
        xAxis.setTextSize(8f);
        xAxis.setTextColor(Color.LTGRAY);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                Calendar calendar = Calendar.getInstance();
                // x values are seconds relative to a fixed offset
                calendar.setTimeInMillis(((long) value + DateTimeUtil.ref) * 1000);
                return DateTimeUtil.refTime.format(calendar.getTime());
            }
        });

        YAxis yAxis = mChart.getAxisLeft();
        yAxis.setSpaceTop(5f);
        yAxis.setTextSize(8f);
        yAxis.setTextColor(Color.WHITE);
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawGridLines(false);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    /**
     * Builds the style of the single price dataset, at index 0.
     */
    private LineDataSet createSet() {
        LineDataSet set = new LineDataSet(null, "Index");
        set.setColor(ContextCompat.getColor(mContext, R.color.colorAccent));
        set.setDrawCircles(false);
        set.setDrawValues(false);
        set.setLineWidth(2f);
        set.setDrawFilled(true);
        set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set.setDrawHighlightIndicators(false);

        if (Utils.getSDKInt() >= 18) {
            // fill drawable only supported on api level 18 and above
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.fade_accent);
            set.setFillDrawable(drawable);
        } else {
            set.setFillColor(Color.WHITE);
        }

        return set;
    }

    /**
     * Appends one live price. The set is first trimmed to 100 entries, and a point not newer than
     * the newest x is dropped, so repeated polls of the same update time add nothing. Example: 103
     * entries lose 3 to make 100, and adding makes 101. It also moves the horizontal line labelled
     * with the latest price.
     */
    private void addEntry(MyIndex index) {

        LineData data = mChart.getData();

        ILineDataSet set = data.getDataSetByIndex(0);

        if (set == null) {
            set = createSet();
            data.addDataSet(set);
        }
        for (int i = set.getEntryCount(); i > 100; i--) {
            set.removeFirst();
        }

        float xVal = DateTimeUtil.getSeconds(index.getIndexUpdateOn()) - DateTimeUtil.ref;
        if (set.getXMax() >= xVal) return;
        data.addEntry(new Entry(xVal, (float) index.getPrice()), 0);
        data.notifyDataChanged();

        // The previous current-price line is removed first, so only one is drawn.
        if (currLine != null) {
            mChart.getAxisLeft().removeLimitLine(currLine);
        }
        currLine = new LimitLine((float) index.getPrice(), Params.numFormat.format(index.getPrice()));
        currLine.setLineColor(Color.WHITE);
        currLine.setTextColor(Color.WHITE);
        currLine.setLineWidth(1.5f);
        mChart.getAxisLeft().addLimitLine(currLine);
        // let the chart know it's data has changed
        mChart.notifyDataSetChanged();

        // limit the visible x range
        mChart.setVisibleXRangeMaximum(90);
        mChart.moveViewToX(xVal);
    }

    /**
     * Fetches the current market's price and always adds it to the chart. With start true it
     * records startPrice and begins a round. While playing it pulses the price and shows the gain
     * or loss.
     */
    public void getIndex(final boolean start) {
        ApiManager.getCurrentIndex(BaseApp.mMarket.getMarketSymbol(), new ApiCallback(null) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                if (result.status == 200) {
                    MyIndex index = Params.gson.fromJson(result.data, MyIndex.class);
                    addEntry(index);
                    if (start) {
                        startPrice = index.getPrice();
                        beginPlay(index);
                    }
                    if (isPlaying) {
                        currentScoreView.setText(Params.numFormat.format(index.getPrice()));
                        // Over 300 ms the price grows and fades, then snaps back to full opacity
                        // at 0.8 scale, so each update pulses from the same state.
                        currentScoreView.animate().alpha(0.3f).scaleX(1.25f).scaleY(1.25f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                currentScoreView.setAlpha(1f);
                                currentScoreView.setScaleX(0.8f);
                                currentScoreView.setScaleY(0.8f);
                            }
                        }).start();
                    }
                    // gl is positive when the price rose. The winning side is when isCall equals
                    // (gl >= 0): a call when the price rose or held, a put when it fell. A win is
                    // shown net of the fee as |gl| × (oddFactor − feeFactor); a loss as |gl|.
                    // Example: put, start 200, now 199.8, factor 1000, 1x gives gl about −200, a
                    // win shown as about 198. The up or down sound plays on every poll.
                    if (isPlaying && startPrice > 0) {
                        gl = (index.getPrice() - startPrice) * priceFactor * multiplier;
                        if (isCall == (gl >= 0)) {
                            playMusic(KEY_UP);
                            glView.setBackgroundResource(R.drawable.bg_button_call);
                            setDrawableLeft(glView, R.drawable.gameroom_upxhdpi);
                            glView.setText(BaseApp.cashFormat(Math.abs(gl) * (oddFactor - feeFactor)));
                        } else {
                            playMusic(KEY_DOWN);
                            glView.setBackgroundResource(R.drawable.bg_button_put);
                            setDrawableLeft(glView, R.drawable.gameroom_downxhdpi);
                            glView.setText(BaseApp.cashFormat(Math.abs(gl) * 1));
                        }
                    }
                } else {
                    BaseApp.longToast(result.data);
                }
            }
        });
    }

    /**
     * Acts only when no round is set (playId <= 0). The guided game (-1) configures locally;
     * otherwise the server gets the symbol, price, direction, market parameter and multiplier. The
     * local float startPrice shadows the static field, which getIndex has already set.
     */
    public void beginPlay(final MyIndex startIndex) {
        if (playId <= 0) {
            final float startPrice = (float) startIndex.getPrice();
            if (playId == -1) {
                beginConfig(startIndex, startPrice);
            } else {
                ApiManager.beginPlay(gameId, BaseApp.mMarket.getMarketSymbol(), startPrice, isCall,
                        BaseApp.mMarket.getMarketParam(), multiplier,
                        new ApiCallback(progressBar) {
                            @Override
                            public void onResponse(ApiResult result, int id) {
                                super.onResponse(result, id);
                                if (result.status == 200) {
                                    // If parsing fails before playId is read, playId stays 0 and
                                    // beginConfig below does nothing.
                                    try {
                                        JSONObject jsonObject = new JSONObject(result.data);
                                        playId = jsonObject.getInt("playId");
                                        oddFactor = jsonObject.getDouble("odd");
                                        feeFactor = jsonObject.getDouble("fee");
                                        priceFactor = jsonObject.getDouble("rate");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    beginConfig(startIndex, startPrice);

                                    mFirebaseAnalytics.setUserId(String.valueOf(BaseApp.mUserId));
                                    mFirebaseAnalytics.setUserProperty(Params.Analytics.POP_MARKET, BaseApp.mMarket.getMarketLabel());
                                    mFirebaseAnalytics.setUserProperty(Params.Analytics.POP_HANDLE, isCall ? "Call" : "Put");
                                } else {
                                    // On refusal the state and UI return to idle; codes 601 to 605
                                    // each map to a message, and 603 includes the entry limit as a
                                    // percentage.
                                    playId = 0;
                                    isPlaying = false;
                                    showBack();
                                    stopProgress();
                                    switch (result.status) {
                                        case 601:
                                            BaseApp.longToast(R.string.beginPlay_601);
                                            break;
                                        case 602:
                                            BaseApp.longToast(R.string.beginPlay_602);
                                            break;
                                        case 603:
                                            String hint = getString(R.string.beginPlay_603, Math.round(BaseApp.mConst.getPlayEnterLimit() * 100));
                                            BaseApp.longToast(hint);
                                            break;
                                        case 604:
                                            BaseApp.longToast(R.string.beginPlay_604);
                                            break;
                                        case 605:
                                            BaseApp.longToast(R.string.beginPlay_605);
                                            break;
                                        default:
                                            BaseApp.longToast(result.data);
                                            break;
                                    }
                                }
                            }
                        });
            }
        }
    }

    private void beginConfig(MyIndex startIndex, float startPrice) {
        if (playId != 0 && priceFactor != 0) {
            isPlaying = true;
            hideBack();
            simulateProgress();

            processLayout.setVisibility(View.VISIBLE);
            handleLayout.setVisibility(View.GONE);

            // This also clears the current-price line; addEntry draws a new one on the next newer
            // point.
            mChart.getXAxis().removeAllLimitLines();
            mChart.getAxisLeft().removeAllLimitLines();

            LimitLine xLimitLine = new LimitLine((float) (DateTimeUtil.getSeconds(startIndex.getIndexUpdateOn()) - DateTimeUtil.ref + 90), getString(R.string.expiry));
            xLimitLine.setLineColor(Color.LTGRAY);
            xLimitLine.setTextColor(Color.LTGRAY);
            xLimitLine.setLineWidth(1.5f);
            mChart.getXAxis().addLimitLine(xLimitLine);

            LimitLine yLimitLine = new LimitLine(startPrice, Params.numFormat.format(startPrice));
            yLimitLine.setLineWidth(1.5f);
            yLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
            if (isCall) {
                int green = ContextCompat.getColor(mContext, R.color.app_call);
                yLimitLine.setLineColor(green);
                yLimitLine.setTextColor(green);
            } else {
                int red = ContextCompat.getColor(mContext, R.color.app_put);
                yLimitLine.setLineColor(red);
                yLimitLine.setTextColor(red);
            }
            YAxis leftAxis = mChart.getAxisLeft();
            leftAxis.addLimitLine(yLimitLine);
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void finishPlay(final int pId) {
        isPlaying = false;
        showBack();
        stopProgress();
        configButtonGroup(-1);
        if (pId == -1) {
            showWinLoss(gl, Params.PLAY_FINISH);
        } else {
            ApiManager.finishPlay(pId,
                    new ApiCallback(progressBar) {
                        @Override
                        public void onResponse(ApiResult result, int id) {
                            super.onResponse(result, id);
                            playId = 0;
                            flagRecall = false;
                            if (result.status == 200) {
                                initLeaders();
                                mHandler.removeMessages(RESET_INT);
                                mHandler.sendEmptyMessageDelayed(RESET_INT, 10000);

                                try {
                                    JSONObject jsonObject = new JSONObject(result.data);
                                    double netPL = jsonObject.getDouble("net");
                                    int playStatus = jsonObject.getInt("playStatus");
                                    showWinLoss(netPL, playStatus);
                                    Bundle params = new Bundle();
                                    params.putInt("user", BaseApp.mUserId);
                                    params.putString("index", BaseApp.mMarket.getMarketLabel());
                                    params.putDouble("score", netPL);
                                    mFirebaseAnalytics.logEvent("play", params);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (result.status == 601) {
                                BaseApp.shortToast(R.string.finishPlay_601);
                            } else {
                                BaseApp.longToast(result.data);
                            }
                        }

                        @Override
                        public void onAfter(int id) {
                            super.onAfter(id);
                            // onResponse sets playId to 0, so this branch takes effect only if
                            // playId is positive again when the request completes. The round is
                            // then finished once more, and flagRecall stops a further repeat.
                            if (playId > 0 && !flagRecall) {
                                finishPlay(playId);
                                playId = 0;
                                flagRecall = true;
                            }
                        }
                    });
        }
    }

    /**
     * An id of 0 does nothing, and the guided game opens chat with groupId -1 without a request.
     * The server's groupId must arrive as a numeric JSON string, since it is cast to String and
     * parsed with Integer.parseInt.
     */
    public void openChat(final int eventId) {
        if (eventId != 0) {
            if (eventId == Params.THE_TUTOR_GAME) {
                Intent intent = new Intent(mContext, ChatActivity.class);
                intent.putExtra("groupId", -1);
                startActivity(intent);
            } else {
                ApiManager.openChat(eventId, new ApiCallback(progressBar) {
                    @Override
                    public void onResponse(ApiResult result, int id) {
                        super.onResponse(result, id);
                        if (result.status == 200) {
                            int groupId = Integer.parseInt((String) ((Map) new Gson().fromJson(result.data, Params.type)).get("groupId"));
                            Intent intent = new Intent(mContext, ChatActivity.class);
                            intent.putExtra("groupId", groupId);
                            startActivity(intent);
                        } else {
                            BaseApp.longToast(result.data);
                        }
                    }
                });
            }
        }
    }

    /**
     * Explicit 20 × 10 dp bounds are needed because setCompoundDrawables draws with the drawable's
     * current bounds, unlike the IntrinsicBounds variant.
     */
    public void setDrawableLeft(TextView tv, int resId) {
        Drawable drawable = ContextCompat.getDrawable(mContext, resId);
        drawable.setBounds(0, 0, BaseApp.dp2px(20), BaseApp.dp2px(10));
        tv.setCompoundDrawables(drawable, null, null, null);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during a round, so the round can only end by timer or stop.
        if (!isPlaying) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the Facebook CallbackManager so the share callback
        // registered in onCreate fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void facebookShare(double netPL) {
        // Needs mGame with a name. The event name and host are URL-encoded and wrapped in single
        // quotes in the query, and the link opens in the share dialog.
        if (mGame == null || mGame.getEventName() == null) return;
        String url = "http://shares.example" + "/share.php?" +
                "type=" + Params.SHARE_GAME +
                "&eventName=" + "'" + Uri.encode(mGame.getEventName()) + "'" +
                "&imageUrl=" + Uri.encode(mGame.getEventImageUrl()) +
                "&hostName=" + "'" + Uri.encode(mGame.getEventHostName()) + "'" +
                "&netPL=" + Params.floatFormat.format(netPL) +
                "&eventId=" + mGame.getEventId();
        ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build();
        shareDialog.show(content);
    }

    private void twitterShare(double netPL) {
        // Uri.Builder encodes each query value itself, without the quotes facebookShare adds. A
        // MalformedURLException is only printed. Requires mGame to be non-null.
        Uri uri = new Uri.Builder().scheme("http").authority("shares.example").appendPath("share.php")
                .appendQueryParameter("type", String.valueOf(Params.SHARE_GAME))
                .appendQueryParameter("eventName", mGame.getEventName())
                .appendQueryParameter("imageUrl", mGame.getEventImageUrl())
                .appendQueryParameter("hostName", mGame.getEventHostName())
                .appendQueryParameter("netPL", Params.floatFormat.format(netPL))
                .appendQueryParameter("eventId", String.valueOf(mGame.getEventId())).build();
        try {
            new TweetComposer.Builder(this)
                    .url(new URL(uri.toString()))
                    .show();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private void composeShare(double netPL) {
        // Falls back to a default image when the event has none, then sends the link as plain text
        // through a chooser. Requires mGame to be non-null.
        String img = "https://images.example/default.jpg";
        if (!TextUtils.isEmpty(mGame.getEventImageUrl())) {
            img = mGame.getEventImageUrl();
        }
        Uri uri = new Uri.Builder().scheme("http").authority("shares.example").appendPath("share.php")
                .appendQueryParameter("type", String.valueOf(Params.SHARE_GAME))
                .appendQueryParameter("eventName", mGame.getEventName())
                .appendQueryParameter("imageUrl", img)
                .appendQueryParameter("hostName", mGame.getEventHostName())
                .appendQueryParameter("netPL", Params.floatFormat.format(netPL))
                .appendQueryParameter("eventId", String.valueOf(mGame.getEventId())).build();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, uri.toString());
        startActivity(Intent.createChooser(shareIntent, "Share Via"));
    }

    public void getHistoryIndex(String symbol) {
        // Appends every history point to dataset 0 in the order received, without addEntry's
        // ordering or size checks. The RESET_INT loop clears the chart before calling this for a
        // new market. An empty list updates the chart but skips scrolling.
        ApiManager.getHistoryIndex(symbol, new ApiCallback(null) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                String json = result.data;
                if (result.status == 200) {
                    Type type = new TypeToken<List<MyIndex>>() {
                    }.getType();
                    List<MyIndex> indices = Params.gson.fromJson(json, type);
                    LineData data = mChart.getData();
                    ILineDataSet set = data.getDataSetByIndex(0);
                    if (set == null) {
                        set = createSet();
                        data.addDataSet(set);
                    }
                    for (MyIndex index : indices) {
                        float xVal = DateTimeUtil.getSeconds(index.getIndexUpdateOn()) - DateTimeUtil.ref;
                        data.addEntry(new Entry(xVal, (float) index.getPrice()), 0);
                    }
                    data.notifyDataChanged();
                    mChart.notifyDataSetChanged();
                    mChart.setVisibleXRangeMaximum(90);
                    if (indices.isEmpty()) return;
                    MyIndex lastIndex = indices.get(indices.size() - 1);
                    float xVal = DateTimeUtil.getSeconds(lastIndex.getIndexUpdateOn()) - DateTimeUtil.ref;
                    mChart.moveViewToX(xVal);
                }
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void showWinLoss(final double netPL, int playStatus) {
        if (isFinishing() || isDestroyed()) return;
        AlertDialog mAlert;
        playMusic(KEY_LOSE);
        if (netPL >= 0) {
            mAlert = new AlertDialog.Builder(mContext, R.style.DialogTheme).setView(R.layout.alert_win).show();
        } else {
            mAlert = new AlertDialog.Builder(mContext, R.style.DialogTheme).setView(R.layout.alert_lose).show();
        }
        TextView plView = (TextView) mAlert.findViewById(R.id.PLView);
        plView.setText(Params.DOLLAR + Params.numFormat.format(Math.abs(netPL)));
        if (playStatus == Params.PLAY_STOP) {
            mAlert.findViewById(R.id.stopHintView).setVisibility(View.VISIBLE);
        } else {
            mAlert.findViewById(R.id.stopHintView).setVisibility(View.GONE);
        }
        // Dismissing or cancelling leads to showPage14. Sharing does too in the guided game, but
        // elsewhere it opens the Facebook share and skips showPage14.
        final AlertDialog dialog = mAlert;
        mAlert.findViewById(R.id.dismissButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dialog.dismiss();
                showPage14(netPL);
            }
        });
        mAlert.findViewById(R.id.shareButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dialog.dismiss();
                if (gameId == Params.THE_TUTOR_GAME) {
                    showPage14(netPL);
                } else {
                    facebookShare(netPL);
                }
            }
        });
        mAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showPage14(netPL);
            }
        });
    }

    public void showPage8() {
        if (gameId != Params.THE_TUTOR_GAME) return;
        // A ViewStub can be inflated only once. This page and the next run once per activity,
        // from initView.
        page8 = (RelativeLayout) ((ViewStub) findViewById(R.id.page8)).inflate();
        page8.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                page8.setVisibility(View.GONE);
                showPage9();
            }
        });
        // Posted so the layout has run and the getY values are real. The mask spans from the top
        // of the handle panel down to 10 dp above the handle bar, and the box sits 200 dp above
        // that start.
        handleBar.post(new Runnable() {
            @Override
            public void run() {
                float startY = mainLayout.getY() + handleLayout.getY();
                float endY = mainLayout.getY() + handleLayout.getY() + handleBar.getY() - BaseApp.dp2px(10);
                BaseApp.LogE(TAG, startY + ", " + endY);
                MaskViewRect maskView = new MaskViewRect(mContext, BaseApp.width, BaseApp.height, startY, endY);
                page8.addView(maskView, 0);

                View boxView = findViewById(R.id.boxView);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) boxView.getLayoutParams();
                params.topMargin = (int) startY - BaseApp.dp2px(200);
                boxView.setLayoutParams(params);
            }
        });
    }

    /**
     * Second guided step. On finger lift, a touch in the left half of the screen acts as call and
     * one in the right half as put. Every touch is consumed, so nothing beneath the overlay
     * receives it.
     */
    public void showPage9() {
        if (gameId != Params.THE_TUTOR_GAME) return;
        page9 = (RelativeLayout) ((ViewStub) findViewById(R.id.page9)).inflate();
        page9.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    page9.setVisibility(View.GONE);
                    if (event.getX() < BaseApp.width / 2) {
                        findViewById(R.id.callButton).performClick();
                    } else {
                        findViewById(R.id.putButton).performClick();
                    }
                }
                return true;
            }
        });
        handleBar.post(new Runnable() {
            @Override
            public void run() {
                float startY = mainLayout.getY() + handleLayout.getY() + handleBar.getY();
                float endY = startY + handleBar.getHeight();
                BaseApp.LogE(TAG, startY + ", " + endY);
                MaskViewRect maskView = new MaskViewRect(mContext, BaseApp.width, BaseApp.height, startY, endY);
                page9.addView(maskView, 0);

                View handView = findViewById(R.id.handView);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) handView.getLayoutParams();
                // The int cast applies before the division. Example: startY 1000.6 and endY 1100.2
                // give (int) 2100.8 = 2100, then 1050. The hand sits at the bar's middle and the
                // step text 100 dp above it.
                params.topMargin = (int) (startY + endY) / 2;
                handView.setLayoutParams(params);

                View stepView = findViewById(R.id.stepView);
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) stepView.getLayoutParams();
                params2.topMargin = (int) (startY + endY) / 2 - BaseApp.dp2px(100);
                stepView.setLayoutParams(params2);
            }
        });
    }

    public void showPage11() {
        // The overlay is shown in the first guided round only.
        if (gameId != Params.THE_TUTOR_GAME || page11 != null) return;
        page11 = (RelativeLayout) ((ViewStub) findViewById(R.id.page11)).inflate();
        page11.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                page11.setVisibility(View.GONE);
            }
        });
        // Posted so chatView has its size; the circular mask is centred on the chat icon. Called
        // from the countdown at 5 s.
        chatView.post(new Runnable() {
            @Override
            public void run() {
                float centerX = chatView.getX() + chatView.getWidth() / 2;
                float centerY = chatView.getY() + chatView.getHeight() / 2;
                MaskView maskView = new MaskView(mContext, BaseApp.width, BaseApp.height, centerX, centerY,
                        getResources().getDimension(R.dimen.maskView_radius_small), false);
                page11.addView(maskView, 0);
            }
        });
    }

    public void showPage14(final double netPL) {
        // In the guided game it shows the final page with the user's refer code, if one is set.
        // Elsewhere the refer page opens only for a loss beyond 1000: −1200 opens it, −1000 does
        // not.
        if (gameId == Params.THE_TUTOR_GAME) {
            // A later guided round shows the page inflated in the first one again.
            if (page14 == null) page14 = (LinearLayout) ((ViewStub) findViewById(R.id.page14)).inflate();
            page14.setVisibility(View.VISIBLE);
            // A new listener is set on each showing, replacing the previous one.
            page14.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    page14.setVisibility(View.GONE);
                    showPage15();
                }
            });

            TextView referView = (TextView) findViewById(R.id.referView);
            if (!TextUtils.isEmpty(BaseApp.mUser.getReferCode())) {
                referView.setText(BaseApp.mUser.getReferCode());
            }
        } else if (netPL < -1000) {
            BaseApp.showReferPage(mContext);
        }
    }

    public void showPage15() {
        // Retry clears both stored flags and opens MainActivity without finishing this screen.
        // Done sets them true, sends a user update, and after the response, whatever its status,
        // opens MainActivity and finishes.
        final AlertDialog alertDialog = new AlertDialog.Builder(mContext, R.style.DialogTheme).setView(R.layout.view_teach15).show();
        alertDialog.findViewById(R.id.retryButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                alertDialog.dismiss();
                StoreUtil.setBool(mContext, Params.KEY_TEACH0, false);
                StoreUtil.setBool(mContext, Params.KEY_TEACH3, false);
                Intent intent = new Intent(mContext, MainActivity.class);
                startActivity(intent);
            }
        });
        alertDialog.findViewById(R.id.doneButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                alertDialog.dismiss();
                StoreUtil.setBool(mContext, Params.KEY_TEACH0, true);
                StoreUtil.setBool(mContext, Params.KEY_TEACH3, true);
                ApiManager.setUser(BaseApp.mUser.getUserNotifyOn(), 1, BaseApp.mUser.getUserName(), new ApiCallback(null) {
                    @Override
                    public void onResponse(ApiResult result, int id) {
                        super.onResponse(result, id);
                        Intent intent = new Intent(mContext, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * True only between onResume and onPause, so no sounds play while the screen is in the
     * background.
     */
    private boolean shouldPlayMusic = false;

    private void playMusic(int key) {
        if (shouldPlayMusic && soundPool != null) {
            // soundPool is non-null only when every key was loaded into soundPoolMap, so the
            // lookup always finds an id here.
            soundPool.play(soundPoolMap.get(key), 1, 1, 0, 0, 1);
        }
    }

    /**
     * gl is the last gain or loss before fees, positive when the price rose, and serves as the
     * guided round's result. flagRecall limits the repeat in finishPlay's onAfter to one call.
     */
    private double gl;
    private boolean flagRecall;

    @Override
    protected void onPause() {
        super.onPause();
        shouldPlayMusic = false;
        if (soundPool != null) soundPool.autoPause();
        if (mediaPlayer != null) mediaPlayer.pause();
    }
}
