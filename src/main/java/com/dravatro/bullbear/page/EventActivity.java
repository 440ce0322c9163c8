/*
 * Shows one betting event: its details, a ticking countdown, a leaderboard with a top-three
 * podium, and entry, edit and share actions. onCreate picks the layout, finds the views in
 * initView and registers a push receiver. Each onResume reloads the event through initData and the
 * leaders through initLeaders. configView fills the views from the loaded event and starts a
 * once-a-second Handler loop, which onStop ends. mEvent stays null until the first load finishes,
 * so actions reached before then either check it or assume it is set, and initView must run before
 * any load can call configView.
 */
package com.dravatro.bullbear.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.AppLinks;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.applinks.AppLinkData;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.adapter.LeaderAdapter;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.OnSingleClickListener;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Event;
import com.dravatro.bullbear.model.Leader;
import com.dravatro.bullbear.utils.ActivityUtil;
import com.dravatro.bullbear.utils.DateTimeUtil;
import com.dravatro.bullbear.view.MaskView;
import com.dravatro.bullbear.view.PressButton;
import com.dravatro.bullbear.view.PressImage;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventActivity extends BaseActivity {
    /**
     * Message code that the countdown Handler both sends and matches; onStop removes pending
     * messages with this code to break the once-a-second loop.
     */
    private static final int WHAT_COUNT_DOWN = 987;

    /**
     * Handed to the ApiCallback of the event and join requests, and left out (null) for the
     * leaders request.
     */
    View progressBar;
    /**
     * Read by showPage7 once it is laid out, to place the tutorial mask and hand over the play
     * area.
     */
    View playLayout;
    /**
     * Stays null until showPage7 inflates the tutorial stub; the null test there keeps the stub
     * from being inflated a second time.
     */
    RelativeLayout page7;

    /**
     * Receives the activity results that onActivityResult forwards, which is how the share
     * dialog's callback below gets called.
     */
    CallbackManager callbackManager;
    ShareDialog shareDialog;

    ImageView hostPhotoView;
    TextView nameView;
    TextView poolView;
    TextView oddView;
    TextView timeView;
    TextView descView;
    TextView hashtagView;
    PressButton playButton;
    PressImage pencilView;
    PressImage mShowHideButton;

    ListView mListView;
    /**
     * The adapter holds this same list, so initLeaders clears and refills it in place instead of
     * replacing it.
     */
    List<Leader> mListData = new ArrayList<>();
    LeaderAdapter mListAdapter;

    /**
     * 0 means no event. It comes from the "eventId" extra, and an inbound App Link's query
     * parameter overrides it.
     */
    private int eventId;
    /**
     * Index of the current user in mListData, set by initLeaders. It is static, so it is shared by
     * all instances, and it is 0 when the user is not in the list.
     */
    public static int mPosition;
    /**
     * Null until initData sets it, either from the tutorial event or from the parsed server reply.
     */
    private Event mEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is set before super.onCreate, ahead of any layout work.
        ActivityUtil.setOrientation(this);

        super.onCreate(savedInstanceState);

        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // The share dialog reports to this callback only after onActivityResult hands the result
        // to callbackManager.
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

        // Both layouts must contain every view id looked up here and in initView, because the code
        // does not check which layout is in use.
        if (BaseApp.isFootball) {
            setContentView(R.layout.activity_event_football);
        } else {
            setContentView(R.layout.activity_event);
        }
        // A missing extra gives 0. That leaves initData and initLeaders idle unless an App Link
        // supplies an id.
        eventId = getIntent().getIntExtra("eventId", 0);

        mListView = (ListView) findViewById(R.id.listView);
        // With the header added, list positions are shifted by one, and the adapter passed to the
        // click listener returns null for the header row.
        final View header = getLayoutInflater().inflate(R.layout.view_leader3, null);
        // The header goes in before setAdapter, because older Android versions reject
        // addHeaderView after an adapter is set.
        mListView.addHeaderView(header);
        mListAdapter = new LeaderAdapter(mContext, mListData, Params.LEADER_WINLOSE, true);

        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Leader leader = (Leader) parent.getAdapter().getItem(position);
                // A null item means the header row was tapped, so no profile opens.
                if (leader != null) {
                    goUserInfo(leader.getUserId());
                }
            }
        });

        initView();

        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // activity, including while it is stopped.
        registerReceiver(receiver, new IntentFilter(Params.ACTION_PUSH_EVENT));

        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(mContext, getIntent());
        if (targetUrl != null) {
            BaseApp.LogE(TAG, "App Link URL: " + targetUrl);
            // parseInt needs this query parameter to be a decimal integer; the value replaces the
            // eventId read from the extras.
            String eId = targetUrl.getQueryParameter("eventId");
            eventId = Integer.parseInt(eId);

            // The App Link data and extras are only logged; nothing below reads them.
            Bundle data = AppLinks.getAppLinkData(getIntent());
            BaseApp.LogE(TAG, "data = " + data);
            Bundle bundle = AppLinks.getAppLinkExtras(getIntent());
            BaseApp.LogE(TAG, "bundle = " + bundle);
        } else {
            // With no direct link, the deferred-link lookup runs. When it completes and still no
            // event id is known, the app goes to MainActivity and this screen closes, unless the
            // screen is already closing.
            AppLinkData.fetchDeferredAppLinkData(mContext, new AppLinkData.CompletionHandler() {
                @Override
                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    BaseApp.LogE(TAG, "deferred data = " + appLinkData);
                    if (eventId == 0 && !isDestroyed() && !isFinishing()) {
                        Intent intent = new Intent(mContext, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both loads run on every resume, so coming back from a game refreshes the pool, the state
        // and the ranks.
        initData();
        initLeaders();

        showPage7();

        mFirebaseAnalytics.setCurrentScreen(this, "GamePage", null);
        mFirebaseAnalytics.logEvent("GamePage", null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the countdown while the screen is hidden. It starts again only when configView
        // runs after the next load.
        mHandler.removeMessages(WHAT_COUNT_DOWN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
    }

    public void initView() {
        progressBar = findViewById(R.id.progressBar);
        playLayout = findViewById(R.id.playLayout);

        hostPhotoView = (ImageView) findViewById(R.id.hostPhotoView);
        nameView = (TextView) findViewById(R.id.nameView);
        poolView = (TextView) findViewById(R.id.poolView);
        oddView = (TextView) findViewById(R.id.oddView);
        timeView = (TextView) findViewById(R.id.timeView);
        descView = (TextView) findViewById(R.id.descView);
        hashtagView = (TextView) findViewById(R.id.hashtagView);
        // Shares a text link built from the event hashtag through the system chooser. Nothing
        // happens until an event with a hashtag has loaded.
        hashtagView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mEvent != null && !TextUtils.isEmpty(mEvent.getEventHashtag())) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_TEXT,
                            "http://app-share.example/event/?tag=" + mEvent.getEventHashtag());
                    i.setType("text/plain");
                    startActivity(Intent.createChooser(i, getString(R.string.share_via)));
                }
            }
        });
        playButton = (PressButton) findViewById(R.id.playButton);
        pencilView = (PressImage) findViewById(R.id.pencilView);

        mShowHideButton = (PressImage) findViewById(R.id.mShowHideButton);
        // Toggles between collapsed (hashtag hidden, 2 description lines) and expanded (hashtag
        // shown, 5 lines). Each toggle rotates the arrow by another 180 degrees, so it flips each
        // time.
        mShowHideButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (hashtagView.getVisibility() == View.GONE) {
                    hashtagView.setVisibility(View.VISIBLE);
                    descView.setMaxLines(5);
                    mShowHideButton.animate().rotationBy(180).start();
                } else {
                    hashtagView.setVisibility(View.GONE);
                    descView.setMaxLines(2);
                    mShowHideButton.animate().rotationBy(180).start();
                }
            }
        });
    }

    /**
     * Fills the podium from the first three entries of mListData. With fewer than three leaders,
     * the empty slots are not touched and keep whatever they showed before. Each photo listener
     * captures its own final leader, so a tap opens the matching user.
     */
    public void initTop3() {
        TextView firstName = (TextView) findViewById(R.id.firstName);
        TextView secondName = (TextView) findViewById(R.id.secondName);
        TextView thirdName = (TextView) findViewById(R.id.thirdName);
        TextView firstScore = (TextView) findViewById(R.id.firstScore);
        TextView secondScore = (TextView) findViewById(R.id.secondScore);
        TextView thirdScore = (TextView) findViewById(R.id.thirdScore);
        ImageView firstPhoto = (ImageView) findViewById(R.id.firstPhoto);
        ImageView secondPhoto = (ImageView) findViewById(R.id.secondPhoto);
        ImageView thirdPhoto = (ImageView) findViewById(R.id.thirdPhoto);
        ImageView firstFlag = (ImageView) findViewById(R.id.firstFlag);
        ImageView secondFlag = (ImageView) findViewById(R.id.secondFlag);
        ImageView thirdFlag = (ImageView) findViewById(R.id.thirdFlag);

        if (mListData.size() > 0) {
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

        if (mListData.size() > 1) {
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

        if (mListData.size() > 2) {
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

    /**
     * For eventId 0 it does nothing. The tutorial event is built locally and shown right away
     * without a request. Any other id is fetched, and a non-200 reply shows its data as a toast
     * and leaves mEvent unchanged.
     */
    public void initData() {
        if (eventId != 0) {
            if (eventId == Params.THE_TUTOR_GAME) {
                // tutorial
                mEvent = BaseApp.getTutorGame();
                configView();
            } else {
                ApiManager.getEventInfo(eventId, new ApiCallback(progressBar) {
                    @Override
                    public void onResponse(ApiResult result, int id) {
                        super.onResponse(result, id);
                        if (result.status == 200) {
                            String json = result.data;
                            // Gson maps the reply JSON straight onto Event; configView then reads
                            // the new object.
                            mEvent = new Gson().fromJson(json, Event.class);
                            configView();
                        } else {
                            BaseApp.longToast(result.data);
                        }
                    }
                });
            }
        }
    }

    /**
     * Needs mEvent non-null and initView already run. It can run again on every reload (resume,
     * bankrupt push), and each run resets visibility, text and button state from the current
     * event.
     */
    private void configView() {
        // The first countdown message is queued, not handled now, so updateRemainTime runs on this
        // thread after configView returns.
        mHandler.sendEmptyMessage(WHAT_COUNT_DOWN);

        nameView.setText(mEvent.getEventName());
        descView.setText(mEvent.getEventDesc());
        oddView.setText(getString(R.string.odd_hint) + " " + Params.poolFormat.format(mEvent.getEventOdd()));
        hashtagView.setText(Params.JING + mEvent.getEventHashtag());
        BaseApp.showPhoto(mEvent.getEventHostPhotoUrl(), hostPhotoView);
        hostPhotoView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The eventId > 0 test leaves the host photo inert for the tutorial game and for
                // no event.
                if (eventId > 0) {
                    goUserInfo(mEvent.getEventHostId());
                }
            }
        });

        if (!TextUtils.isEmpty(mEvent.getEventHashtag())) {
            mShowHideButton.setVisibility(View.VISIBLE);
        } else {
            mShowHideButton.setVisibility(View.GONE);
        }

        // Only the event host sees the pencil (edit) icon; BaseApp.mUser must already be set.
        if (mEvent.getEventHostId() == BaseApp.mUser.getUserId()) {
            pencilView.setVisibility(View.VISIBLE);
        } else {
            pencilView.setVisibility(View.GONE);
        }

        // For a category other than 0, this block leaves the play button's visibility as it is.
        if (mEvent.getEventCategory() == 0) { // stock
            if (mEvent.getEventState() == Params.EVENT_FINISH) { // 已结束
                playButton.setVisibility(View.INVISIBLE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        } // football, always visible

        // A pool of 0 or more keeps play enabled. A negative pool, such as -500, shows the
        // bankrupted text in red and greys out and disables the button.
        if (mEvent.getEventPool() >= 0) {
            poolView.setText(getString(R.string.pool_hint) + BaseApp.cashFormat(mEvent.getEventPool()));
            poolView.setTextColor(Color.WHITE);
            playButton.setBackgroundResource(R.drawable.bg_button_yellow);
            playButton.setEnabled(true);
        } else {
            poolView.setText(R.string.event_bankrupted);
            poolView.setTextColor(Color.RED);
            playButton.setBackgroundResource(R.drawable.bg_button_grey_small);
            playButton.setEnabled(false);
        }

        // 破产豁免 || 官方教学赛
        if (mEvent.getSpecial() == 1 || mEvent.getEventId() == Params.THE_TUTOR_GAME) {
            // This block must stay after the pool block: for special events and the tutorial it
            // overrides that result, showing infinity and turning play back on even when the pool
            // is negative.
            poolView.setText(R.string.infinity);
            poolView.setTextColor(Color.WHITE);
            playButton.setBackgroundResource(R.drawable.bg_button_yellow);
            playButton.setEnabled(true);
        }
    }

    /**
     * Skipped for no event and for the tutorial game, which has no server leaderboard. On success
     * it replaces the list, lets BaseApp.configPlayRank process it, refreshes the adapter and
     * podium, and then finds the current user's index for goMe.
     */
    public void initLeaders() {
        if (eventId == 0 || eventId == Params.THE_TUTOR_GAME) {
            return;
        }
        ApiManager.getEventLeaders(eventId, new ApiCallback(null) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                String json = result.data;
                if (result.status == 200) {
                    Type type = new TypeToken<List<Leader>>() {
                    }.getType();
                    List<Leader> leaders = new Gson().fromJson(json, type);
                    mListData.clear();
                    // Gson gives a List<Leader> through the TypeToken, because a plain List.class
                    // would lose the element type.
                    mListData.addAll(leaders);
                    BaseApp.configPlayRank(mListData);
                    mListAdapter.notifyDataSetChanged();
                    initTop3();
                    // Reset before the scan, so a user missing from the new list falls back to
                    // index 0 rather than keeping an old index.
                    mPosition = 0;
                    for (int i = 0; i < mListData.size(); i++) {
                        if (mListData.get(i).getUserId() == BaseApp.mUserId) {
                            mPosition = i;
                            break;
                        }
                    }
                } else {
                    BaseApp.longToast(result.data);
                }
            }
        });
    }

    public void goShowPlay(View v) {
        // The dialog is shown first and its content replaced afterwards, so the close button is
        // found in the new layout. Because it cannot be cancelled, only that button dismisses it.
        final AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.DialogTheme).setCancelable(false).show();
        if (BaseApp.isFootball) {
            dialog.setContentView(R.layout.layout_how2_play_football);
        } else {
            dialog.setContentView(R.layout.layout_how2_play);
        }

        dialog.findViewById(R.id.closeButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void goPlay(View view) {
        // The tutorial skips the entry limit and the join request, and passes the tutorial id as
        // both the event id and the game id.
        if (eventId == Params.THE_TUTOR_GAME) { // tutorial game
            Intent intent = new Intent(mContext, PlayActivity.class);
            intent.putExtra("eventId", Params.THE_TUTOR_GAME);
            intent.putExtra("gameId", Params.THE_TUTOR_GAME);
            startActivity(intent);
            return;
        }

        // 对于非破产或非派奖盘
        if (mEvent != null) {
            if (mEvent.getSpecial() == 0) {
                if (mEvent.getEventType() != Params.EVENT_PRIVATE) {
                    // The entry limit: net worth must be at least pool × playEnterLimit. For
                    // example, with a pool of 10,000 and a limit of 0.1, at least 1,000 is needed,
                    // and the hint shows Math.round(0.1 × 100) = 10. The check is skipped for
                    // special events and for type 2 events.
                    if (BaseApp.mUser.getNetWorth() < mEvent.getEventPool() * BaseApp.mConst.getPlayEnterLimit()) {
                        final String hint = getString(R.string.format_join_limit,
                                Math.round(BaseApp.mConst.getPlayEnterLimit() * 100));
                        // Once the user closes the alert, the refer page opens.
                        BaseApp.showAlert(mContext, getString(R.string.unable_to_join), hint, null).
                                setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        BaseApp.showReferPage(mContext);
                                    }
                                });
                        return;
                    }
                }
            }
        } else {
            // Until the event has loaded, its entry limit and its game screen are unknown.
            return;
        }

        // The join reply is a JSON map whose "gameId" string is parsed to an int; the play screen
        // then receives the event id, that game id and the event odd.
        ApiManager.joinGame(eventId, new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                if (result.status == 200) {
                    String json = result.data;
                    Map<String, String> data = new Gson().fromJson(json, Params.type);
                    int gameId = Integer.parseInt(data.get("gameId"));

                    Intent intent = new Intent();
                    // The loaded event decides the screen, so a start with eventId alone (pushes,
                    // notifications) works too. Soccer games also need matchId.
                    if (mEvent.getEventCategory() > 0) {
                        intent.setClass(mContext, PlaySoccerActivity.class);
                        intent.putExtra("matchId", mEvent.getMatchId());
                    } else {
                        intent.setClass(mContext, PlayActivity.class);
                    }
                    intent.putExtra("eventId", eventId);
                    intent.putExtra("gameId", gameId);
                    // mEvent is dereferenced here with no check, which holds because the method
                    // returns earlier while mEvent is null.
                    intent.putExtra("eventOdd", mEvent.getEventOdd());
                    startActivity(intent);
                } else {
                    BaseApp.longToast(result.data);
                }
            }
        });
    }

    /**
     * Opens the editor that matches the event category for a real, loaded event. The tutorial (id
     * at or below 0) and the not-yet-loaded case do nothing.
     */
    public void goEdit(View view) {
        if (eventId > 0 && mEvent != null) { // != tutorial && != clear
            Intent intent = new Intent();
            if (mEvent.getEventCategory() == 0) { // stock
                intent.setClass(mContext, CreateStockActivity.class);
            } else { // soccer
                intent.setClass(mContext, CreateSoccerActivity.class);
            }
            intent.putExtra("eventId", eventId);
            intent.putExtra("eventImageUrl", mEvent.getEventImageUrl());
            intent.putExtra("errorImageIdx", mEvent.getErrorImageIdx());
            startActivity(intent);
        }
    }

    public void goMe(View v) {
        // Scrolls so the user appears a few rows below the top. Example: mPosition 7 with one
        // header gives 7 - 3 + 1 = 5. For a rank near the top, such as mPosition 1, the result -1
        // is clamped to 0.
        int pos = Math.max(mPosition - 3 + mListView.getHeaderViewsCount(), 0);
        mListView.setSelection(pos);
    }

    /**
     * The current user goes to their own profile; anyone else opens the info screen.
     */
    public void goUserInfo(int userId) {
        if (userId == BaseApp.mUserId) {
            Intent intent = new Intent(mContext, ProfileActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(mContext, InfoActivity.class);
            intent.putExtra("userId", userId);
            if (mEvent != null) {
                if (mEvent.getSpecial() == 0) {
                    // Uses the same entry-limit product as goPlay. A user below it has
                    // "friendable" false passed for other players, but only in non-special events;
                    // without a loaded event the extra is not set.
                    if (BaseApp.mUser.getNetWorth() < mEvent.getEventPool() * BaseApp.mConst.getPlayEnterLimit()) {
                        intent.putExtra("friendable", false);
                    }
                }
            }
            startActivity(intent);
        }
    }

    /**
     * Created with no Looper argument, so it uses the main thread's Looper, since the activity's
     * fields are set up on the main thread. Each countdown message updates the time and schedules
     * the next one 1000 ms later, until onStop removes them.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == WHAT_COUNT_DOWN) {
                updateRemainTime();
                mHandler.sendEmptyMessageDelayed(WHAT_COUNT_DOWN, 1000);
            }
        }
    };

    /**
     * Needs mEvent set, which holds because only configView starts the loop. A finished state, or
     * an end time already past, shows the finished text; the play button is hidden only in the
     * stock build.
     */
    public void updateRemainTime() {
        if (mEvent.getEventState() == Params.EVENT_FINISH) {
            timeView.setText(R.string.finished);
            if (!BaseApp.isFootball) {
                playButton.setVisibility(View.INVISIBLE);
            }
        } else {
            try {
                // The end time is parsed with DateTimeUtil.utc and compared with the current time
                // in milliseconds.
                long diff = DateTimeUtil.utc.parse(mEvent.getEventEndTime()).getTime() - System.currentTimeMillis();
                if (diff > 0) {
                    // Splits the remaining milliseconds into parts. Example: 93,784,000 ms gives
                    // days 1 (86,400,000), hours 2, minutes 3 and seconds 4.
                    int seconds = (int) (diff / 1000) % 60;
                    int minutes = (int) (diff / (60 * 1000)) % 60;
                    int hours = (int) (diff / (60 * 60 * 1000)) % 24;
                    int days = (int) (diff / (24 * 60 * 60 * 1000));
                    timeView.setText(DateTimeUtil.fullInterval(days, hours, minutes, seconds));
                    // Each tick with time left shows the play button again, whatever configView
                    // decided; whether it is enabled is still set in configView.
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    timeView.setText(R.string.finished);
                    if (!BaseApp.isFootball) {
                        playButton.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If the end time fails to parse, the time view is hidden, but the Handler keeps
                // rescheduling, so this runs again every second.
                timeView.setVisibility(View.GONE);
            }
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", 0);
            int evId = intent.getIntExtra("eventId", 0);
            BaseApp.LogE(TAG, "receive: " + type + ", evId: " + evId);
            // Only a bankrupt push for this same event reloads it, through initData, which also
            // runs configView again; other pushes are logged and ignored.
            if (type == Params.PUSH_BANKRUPT && evId == eventId) {
                initData();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the result to the Facebook CallbackManager is what lets the share dialog's
        // onSuccess, onCancel or onError run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void facebookShare(View v) {
        // Only for a real, loaded event. The event name is URI-encoded and wrapped in single
        // quotes, while the image URL and id are appended as they are.
        if (eventId > 0 && mEvent != null) {
            String url = "http://app-share.example/share.php?type=0&eventName='" + Uri.encode(mEvent.getEventName())
                    + "'&imageUrl=" + mEvent.getEventImageUrl() + "&eventId=" + mEvent.getEventId();
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build();
            shareDialog.show(content);
        }
    }

    public void twitterShare() {
        // Uri.Builder encodes each query value. The result is turned into java.net.URL for
        // TweetComposer, and a MalformedURLException is only logged. Expects mEvent to be loaded.
        Uri uri = new Uri.Builder().scheme("http").authority("app-share.example")
                .appendPath("share.php")
                .appendQueryParameter("type", String.valueOf(Params.SHARE_EVENT))
                .appendQueryParameter("eventName", mEvent.getEventName())
                .appendQueryParameter("imageUrl", mEvent.getEventImageUrl())
                .appendQueryParameter("eventId", String.valueOf(mEvent.getEventId()))
                .build();
        try {
            TweetComposer.Builder builder = new TweetComposer.Builder(mContext)
                    .url(new URL(uri.toString()));
            builder.show();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void composeShare() {
        // Fallback image used when the event has no image URL of its own.
        String img = "https://static.example/dev/20170713_102005.jpg";
        if (!TextUtils.isEmpty(mEvent.getEventImageUrl())) {
            img = mEvent.getEventImageUrl();
        }
        Uri uri = new Uri.Builder().scheme("http").authority("app-share.example")
                .appendPath("share.php")
                .appendQueryParameter("type", String.valueOf(Params.SHARE_EVENT))
                .appendQueryParameter("eventName", mEvent.getEventName())
                .appendQueryParameter("imageUrl", img)
                .appendQueryParameter("eventId", String.valueOf(mEvent.getEventId()))
                .build();
        // The share link is sent as plain text through the system chooser, so any app that accepts
        // text can take it.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, uri.toString());
        startActivity(Intent.createChooser(shareIntent, "Share Via"));
    }

    private void showPage7() {
        // The tutorial overlay is inflated from a stub only for eventId -1. Tapping it clicks
        // play, which opens the tutorial game, and then closes this screen. A later resume keeps
        // the overlay already inflated.
        if (eventId == Params.THE_TUTOR_GAME && page7 == null) {
            page7 = (RelativeLayout) ((ViewStub) findViewById(R.id.page7)).inflate();
            page7.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    findViewById(R.id.playButton).performClick();
                    finish();
                }
            });
            // Runs after layout, when playLayout's position and size are known, so the mask can be
            // centred 40 dp below the middle of the play area.
            playLayout.post(new Runnable() {
                @Override
                public void run() {
                    float centerX = playLayout.getX() + playLayout.getWidth() / 2;
                    float centerY = playLayout.getY() + playLayout.getHeight() / 2 + BaseApp.dp2px(40);
                    MaskView maskView = new MaskView(mContext,
                            BaseApp.width,
                            BaseApp.height,
                            centerX,
                            centerY,
                            getResources().getDimension(R.dimen.maskView_radius), true);
                    // The mask is added at index 0, so it is drawn beneath the overlay's other
                    // children.
                    page7.addView(maskView, 0);
                    View handView = findViewById(R.id.handView);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) handView.getLayoutParams();
                    // The hand view's top margin is set to the mask centre's y value, which puts
                    // it in line with the highlighted spot.
                    params.topMargin = (int) centerY;
                    handView.setLayoutParams(params);
                }
            });
        }
    }
}
