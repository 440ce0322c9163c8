/*
 * Runs a timed betting round on a live soccer match: the player backs the home or away side, and a
 * 90-second round is scored from match events timed after it began. A single Handler drives
 * repeating server polls for the attack chart, the newest match event, the match statistics and
 * the leaderboard, plus a rotating sponsor banner and a pre-kickoff countdown. Rounds go through
 * beginPlay, then beginConfig and the progress timer, then finishPlay, which ends in a win or loss
 * dialog with an optional Facebook share. State shared across callbacks includes playId,
 * isPlaying, the factors returned by the server, the multiplier chosen with the 2x, 3x and 4x
 * tools, and the loaded Game and Match. Polling starts in onResume, is removed in onDestroy, and
 * the push receiver is registered and unregistered in the same pair of methods.
 */
package com.dravatro.bullbear.page;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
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
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.adapter.LeaderAdapter;
import com.dravatro.bullbear.adapter.MatchValueAdapter;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.OnSingleClickListener;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Game;
import com.dravatro.bullbear.model.Leader;
import com.dravatro.bullbear.model.Match;
import com.dravatro.bullbear.model.MatchDetail;
import com.dravatro.bullbear.model.MatchSituation;
import com.dravatro.bullbear.model.MatchTimediff;
import com.dravatro.bullbear.utils.DateTimeUtil;
import com.dravatro.bullbear.utils.StoreUtil;
import com.dravatro.bullbear.view.NestListView;
import com.zqc.opencc.android.lib.ChineseConverter;
import com.zqc.opencc.android.lib.ConversionType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaySoccerActivity extends BaseActivity {
    /**
     * Receives share dialog results, which reach it only because onActivityResult forwards every
     * result here.
     */
    CallbackManager callbackManager;
    ShareDialog shareDialog;

    /**
     * Each repeating case posts its own next message, so one message per id keeps a loop alive
     * until onDestroy removes it; onResume checks hasMessages so a resume does not start a second
     * loop for the same id.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SITUATION_INT:
                    // The next poll is queued before the request is sent, so the loop keeps going
                    // even when a request fails or returns a non-200 status.
                    mHandler.sendEmptyMessageDelayed(SITUATION_INT, SITUATION_DELAY);
                    getSituation();
                    break;
                case TIMEDIFF_INT:
                    mHandler.sendEmptyMessageDelayed(TIMEDIFF_INT, TIMEDIFF_DELAY);
                    getTimeDiff(false, false);
                    break;
                case DETAILS_INT:
                    mHandler.sendEmptyMessageDelayed(DETAILS_INT, DETAILS_DELAY);
                    getDetails();
                    break;
                case LEADER_INT:
                    // Unlike the other polls, the leaderboard is requested first and then
                    // rescheduled.
                    initLeaders();
                    mHandler.sendEmptyMessageDelayed(LEADER_INT, LEADER_DELAY);
                    break;
                case ADV_INT:
                    // Shows the banner for ADV_DELAY, hides it and loads the next sponsor image,
                    // then fires again 10 s after that. With ADV_DELAY at 10000 this gives 10 s
                    // shown and 10 s hidden in each 20 s cycle.
                    BaseApp.LogE(TAG, "adv hired " + ADV_INT);
                    advLayout.setVisibility(View.VISIBLE);
                    // Bottom padding keeps the last list rows from sitting under the banner while
                    // it is visible.
                    gameListView.setPadding(0, 0, 0, padding);
                    advLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The delayed hide can fire after the activity is destroyed, because
                            // removeMessages in onDestroy does not cancel Runnables posted on the
                            // view.
                            if (advLayout != null && !isDestroyed()) {
                                advLayout.setVisibility(View.GONE);
                                gameListView.setPadding(0, 0, 0, 0);
                                preAdImage();
                            }
                        }
                    }, ADV_DELAY);
                    mHandler.sendEmptyMessageDelayed(ADV_INT, (ADV_DELAY + 10000));
                    break;
                case COUNTDOWN_INT:
                    // Splits the seconds before kickoff into days, hours, minutes and seconds. For
                    // example, 90061 s gives d=1, h=(25 % 24)=1, m=(1501 % 60)=1, s=1.
                    int curTime = (int) (System.currentTimeMillis() / 1000);
                    int secondsLeft = mMatch.getUts() - curTime;
                    if (secondsLeft > 0) {
                        int s = secondsLeft % 60;
                        int m = (secondsLeft / 60) % 60;
                        int h = (secondsLeft / 3600) % 24;
                        int d = secondsLeft / 86400;
                        startEndView.setVisibility(View.VISIBLE);
                        startEndView.setText(R.string.match_about_start);
                        countdownView.setVisibility(View.VISIBLE);
                        countdownView.setText(DateTimeUtil.fullInterval(d, h, m, s));
                        // Ticks once a second while kickoff is still ahead; once secondsLeft
                        // reaches 0 or less the countdown is hidden and no further tick is queued.
                        mHandler.sendEmptyMessageDelayed(COUNTDOWN_INT, 1000);
                    } else {
                        countdownView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * Message ids and repeat intervals in milliseconds for the polling loops: match situation
     * every 15 s, latest event and score every 5 s, statistics every 30 s, leaderboard every 10 s.
     */
    public static final int SITUATION_INT = 1015;
    public static final int SITUATION_DELAY = 15000;
    public static final int TIMEDIFF_INT = 1016;
    public static final int TIMEDIFF_DELAY = 5000;
    public static final int DETAILS_INT = 1017;
    public static final int DETAILS_DELAY = 30000;
    public static final int LEADER_INT = 1025;
    public static final int LEADER_DELAY = 10000;
    /**
     * Has no case in handleMessage. It is queued in onResume and re-queued 10 s after a successful
     * finishPlay, so hasMessages(RESET_INT) reflects whether such a message is pending.
     */
    public static final int RESET_INT = 1055;
    public static final int COUNTDOWN_INT = 1056;

    public static final int ADV_INT = 1035;
    public static final int ADV_DELAY = 10000;
    /**
     * Static, so the sponsor rotation carries over between instances of this screen; preAdImage
     * advances it, and the banner click reads the same index, so the opened link matches the shown
     * image.
     */
    private static int adIndex = 0;

    public RelativeLayout main;
    public View header;
    public ListView gameListView;
    View meItem;
    ImageView mePhotoView;
    TextView meNameView;
    TextView meScoreView;
    View progressBar, processLayout, mainLayout, handleLayout, handleBar;
    TextView timeView, matchScoreView, timerView, startEndView;
    TextView homeNameView, homeTimeView, homeMarkView, homePlayerView;
    TextView awayNameView, awayTimeView, awayMarkView, awayPlayerView;
    TextView homeNameBannerView, awayNameBannerView, homeButtonNameView, awayButtonNameView;
    ImageView arrowImageView;
    ImageView homeFlagBannerView, awayFlagBannerView, homeFlagView, awayFlagView, goalView;
    ImageView homeImageView, awayImageView, barHomeFlag, barAwayFlag;
    TextView barHomeScore, barAwayScore;
    public ImageView logoView, chatView;
    View chartLayout, detailsLayout, homePopLayout, awayPopLayout;
    Animation msgAnim, imgAnim;
    CircleProgressBar circleProgressBar;
    TextView countdownView;
    View advLayout;
    ImageView advImageView, advFinishView;

    /**
     * Set while the pop-ups carry injury-time styling, so the next new event can restore the
     * normal backgrounds and text color once.
     */
    boolean isGreen;

    /**
     * Index of the user's own row in mListData, set by configMe; the list's scroll listener and
     * the pinned row's click both offset it by the header count.
     */
    public static int mPosition;
    /**
     * Bottom padding in pixels applied to the list while the banner is shown.
     */
    private static int padding = BaseApp.dp2px(125);
    public List<Leader> mListData = new ArrayList<>();
    public LeaderAdapter mListAdapter;
    public List<MatchDetail.ValueBean> mValueListData = new ArrayList<>();
    public MatchValueAdapter mValueListAdapter;
    public NestListView valueListView;
    /**
     * Stays null for the tutorial and until getGameInfo succeeds, and while it is null the
     * join-limit checks are skipped.
     */
    private Game mGame;
    private Match mMatch;
    LineChart mChart;
    CountDownTimer timer;
    public TextView mul2NumView, mul3NumView, mul4NumView;
    public List<View> mToolViews = new ArrayList<>(3);
    public List<View> mYesViews = new ArrayList<>(3);

    private SoundPool soundPool;
    private static final int KEY_WIN = 1;
    private static final int KEY_LOSE = 2;
    private static final int KEY_MARK_PLUS = 3;
    private static final int KEY_MARK_MINUS = 4;
    private static final int KEY_COUNTDOWN = 5;
    private static final int KEY_START = 6;
    private static final int KEY_END = 7;
    private Map<Integer, Integer> soundPoolMap = new HashMap<>();

    private MediaPlayer mediaPlayer;
    /**
     * isHome records which side the current round backs; isPlaying is true from beginConfig until
     * finishPlay, and while it is set Back and the shop are blocked.
     */
    private boolean isHome, isPlaying;
    /**
     * Kept so configMe, which runs after every leaderboard poll, does not open a second limit
     * alert while one is still showing.
     */
    private AlertDialog limitAlert;
    /**
     * playId is 0 when no round is active, the server's id while a round runs, and -1 for the
     * tutorial; multiplier is 1 to 4, set by configButtonGroup.
     */
    private int playId, multiplier;
    /**
     * priceFactor, oddFactor and feeFactor come from the beginPlay response; until then onCreate's
     * defaults apply. eventOdd is read from the intent.
     */
    private double priceFactor, oddFactor, feeFactor, eventOdd;
    /**
     * Epoch seconds at which the last round was requested; events with an earlier timestamp are
     * left out of the bar scores. Before any round it is 0, so all events count.
     */
    private long playTime;
    private int gameId, eventId, matchId;
    /**
     * Id and update time of the last event shown as a pop-up, so the same event returned by the 5
     * s poll is not animated again.
     */
    private int language, lastPopId, lastPopUts;
    /**
     * Maps an event name from the server to a string resource name, built from
     * R.array.match_values in initView.
     */
    private HashMap<String, String> matchEventMap = new HashMap<>();

    /**
     * Limits finishPlay's retry from onAfter to one extra request; each response clears it again.
     */
    private boolean flagRecall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults used by the bar-score formula until a beginPlay response replaces them.
        multiplier = 1;
        priceFactor = 1000.0;
        feeFactor = 0.01;
        oddFactor = 1.0;

        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // The share result is reported as a toast whether it succeeds, is cancelled or fails.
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

        setContentView(R.layout.activity_play_soccer);

        // Missing ids default to 0, and code below treats 0 as having no game or event, for
        // example initData and initLeaders skip their requests.
        matchId = getIntent().getIntExtra("matchId", 0);
        eventId = getIntent().getIntExtra("eventId", 0);
        eventOdd = getIntent().getDoubleExtra("eventOdd", 1.0);
        gameId = getIntent().getIntExtra("gameId", 0);
        // Only when both ids mark the tutorial does playId start at -1. beginPlay returns early
        // only for ids above 0, so a tutorial round still starts.
        if (eventId == Params.THE_TUTOR_GAME && gameId == Params.THE_TUTOR_GAME) {
            playId = -1;
        }

        initView();

        // Sound effects and the looping background track are created only when the music setting
        // is on, and every later use checks them for null.
        if (StoreUtil.getBoolDefaultFalse(this, Params.KEY_MUSIC)) {
            soundPool = new SoundPool(100, AudioManager.STREAM_MUSIC, 100);
            soundPoolMap.put(KEY_WIN, soundPool.load(this, R.raw.s_win, 50));
            soundPoolMap.put(KEY_LOSE, soundPool.load(this, R.raw.s_lose, 50));
            soundPoolMap.put(KEY_MARK_PLUS, soundPool.load(this, R.raw.s_mark_plus, 1));
            soundPoolMap.put(KEY_MARK_MINUS, soundPool.load(this, R.raw.s_mark_minus, 1));
            soundPoolMap.put(KEY_START, soundPool.load(this, R.raw.s_start, 50));
            soundPoolMap.put(KEY_END, soundPool.load(this, R.raw.s_end, 50));
            soundPoolMap.put(KEY_COUNTDOWN, soundPool.load(this, R.raw.countdown_clock, 30));

            mediaPlayer = MediaPlayer.create(this, R.raw.music_play_soccer);
            mediaPlayer.setLooping(true);
        }

        // Closes this screen when a bankruptcy push arrives for the shown event; unregistered in
        // onDestroy.
        registerReceiver(receiver, new IntentFilter(Params.ACTION_PUSH_EVENT));
    }

    /**
     * Looks up every view, wires the click and scroll listeners, builds the adapters and the
     * chart, and ends with the first fetch of situation, details and time diff. It runs from
     * onCreate after the intent extras have been read, because those requests use matchId.
     */
    public void initView() {
        main = (RelativeLayout) findViewById(R.id.mView);
        main.setBackgroundResource(R.drawable.bg_game_football);

        header = getLayoutInflater().inflate(R.layout.header_play_football, null);
        valueListView = (NestListView) header.findViewById(R.id.valueListView);
        arrowImageView = (ImageView) header.findViewById(R.id.arrowImageView);

        timeView = (TextView) header.findViewById(R.id.timeView);
        matchScoreView = (TextView) header.findViewById(R.id.matchScoreView);

        chartLayout = header.findViewById(R.id.chartLayout);
        detailsLayout = header.findViewById(R.id.detailsLayout);
        homePopLayout = header.findViewById(R.id.homePopLayout);
        awayPopLayout = header.findViewById(R.id.awayPopLayout);

        homeNameView = (TextView) header.findViewById(R.id.homeNameView);
        homeTimeView = (TextView) header.findViewById(R.id.homeTimeView);
        homeMarkView = (TextView) header.findViewById(R.id.homeMarkView);
        homePlayerView = (TextView) header.findViewById(R.id.homePlayerView);

        awayNameView = (TextView) header.findViewById(R.id.awayNameView);
        awayTimeView = (TextView) header.findViewById(R.id.awayTimeView);
        awayMarkView = (TextView) header.findViewById(R.id.awayMarkView);
        awayPlayerView = (TextView) header.findViewById(R.id.awayPlayerView);

        homeFlagBannerView = (ImageView) header.findViewById(R.id.homeFlagBannerView);
        awayFlagBannerView = (ImageView) header.findViewById(R.id.awayFlagBannerView);
        homeNameBannerView = (TextView) header.findViewById(R.id.homeNameBannerView);
        awayNameBannerView = (TextView) header.findViewById(R.id.awayNameBannerView);
        homeButtonNameView = (TextView) header.findViewById(R.id.homeButtonNameView);
        awayButtonNameView = (TextView) header.findViewById(R.id.awayButtonNameView);
        homeFlagView = (ImageView) header.findViewById(R.id.homeFlagView);
        awayFlagView = (ImageView) header.findViewById(R.id.awayFlagView);

        homeImageView = (ImageView) header.findViewById(R.id.homeImageView);
        awayImageView = (ImageView) header.findViewById(R.id.awayImageView);
        barHomeFlag = (ImageView) header.findViewById(R.id.barHomeFlag);
        barAwayFlag = (ImageView) header.findViewById(R.id.barAwayFlag);
        barHomeScore = (TextView) header.findViewById(R.id.barHomeScore);
        barAwayScore = (TextView) header.findViewById(R.id.barAwayScore);
        startEndView = (TextView) header.findViewById(R.id.startEndView);
        goalView = (ImageView) header.findViewById(R.id.goalView);
        countdownView = (TextView) header.findViewById(R.id.countdownView);

        gameListView = (ListView) findViewById(R.id.gameListView);
        // The header is added before setAdapter further down, which ListView requires on older
        // platform versions.
        gameListView.addHeaderView(header);
        progressBar = findViewById(R.id.progressBar);

        circleProgressBar = (CircleProgressBar) findViewById(R.id.circleProgressBar);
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
        // The three tool views share one listener; the index of the clicked view in mToolViews
        // picks its 2x, 3x or 4x position.
        for (int i = 0; i < 3; i++) {
            mToolViews.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = mToolViews.indexOf(v);
                    // A second tap on the tool that is already checked passes -1, which clears the
                    // selection and sets the multiplier back to 1.
                    if (mYesViews.get(position).getVisibility() == View.VISIBLE) position = -1;
                    configButtonGroup(position);
                }
            });
        }
        // Starts with no tool selected and a multiplier of 1.
        configButtonGroup(-1);

        // The leaderboard adapter fills the outer list under the header, and the statistics
        // adapter fills the nested list inside the header.
        mListAdapter = new LeaderAdapter(mContext, mListData, Params.LEADER_WINLOSE, false);
        mValueListAdapter = new MatchValueAdapter(mContext, mValueListData, matchEventMap);
        valueListView.setAdapter(mValueListAdapter);
        valueListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Shows the down arrow while the last row is not visible. For example, 10 rows
                // with the last visible position at 6 gives 10 != 7, so the arrow shows.
                if (totalItemCount != valueListView.getLastVisiblePosition() + 1) {
                    arrowImageView.setVisibility(View.VISIBLE);
                } else {
                    arrowImageView.setVisibility(View.GONE);
                }
            }
        });
        gameListView.setAdapter(mListAdapter);
        gameListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // In the tutorial the pinned own-row bar is never shown; otherwise it hides while
                // the user's own list row is strictly inside the visible range.
                if (eventId == Params.THE_TUTOR_GAME || gameId == Params.THE_TUTOR_GAME) {
                    meItem.setVisibility(View.GONE);
                } else {
                    // Example: one header and mPosition 4 give list position 5; with the first
                    // visible row at 2 and 7 rows visible, 2 < 5 < 9, so the pinned bar hides.
                    int position = mPosition + gameListView.getHeaderViewsCount();
                    if (firstVisibleItem < position && position < (firstVisibleItem + visibleItemCount)) {
                        meItem.setVisibility(View.GONE);
                    } else {
                        meItem.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        logoView = (ImageView) findViewById(R.id.logoView);
        chatView = (ImageView) findViewById(R.id.chatView);

        advLayout = findViewById(R.id.advLayout);
        advImageView = (ImageView) findViewById(R.id.advImageView);
        advFinishView = (ImageView) findViewById(R.id.advFinishView);

        advImageView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                advLayout.setVisibility(View.GONE);
                gameListView.setPadding(0, 0, 0, 0);
                // Uses the same index modulo the sponsor count as preAdImage, so the link belongs
                // to the image currently on screen.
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
        // Loads the first banner image now, so it is ready when the first ADV_INT fires 10 s after
        // onResume.
        preAdImage();

        findViewById(R.id.homeButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Entry rule for normal public games: the event pool times the entry-limit ratio
                // must not exceed the user's net worth. Pool 10000 and ratio 0.2 give 2000, so a
                // net worth of 1500 is refused and the hint shows round(0.2*100) = 20.
                if (mGame != null && mGame.getSpecial() == 0 && mGame.getEventType() != Params.EVENT_PRIVATE
                        && mGame.getEventPool() * BaseApp.mConst.getPlayEnterLimit() > BaseApp.mUser.getNetWorth()) {
                    String hint = getString(R.string.format_join_limit, Math.round(BaseApp.mConst.getPlayEnterLimit() * 100));
                    BaseApp.showAlert(mContext, getString(R.string.unable_to_join), hint, null);
                } else {
                    isHome = true;
                    // The round does not start here; getTimeDiff with play set calls beginPlay
                    // only after the time-diff request succeeds.
                    getTimeDiff(false, true);
                    playMusic(KEY_START);
                }
            }
        });
        findViewById(R.id.awayButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mGame != null && mGame.getSpecial() == 0 && mGame.getEventType() != Params.EVENT_PRIVATE
                        && mGame.getEventPool() * BaseApp.mConst.getPlayEnterLimit() > BaseApp.mUser.getNetWorth()) {
                    String hint = getString(R.string.format_join_limit, Math.round(BaseApp.mConst.getPlayEnterLimit() * 100));
                    BaseApp.showAlert(mContext, getString(R.string.unable_to_join), hint, null);
                } else {
                    isHome = false;
                    getTimeDiff(false, true);
                    playMusic(KEY_START);
                }
            }
        });

        // Uses the loaded game's event id when there is one, else the id from the intent.
        chatView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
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
                // The store is closed during a round.
                if (isPlaying) {
                    BaseApp.longToast(R.string.cannot_shop_while_playing);
                } else {
                    Intent intent = new Intent(mContext, StoreActivity.class);
                    startActivity(intent);
                }
            }
        });

        msgAnim = AnimationUtils.loadAnimation(this, R.anim.anim_soccer_pop);
        imgAnim = AnimationUtils.loadAnimation(this, R.anim.anim_soccer_goal);

        // Each array item must hold a key and a value separated by a comma; a later duplicate key
        // overwrites an earlier one.
        String[] matchValues = mContext.getResources().getStringArray(R.array.match_values);
        for (int i = 0; i < matchValues.length; i++) {
            String[] value = matchValues[i].split(",");
            matchEventMap.put(value[0], value[1]);
        }

        // Decides how team names are shown in getTimeDiff: abbreviations, converted to Simplified
        // characters, or as sent.
        language = StoreUtil.getInt(mContext, Params.KEY_LOCALE);

        setChart();

        // The first getTimeDiff call is the only one with first set, so the kickoff countdown,
        // team names and flags are set up once per creation.
        getSituation();
        getDetails();
        getTimeDiff(true, false);
    }

    /**
     * Shows the check mark only at the chosen index and maps 0, 1, 2 to multipliers 2, 3, 4; any
     * other value, including -1, gives 1 with no mark.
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
     * Shows how many of each tool the user holds and disables a tool whose count is 0 or below;
     * the same index order as mToolViews is assumed.
     */
    private void configButtons(int num2, int num3, int num4) {
        mul2NumView.setText(String.valueOf(num2));
        mul3NumView.setText(String.valueOf(num3));
        mul4NumView.setText(String.valueOf(num4));

        if (num2 > 0) {
            mToolViews.get(0).setEnabled(true);
        } else {
            mToolViews.get(0).setEnabled(false);
        }
        if (num3 > 0) {
            mToolViews.get(1).setEnabled(true);
        } else {
            mToolViews.get(1).setEnabled(false);
        }
        if (num4 > 0) {
            mToolViews.get(2).setEnabled(true);
        } else {
            mToolViews.get(2).setEnabled(false);
        }
    }

    /**
     * Moves to the next sponsor before loading, so each call shows a different sponsor when there
     * are several, and does nothing when the list is empty.
     */
    private void preAdImage() {
        if (BaseApp.mSponsors.size() != 0) {
            adIndex++;
            String source = BaseApp.mSponsors.get(adIndex % BaseApp.mSponsors.size()).getImageUrl();
            Glide.with(getApplicationContext()).load(source).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(advImageView);
        }
    }

    /**
     * Runs from every onResume. The tutorial gets a fixed title and no network calls, so mGame
     * stays null there.
     */
    public void initData() {
        if (gameId == 0 || gameId == Params.THE_TUTOR_GAME) {
            setTitle(R.string.tutorial_game);
        } else {
            ApiManager.getGameInfo(gameId, new ApiCallback(progressBar) {
                @Override
                public void onResponse(ApiResult result, int id) {
                    super.onResponse(result, id);
                    if (result.status == 200) {
                        String json = result.data;
                        Gson gson = new Gson();
                        mGame = gson.fromJson(json, Game.class);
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
                        // The server sends the count as text; an empty count or "0" hides the
                        // unread dot.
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
     * The tutorial and a missing event have no leaderboard. The request is sent with no progress
     * view because it repeats every 10 s.
     */
    public void initLeaders() {
        if (eventId == 0 || eventId == Params.THE_TUTOR_GAME) return;

        ApiManager.getGameLeaders(eventId, new ApiCallback(null) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                final String json = result.data;
                if (result.status == 200) {
                    Type type = new TypeToken<List<Leader>>() {
                    }.getType();
                    Gson gson = new Gson();
                    List<Leader> listData = gson.fromJson(json, type);
                    // The whole list is replaced on each poll, so rows the server drops disappear.
                    mListData.clear();
                    mListData.addAll(listData);
                    BaseApp.configPlayRank(mListData);
                    mListAdapter.notifyDataSetChanged();

                    configMe();
                } else {
                    BaseApp.longToast(result.data);
                }
            }
        });
    }

    /**
     * Finds the user's row, checks event state and the entry limit, then fills the pinned row and
     * the tool counts from that row.
     */
    public void configMe() {
        if (isFinishing() || isDestroyed()) return;

        // Without the user's own row there is nothing to show or check.
        Leader me = null;
        // The first row whose user id matches wins; mPosition keeps its old value when no row
        // matches.
        for (int position = 0; position < mListData.size(); position++) {
            if (mListData.get(position).getUserId() == BaseApp.mUserId) {
                mPosition = position;
                me = mListData.get(position);
                break;
            }
        }
        // The bankrupt and finished toasts appear on every leaderboard poll while they apply,
        // because this runs after each refresh.
        if (me == null) return;

        // Check invalid match
        if (me.getEventPool() == 0) {
            BaseApp.shortToast(R.string.event_finished);
        } else if (me.getEventPool() < 0) {
            BaseApp.shortToast(R.string.event_bankrupted);
        } else {
            // The same limit rule as the side buttons, checked against the leaderboard's net
            // worth; it is skipped mid-round and while an alert is already up, and confirming the
            // alert closes the screen.
            if (!isPlaying && mGame != null && mGame.getSpecial() == 0 && mGame.getEventType() != Params.EVENT_PRIVATE
                    && me.getNetWorth() < me.getEventPool() * BaseApp.mConst.getPlayEnterLimit()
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

        // Checked again because showAlert may have started closing the screen.
        if (isFinishing() || isDestroyed()) return;

        BaseApp.showPhoto(me.getPhotoUrl(), mePhotoView);
        meNameView.setText(BaseApp.rankFormat(me.getRank()) + me.getUserName());
        meScoreView.setText(BaseApp.cashFormat(me.getGameScore()));
        meItem.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                gameListView.setSelection(mPosition + gameListView.getHeaderViewsCount());
            }
        });

        // Counts from the leaderboard row replace the ones onResume took from the cached user.
        configButtons(me.getMul2(), me.getMul3(), me.getMul4());
    }

    /**
     * Refreshes game info and the unread dot, restarts any polling loop that is not already
     * queued, and resumes sound.
     */
    @Override
    protected void onResume() {
        super.onResume();

        initData();

        configButtons(BaseApp.mUser.getMul2(), BaseApp.mUser.getMul3(), BaseApp.mUser.getMul4());

        // Posting only when none is queued keeps exactly one loop per id across pause and resume,
        // since onPause does not remove messages.
        if (!mHandler.hasMessages(SITUATION_INT)) {
            mHandler.sendEmptyMessage(SITUATION_INT);
        }
        if (!mHandler.hasMessages(TIMEDIFF_INT)) {
            mHandler.sendEmptyMessage(TIMEDIFF_INT);
        }
        if (!mHandler.hasMessages(DETAILS_INT)) {
            mHandler.sendEmptyMessage(DETAILS_INT);
        }
        if (!mHandler.hasMessages(LEADER_INT)) {
            mHandler.sendEmptyMessage(LEADER_INT);
        }
        if (!mHandler.hasMessages(RESET_INT)) {
            mHandler.sendEmptyMessage(RESET_INT);
        }

        if (!mHandler.hasMessages(ADV_INT)) {
            // The first banner shows 10 s after the screen returns.
            mHandler.sendEmptyMessageDelayed(ADV_INT, 10000);
        }

        // Set before sounds are resumed so that playMusic works again once the screen is visible.
        shouldPlayMusic = true;

        if (soundPool != null) {
            soundPool.autoResume();
        }

        if (mediaPlayer != null) {
            mediaPlayer.start();
        }

        mFirebaseAnalytics.setCurrentScreen(this, "PlayPage", null);
        mFirebaseAnalytics.logEvent("PlayPage", null);
    }

    /**
     * Stops every loop and the round timer, then releases audio and unregisters the receiver
     * registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        mHandler.removeMessages(SITUATION_INT);
        mHandler.removeMessages(TIMEDIFF_INT);
        mHandler.removeMessages(DETAILS_INT);
        mHandler.removeMessages(LEADER_INT);
        mHandler.removeMessages(ADV_INT);
        mHandler.removeMessages(RESET_INT);
        mHandler.removeMessages(COUNTDOWN_INT);

        if (timer != null) {
            timer.cancel();
        }

        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = null;

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;

        // Must be paired with registerReceiver in onCreate; unregistering a receiver that was
        // never registered throws.
        unregisterReceiver(receiver);
    }

    /**
     * Animates the ring toward a 0 to 1000 scale over 90 s, one step per second, and ends the
     * round when the timer finishes.
     */
    private void simulateProgress() {
        circleProgressBar.setMax(1000);
        timer = new CountDownTimer(90000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // With 60000 ms left, time is 90 - 60 = 30 and progress is 30 / 90 * 1000, about
                // 333.
                long time = 90 - (millisUntilFinished / 1000);
                float progress = time / 90f * 1000;
                timerView.setText(time + "s");
                ObjectAnimator anim = ObjectAnimator.ofInt(circleProgressBar, "progress",
                        circleProgressBar.getProgress(), (int) progress);
                anim.setDuration(1000);
                anim.start();
                // The countdown clip plays when the elapsed count reaches 85, about five seconds
                // before the timer ends.
                if (time == 85) {
                    playMusic(KEY_COUNTDOWN);
                }
            }

            @Override
            public void onFinish() {
                finishPlay(playId);
            }
        }.start();
    }

    /**
     * Ends the running round on request, by the same path the timer's onFinish takes.
     */
    public void goStop(View v) {
        finishPlay(playId);
    }

    /**
     * Returns the screen to the side-selection controls; safe to call when no timer was ever
     * created.
     */
    private void stopProgress() {
        if (timer != null) {
            timer.cancel();
        }
        processLayout.setVisibility(View.GONE);
        handleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the chart with empty data so getSituation can add the home and away sets on first
     * use.
     */
    private void setChart() {
        mChart = (LineChart) findViewById(R.id.lineChart);
        mChart.getDescription().setEnabled(false);
        mChart.setPinchZoom(true);
        mChart.setData(new LineData());

        XAxis xAxis = mChart.getXAxis();
        xAxis.setTextSize(8);
        xAxis.setTextColor(Color.WHITE);

        Legend l = mChart.getLegend();
        l.setEnabled(false);

        mChart.getAxisLeft().setEnabled(false);
        mChart.getAxisRight().setEnabled(false);
    }

    /**
     * Tag 0 builds the home set in the home color; any other tag builds the away set.
     */
    private LineDataSet createSet(int tag) {
        String name = tag == 0 ? "Home" : "Away";
        int color = tag == 0 ? ContextCompat.getColor(this, R.color.app_home) : ContextCompat.getColor(this, R.color.app_away);
        LineDataSet set = new LineDataSet(null, name);
        set.setColor(color);
        set.setDrawCircles(false);
        set.setDrawValues(false);
        set.setLineWidth(1);
        set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set.setHighLightColor(color);
        set.setDrawFilled(true);
        set.setFillColor(color);
        set.setFillAlpha(255);
        return set;
    }

    /**
     * Asks the server to start a round for the chosen side and multiplier, stores the returned id
     * and factors, then starts the timer through beginConfig.
     */
    public void beginPlay(long time) {
        // An active round blocks a second start; 0 and the tutorial's -1 both pass.
        if (playId > 0) return;

        ApiManager.beginPlaySoccer(gameId, time, isHome, multiplier, new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                if (result.status == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(result.data);
                        // If parsing fails partway, the fields parsed before the error keep their
                        // new values and the others keep their old ones; beginConfig still runs
                        // and checks them.
                        playId = jsonObject.getInt("playId");
                        oddFactor = jsonObject.getDouble("odd");
                        feeFactor = jsonObject.getDouble("fee");
                        priceFactor = jsonObject.getDouble("rate");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Starts the round only if a non-zero playId and priceFactor were received.
                    beginConfig();
                } else {
                    // A refused start resets the round state and the screen before the
                    // status-specific message is shown.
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

    /**
     * Hides Back and swaps the side buttons for the progress ring.
     */
    private void beginConfig() {
        if (playId != 0 && priceFactor != 0.0) {
            isPlaying = true;
            hideBack();
            simulateProgress();
            processLayout.setVisibility(View.VISIBLE);
            handleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the screen straight away, before the server confirms, then reports the stop time for
     * round pId and shows the result.
     */
    public void finishPlay(int pId) {
        isPlaying = false;
        showBack();
        stopProgress();

        // The tool selection applies to one round only and is cleared here.
        configButtonGroup(-1);

        long stopTime = System.currentTimeMillis() / 1000;
        ApiManager.finishPlaySoccer(pId, stopTime, new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                // Cleared on any response so the next round can start; flagRecall is cleared too,
                // ready for the next finish.
                playId = 0;
                flagRecall = false;
                if (result.status == 200) {
                    initLeaders();
                    mHandler.removeMessages(RESET_INT);
                    // Re-queues RESET_INT to fire 10 s from now, replacing any pending one.
                    mHandler.sendEmptyMessageDelayed(RESET_INT, 10000);
                    try {
                        JSONObject jsonObject = new JSONObject(result.data);
                        double pl = jsonObject.getDouble("net");
                        int status = jsonObject.getInt("playStatus");
                        showWinLoss(pl, status);

                        Bundle params = new Bundle();
                        params.putInt("user", BaseApp.mUserId);
                        params.putString("index", BaseApp.mMarket.getMarketLabel());
                        params.putDouble("score", pl);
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
                // onResponse sets playId to 0, so this retry runs only when onAfter sees a playId
                // above 0, and flagRecall allows just one retry per finish.
                if (playId > 0 && !flagRecall) {
                    flagRecall = true;
                    finishPlay(playId);
                    playId = 0;
                }
            }
        });
    }

    /**
     * An event id of 0 opens nothing. The tutorial opens a local chat with group -1; other events
     * first ask the server for the chat group id.
     */
    public void openChat(final int eventId) {
        if (eventId == 0) return;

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
                        Gson gson = new Gson();
                        Map<String, String> map = gson.fromJson(result.data, Params.type);
                        int groupId = Integer.parseInt(map.get("groupId"));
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

    @Override
    public void onBackPressed() {
        // Back is ignored during a round, so the round can only end by the timer or goStop.
        if (!isPlaying) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needed for ShareDialog to report its result to the callback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shares a link describing the event and the round's net result; it does nothing until the
     * game and its event name are loaded.
     */
    private void facebookShare(double pl) {
        if (mGame == null) return;
        if (mGame.getEventName() == null) return;

        // The name, image URL and host name are URI-encoded, while the profit or loss goes through
        // floatFormat and the event id is appended as a raw number.
        String url = "http://sharing.example/share.php?type=1&eventName='" + Uri.encode(mGame.getEventName())
                + "'&imageUrl=" + Uri.encode(mGame.getEventImageUrl()) + "&hostName='" + Uri.encode(mGame.getEventHostName()) + "'&netPL="
                + Params.floatFormat.format(pl) + "&eventId=" + mGame.getEventId();
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .build();
        shareDialog.show(content);
    }

    /**
     * Redraws the attack chart from the full situation list on each poll and shows the match
     * minute from its last entry.
     */
    public void getSituation() {
        ApiManager.getSituation(matchId, new ApiCallback(null) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                final String json = result.data;
                if (result.status == 200) {
                    Gson gson = new Gson();
                    MatchSituation matchSituation = gson.fromJson(json, MatchSituation.class);
                    List<MatchSituation.SituationBean> situation = matchSituation.getSituation();
                    if (situation != null && !situation.isEmpty()) {
                        chartLayout.setVisibility(View.VISIBLE);

                        LineData data = mChart.getData();
                        ILineDataSet homeSet = data.getDataSetByIndex(0);
                        ILineDataSet awaySet = data.getDataSetByIndex(1);
                        // Index 0 is the home set and index 1 the away set, because when both are
                        // missing the home set is created and added first.
                        if (homeSet == null) {
                            homeSet = createSet(0);
                            data.addDataSet(homeSet);
                        }
                        if (awaySet == null) {
                            awaySet = createSet(1);
                            data.addDataSet(awaySet);
                        }

                        // Clearing both sets before refilling makes each poll a full replacement
                        // rather than an append.
                        homeSet.clear();
                        awaySet.clear();

                        int xVal;
                        for (MatchSituation.SituationBean si : situation) {
                            xVal = si.time;
                            data.addEntry(new Entry(xVal, si.home.dangerous), 0);
                            // Away values are negated, so the away curve mirrors the home one
                            // below the axis.
                            data.addEntry(new Entry(xVal, -si.away.dangerous), 1);
                        }
                        data.notifyDataChanged();
                        mChart.notifyDataSetChanged();

                        MatchSituation.SituationBean si = situation.get(situation.size() - 1);
                        xVal = si.time;
                        // Scrolls the chart to the newest minute.
                        mChart.moveViewToX(xVal);

                        // Minute 45 with 2 minutes of injury time shows "45'+2"; with none, minute
                        // 45 shows "45:00".
                        if (si.injurytime > 0) {
                            timeView.setText(si.time + "'+" + si.injurytime);
                        } else {
                            timeView.setText(si.time + ":00");
                        }
                    } else {
                        BaseApp.LogE(TAG, "match situation null");
                        chartLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Polls the match and its events, shows the newest event, updates the side scores and the
     * match score, and on the first call sets the countdown, names and flags. With play set, a
     * round begins once the request succeeds.
     */
    void getTimeDiff(final boolean first, final boolean play) {
        ApiManager.getTimeDiff(matchId, new ApiCallback(null) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                final String json = result.data;
                if (result.status == 200) {
                    // The round's start time is taken when the response arrives, before it is
                    // parsed, and is passed to the server as the play time.
                    if (play) {
                        playTime = System.currentTimeMillis() / 1000;
                        beginPlay(playTime);
                    }

                    Gson gson = new Gson();
                    MatchTimediff timediff = gson.fromJson(json, MatchTimediff.class);
                    mMatch = timediff.getMatch();
                    List<MatchTimediff.EventBean> events = timediff.getEvents();
                    // The events list must be present; an empty one leaves the pop-ups as they
                    // are.
                    if (!events.isEmpty()) {
                        showEvent(events.get(events.size() - 1), mMatch);
                    }

                    int homeMarkSum = 0;
                    int awayMarkSum = 0;
                    for (MatchTimediff.EventBean ev : events) {
                        // Only events at or after the round start count. Before any round playTime
                        // is 0, so every event counts.
                        if (ev.getUts() >= playTime) {
                            if (ev.getTeam().equals("home")) {
                                homeMarkSum += ev.getMark();
                            }
                            if (ev.getTeam().equals("away")) {
                                awayMarkSum += ev.getMark();
                            }
                        }
                    }

                    // Side score = sum of marks x priceFactor x oddFactor x multiplier. Marks
                    // totalling 3, the default rate 1000, odd 1.5 and a 2x tool give 3 x 1000 x
                    // 1.5 x 2 = 9000.
                    barHomeScore.setText(BaseApp.cashFormat(homeMarkSum * priceFactor * oddFactor * multiplier));
                    barAwayScore.setText(BaseApp.cashFormat(awayMarkSum * priceFactor * oddFactor * multiplier));

                    matchScoreView.setText(mMatch.getResult().home + ":" + mMatch.getResult().away);

                    // Kicks off the once-a-second countdown, which stops itself once kickoff has
                    // passed.
                    if (first) {
                        mHandler.sendEmptyMessage(COUNTDOWN_INT);

                        String homeName, awayName;
                        // English uses the abbreviation, the Simplified locale converts the name
                        // with OpenCC, and every other locale shows the name as sent.
                        if (language == Params.LOCALE_ENG) {
                            homeName = mMatch.getTeams().home.abbr;
                            awayName = mMatch.getTeams().away.abbr;
                        } else if (language == Params.LOCALE_SIMPLIFIED) {
                            homeName = ChineseConverter.convert(mMatch.getTeams().home.name, ConversionType.HK2S, mContext);
                            awayName = ChineseConverter.convert(mMatch.getTeams().away.name, ConversionType.HK2S, mContext);
                        } else {
                            homeName = mMatch.getTeams().home.name;
                            awayName = mMatch.getTeams().away.name;
                        }
                        homeNameBannerView.setText(homeName);
                        awayNameBannerView.setText(awayName);
                        homeButtonNameView.setText(homeName);
                        awayButtonNameView.setText(awayName);

                        // The same two flag URLs are loaded into the banner, the side buttons, the
                        // images and the score bar.
                        String homeUrl = Params.flagUrl(mMatch.getTeams().home.uid);
                        String awayUrl = Params.flagUrl(mMatch.getTeams().away.uid);

                        Glide.with(getApplicationContext()).load(homeUrl).into(homeFlagBannerView);
                        Glide.with(getApplicationContext()).load(awayUrl).into(awayFlagBannerView);
                        Glide.with(getApplicationContext()).load(homeUrl).into(homeFlagView);
                        Glide.with(getApplicationContext()).load(awayUrl).into(awayFlagView);
                        Glide.with(getApplicationContext()).load(homeUrl).into(homeImageView);
                        Glide.with(getApplicationContext()).load(awayUrl).into(awayImageView);
                        Glide.with(getApplicationContext()).load(homeUrl).into(barHomeFlag);
                        Glide.with(getApplicationContext()).load(awayUrl).into(barAwayFlag);
                    }
                }
            }
        });
    }

    /**
     * Replaces the statistics list on each poll and hides the panel when the server sends no
     * values.
     */
    void getDetails() {
        ApiManager.getDetails(matchId, new ApiCallback(null) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                if (result.status == 200) {
                    BaseApp.LogE(TAG, "getDetails");
                    Gson gson = new Gson();
                    MatchDetail details = gson.fromJson(result.data, MatchDetail.class);
                    List<MatchDetail.ValueBean> values = details.getValues();
                    if (values != null && !values.isEmpty()) {
                        detailsLayout.setVisibility(View.VISIBLE);

                        mValueListData.clear();
                        mValueListData.addAll(values);
                        mValueListAdapter.notifyDataSetChanged();
                    } else {
                        BaseApp.LogE(TAG, "match details null");
                        detailsLayout.setVisibility(View.GONE);
                    }
                } else {
                    BaseApp.longToast(result.data);
                }
            }
        });
    }

    /**
     * Status ids of 100 or above, 60 and 90 hide the pop-ups and show a fixed status text. Any
     * other status shows the event as a pop-up or banner, but only when it differs from the last
     * one shown.
     */
    private void showEvent(MatchTimediff.EventBean event, Match match) {
        int statusType = match.getStatus()._id;
        // Every branch below except the first two also shows the status line and hides the
        // countdown.
        if (statusType >= 100 || statusType == 60 || statusType == 90) {
            homePopLayout.setVisibility(View.GONE);
            awayPopLayout.setVisibility(View.GONE);
            goalView.setVisibility(View.GONE);
            startEndView.setVisibility(View.VISIBLE);
            countdownView.setVisibility(View.GONE);
        }
        if (statusType >= 100) {
            startEndView.setText(R.string.match_ended);
        } else if (statusType == 60) {
            startEndView.setText(R.string.match_postponed);
        } else if (statusType == 90) {
            startEndView.setText(R.string.match_quit);
        } else {
            // A change in either the id or the update time counts as a new event, so an edited
            // event is shown again.
            if (lastPopId != event.get_id() || lastPopUts != event.getUpdated_uts()) {
                lastPopId = event.get_id();
                lastPopUts = event.getUpdated_uts();
                homePopLayout.setVisibility(View.GONE);
                awayPopLayout.setVisibility(View.GONE);
                goalView.setVisibility(View.GONE);
                startEndView.setVisibility(View.GONE);
                countdownView.setVisibility(View.GONE);
                // Restores the normal status and countdown styling once after an injury-time
                // banner.
                if (isGreen) {
                    startEndView.setBackgroundResource(R.drawable.match_orange);
                    countdownView.setBackgroundResource(R.drawable.bg_pop);
                    countdownView.setTextColor(getResources().getColor(R.color.app_home));
                    isGreen = false;
                }

                String type = event.getType();
                // For each side, goals and cards animate an image; any other event type shows a
                // pop-up with time, mark, name and either the player or the situation.
                if (event.getTeam().equals("home")) {
                    if (type.equals("goal")) {
                        goalView.setVisibility(View.VISIBLE);
                        goalView.setImageResource(R.drawable.goal_home);
                        goalView.startAnimation(imgAnim);
                    } else if (type.equals("card")) {
                        goalView.setVisibility(View.VISIBLE);
                        if ("red".equals(event.getCard())) {
                            goalView.setImageResource(R.drawable.home_red);
                        } else {
                            goalView.setImageResource(R.drawable.home_yellow);
                        }
                        goalView.startAnimation(imgAnim);
                    } else {
                        homePopLayout.startAnimation(msgAnim);
                        homePopLayout.setVisibility(View.VISIBLE);
                        homeTimeView.setText(timeFormat(event));
                        homeMarkView.setText(markFormat(event.getMark()));
                        String name = event.getName();
                        // A name missing from the match values has no long name.
                        String longName = !matchEventMap.containsKey(name) ? null : mContext.getResources()
                                .getString(BaseApp.getStringIdentifier(mContext, matchEventMap.get(name)));
                        if (longName != null) {
                            homeNameView.setText(longName);
                        } else {
                            homeNameView.setText(name);
                        }
                        if (event.getPlayer() != null) {
                            homePlayerView.setText(event.getPlayer().name);
                        } else if ("safe".equals(event.getSituation())) {
                            homePlayerView.setText(R.string.safe);
                        } else if ("attack".equals(event.getSituation())) {
                            homePlayerView.setText(R.string.attack);
                        } else if ("dangerous".equals(event.getSituation())) {
                            homePlayerView.setText(R.string.dangerous);
                        }
                    }
                } else if (event.getTeam().equals("away")) {
                    if (type.equals("goal")) {
                        goalView.setVisibility(View.VISIBLE);
                        goalView.setImageResource(R.drawable.goal_away);
                        goalView.startAnimation(imgAnim);
                    } else if (type.equals("card")) {
                        goalView.setVisibility(View.VISIBLE);
                        if ("red".equals(event.getCard())) {
                            goalView.setImageResource(R.drawable.away_red);
                        } else {
                            goalView.setImageResource(R.drawable.away_yellow);
                        }
                        goalView.startAnimation(imgAnim);
                    } else {
                        awayPopLayout.startAnimation(msgAnim);
                        awayPopLayout.setVisibility(View.VISIBLE);
                        awayTimeView.setText(timeFormat(event));
                        awayMarkView.setText(markFormat(event.getMark()));
                        String name = event.getName();
                        // A name missing from the match values has no long name.
                        String longName = !matchEventMap.containsKey(name) ? null : mContext.getResources()
                                .getString(BaseApp.getStringIdentifier(mContext, matchEventMap.get(name)));
                        if (longName != null) {
                            awayNameView.setText(longName);
                        } else {
                            awayNameView.setText(name);
                        }
                        if (event.getPlayer() != null) {
                            awayPlayerView.setText(event.getPlayer().name);
                        } else if ("safe".equals(event.getSituation())) {
                            awayPlayerView.setText(R.string.safe);
                        } else if ("attack".equals(event.getSituation())) {
                            awayPlayerView.setText(R.string.attack);
                        } else if ("dangerous".equals(event.getSituation())) {
                            awayPlayerView.setText(R.string.dangerous);
                        }
                    }
                } else {
                    // Events with a team that is neither home nor away go to the status line;
                    // injury time also switches the styling and sets isGreen.
                    if (type.equals("injurytimeshown")) {
                        startEndView.setVisibility(View.VISIBLE);
                        startEndView.setText(R.string.injury_time);
                        startEndView.setBackgroundResource(R.drawable.match_green);
                        countdownView.setVisibility(View.VISIBLE);
                        countdownView.setText(timeFormat(event));
                        countdownView.setBackgroundResource(R.drawable.pop_injury_bg);
                        countdownView.setTextColor(getResources().getColor(R.color.app_injury));
                        isGreen = true;
                    } else {
                        startEndView.setVisibility(View.VISIBLE);
                        startEndView.setText(event.getName());
                    }
                }

                // Goals and cards have their own sounds; other events sound by the sign of their
                // mark, and a mark of 0 plays nothing.
                if (type.equals("goal")) {
                    playMusic(KEY_WIN);
                } else if (type.equals("card")) {
                    playMusic(KEY_LOSE);
                } else if (event.getMark() > 0) {
                    playMusic(KEY_MARK_PLUS);
                } else if (event.getMark() < 0) {
                    playMusic(KEY_MARK_MINUS);
                }
            }
        }
    }

    /**
     * A net of 0 or more opens the win layout and a negative net the loss layout; the amount is
     * shown without a sign.
     */
    private void showWinLoss(final double netPL, int stopStatus) {
        if (isFinishing() || isDestroyed()) return;

        playMusic(KEY_END);

        final AlertDialog mAlert;
        if (netPL >= 0) {
            mAlert = new AlertDialog.Builder(mContext, R.style.DialogTheme)
                    .setView(R.layout.alert_win_soccer).show();
        } else {
            mAlert = new AlertDialog.Builder(mContext, R.style.DialogTheme)
                    .setView(R.layout.alert_lose_soccer).show();
        }
        TextView plView = (TextView) mAlert.findViewById(R.id.PLView);
        // A net of -250 shows the currency sign followed by 250 in the loss dialog.
        plView.setText(Params.DOLLAR + Params.numFormat.format(Math.abs(netPL)));
        if (stopStatus == Params.PLAY_STOP) {
            mAlert.findViewById(R.id.stopHintView).setVisibility(View.VISIBLE);
        } else {
            mAlert.findViewById(R.id.stopHintView).setVisibility(View.GONE);
        }

        mAlert.findViewById(R.id.shareButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mAlert.dismiss();
                facebookShare(netPL);
            }
        });
        mAlert.findViewById(R.id.dismissButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mAlert.dismiss();
            }
        });
    }

    /**
     * True between onResume and onPause, so sounds play only while the screen is in front.
     */
    private boolean shouldPlayMusic;

    /**
     * Plays the preloaded clip once at full volume with no loop; the type must be one of the keys
     * loaded in onCreate.
     */
    private void playMusic(int type) {
        if (!shouldPlayMusic) return;

        if (soundPool == null) return;

        soundPool.play(soundPoolMap.get(type), 1, 1, 0, 0, 1);
    }

    /**
     * Polling messages keep running while paused; only sound is paused here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        shouldPlayMusic = false;

        if (soundPool != null) {
            soundPool.autoPause();
        }

        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    /**
     * Shows a sign for non-zero marks and nothing for 0: 3 gives "+3" and -2 gives "-2".
     */
    private String markFormat(int num) {
        if (num > 0) {
            return "+" + num;
        } else if (num < 0) {
            return "-" + (-num);
        } else {
            return "";
        }
    }

    /**
     * Without injury time, 754 seconds gives "12'34\"" and 605 gives "10'5\"" since seconds are
     * not zero-padded; with 3 minutes of injury time at minute 90 it gives "90'+3".
     */
    private String timeFormat(MatchTimediff.EventBean ev) {
        int injury = ev.getInjurytime();
        if (injury == 0) {
            return ev.getSeconds() / 60 + "'" + ev.getSeconds() % 60 + "\"";
        } else {
            return ev.getTime() + "'+" + injury;
        }
    }

    /**
     * Reacts only to bankruptcy pushes for this screen's event id, showing a toast and closing the
     * screen.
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
}
