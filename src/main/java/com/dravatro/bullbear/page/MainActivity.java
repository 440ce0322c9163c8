/*
 * Hosts the app's main screen: a five-page pager driven by a row of bottom buttons, plus overlays
 * for a first-run tutorial, a one-off ad-hoc promo and a partner banner that slides up on the
 * leaderboard page. Button taps select pages, and the pager's selection callback records the page
 * in the static pageIndex and swaps tab icons, so onResume can restore it later. User details are
 * refetched on resume and on wallet requests, and notifyDataSetChanged pushes the new
 * BaseApp.mUser into live fragments through getItemPosition. The banner timer runs through
 * showAdvHandler: showAdLater queues it, hideAd cancels it, and onPause always hides it.
 * Background music follows the stored music setting and the football flag.
 */
package com.dravatro.bullbear.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.AppManager;
import com.dravatro.bullbear.core.OnSingleClickListener;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Leader;
import com.dravatro.bullbear.model.User;
import com.dravatro.bullbear.utils.DateTimeUtil;
import com.dravatro.bullbear.utils.StoreUtil;
import com.dravatro.bullbear.view.MaskViewRect;
import com.dravatro.bullbear.view.NoSlideViewPager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements HomeFragment.OnRegularGameListener, WalletFragment.OnUserInfoChangedListener, SettingFragment.OnMusicSetListener {
    /**
     * Delay in milliseconds (45 s) before the partner banner slides in; PAGE_ADV_WHAT is the
     * message code used both to queue and to cancel that timer.
     */
    public static final int PAGE_ADV_DELAY = 45 * 1000;
    public static final int PAGE_ADV_WHAT = 1024;

    /**
     * Static, so the selected page survives this activity being recreated in the same process;
     * onResume jumps back to it, and 3 marks the leaderboard page.
     */
    public static int pageIndex = 0;
    /**
     * Static counter over the partner banners; showAdLater advances it before picking an image,
     * and the banner click reads the same value, so the opened link matches the image shown.
     */
    private static int adIndex;

    /**
     * Indexed by page position, not by button id; mCheckedIcons holds the selected variant at the
     * same index.
     */
    public static final int[] mTabIcons = {R.drawable.main_home, R.drawable.main_slots, R.drawable.main_wallet, R.drawable.main_leaderboard, R.drawable.main_settings};
    public static final int[] mCheckedIcons = {R.drawable.main_home2, R.drawable.main_slots2, R.drawable.main_wallet2, R.drawable.main_leaderboard2, R.drawable.main_settings2};
    public NoSlideViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    private List<ImageView> mBottomViews = new ArrayList<>(3);

    /**
     * Created with no explicit Looper, so it binds to the thread building the activity, the main
     * thread, and may touch views directly.
     */
    public Handler showAdvHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Slides the banner in only while LeaderboardFragment.pageIndex is below 2; otherwise
            // it re-queues itself for another 45 s, polling until that sub-page changes or hideAd
            // removes the message.
            if (LeaderboardFragment.pageIndex < 2) {
                advLayout
                        .animate()
                        .translationY(0)
                        .setDuration(800)
                        .start();
            } else {
                showAdvHandler.sendEmptyMessageDelayed(PAGE_ADV_WHAT, PAGE_ADV_DELAY);
            }
        }
    };
    public MediaPlayer mp;
    public RelativeLayout page5;
    public View page1;
    public View page2;
    public View page3;
    public View advLayout;
    public ImageView advImageView;
    public View advFinishView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLanguage();
        checkForUpdates();
        setContentView(R.layout.activity_main);

        RelativeLayout background = findViewById(R.id.background);
        if (BaseApp.isFootball) {
            background.setBackgroundResource(R.drawable.bg_game_football);
        }

        ImageView homeButton0 = findViewById(R.id.homeButton0);
        ImageView homeButton1 = findViewById(R.id.homeButton1);
        ImageView homeButton2 = findViewById(R.id.homeButton2);
        ImageView homeButton3 = findViewById(R.id.homeButton3);
        ImageView homeButton4 = findViewById(R.id.homeButton4);
        // List order is page order: homeButton4 sits at index 1, so position N below means page N,
        // not homeButtonN.
        mBottomViews.add(homeButton0);
        mBottomViews.add(homeButton4);
        mBottomViews.add(homeButton1);
        mBottomViews.add(homeButton2);
        mBottomViews.add(homeButton3);
        for (final ImageView iv : mBottomViews) {
            iv.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Tapping index 3 opens the leaderboard, shows the weekly top-3 popup and arms
                    // the banner; any other tab hides the banner and cancels its timer.
                    int position = mBottomViews.indexOf(v);
                    mViewPager.setCurrentItem(position, true);
                    if (position == 3) {
                        showTop3Popup();
                        showAdLater();
                    } else {
                        hideAd();
                    }
                }
            });
        }

        mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.container);
        // With five pages, a limit of 5 keeps every fragment alive, so getItemPosition can reach
        // each of them whenever the data changes.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every tab icon is reset on each selection, so exactly one shows the checked
                // variant.
                pageIndex = position;
                for (int i = 0; i < mBottomViews.size(); i++) {
                    ImageView iv = mBottomViews.get(i);
                    if (position == i) {
                        iv.setImageResource(mCheckedIcons[i]);
                    } else {
                        iv.setImageResource(mTabIcons[i]);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // taught1 and taught3 also gate the ad-hoc promo further down.
        final boolean taught1 = StoreUtil.getBoolDefaultFalse(mContext, Params.KEY_TEACH1);
        boolean taught3 = StoreUtil.getBoolDefaultFalse(mContext, Params.KEY_TEACH3);
        // The tutorial runs only for a loaded user whose taught value is 0. From scratch it goes
        // page 1, 2, 3, then page 5; if step 1 is recorded but KEY_TEACH3 is not, it starts at
        // page 3.
        if (BaseApp.mUser != null && BaseApp.mUser.getTaught() == 0) {
            if (!taught1) {
                page1 = ((ViewStub) findViewById(R.id.page1)).inflate();
                page1.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Step 1 is stored on its first tap, so leaving mid-tutorial makes the
                        // next launch start at page 3.
                        StoreUtil.setBool(mContext, Params.KEY_TEACH1, true);
                        page1.setVisibility(View.GONE);
                        page2 = ((ViewStub) findViewById(R.id.page2)).inflate();
                        page2.setOnClickListener(new OnSingleClickListener() {
                            @Override
                            public void onSingleClick(View v) {
                                page2.setVisibility(View.GONE);
                                page3 = ((ViewStub) findViewById(R.id.page3)).inflate();
                                page3.setOnClickListener(new OnSingleClickListener() {
                                    @Override
                                    public void onSingleClick(View v) {
                                        page3.setVisibility(View.GONE);
                                        showPage5();
                                    }
                                });
                            }
                        });
                    }
                });
            } else if (!taught3) {
                page3 = ((ViewStub) findViewById(R.id.page3)).inflate();
                page3.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        page3.setVisibility(View.GONE);
                        showPage5();
                    }
                });
            }
        }

        advLayout = findViewById(R.id.advLayout);
        advLayout.setClickable(false);
        advFinishView = findViewById(R.id.advFinishView);
        advImageView = findViewById(R.id.advImageView);
        advImageView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Uses the same modulo as showAdLater, e.g. 3 partners and adIndex 4 open partner
                // 1; with no partners taps do nothing. Each opened link is logged as an Ad_Screen
                // analytics event.
                if (BaseApp.mPartners.size() != 0) {
                    String link = BaseApp.mPartners.get(adIndex % BaseApp.mPartners.size()).getLink();
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(intent);

                    Bundle params = new Bundle();
                    params.putString("page", "Leaderboard");
                    params.putString("link", link);
                    mFirebaseAnalytics.logEvent("Ad_Screen", params);
                }
            }
        });
        advFinishView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Closing hides the banner and queues it again at once, so it returns 45 s later
                // with the next partner's image.
                hideAd();
                showAdLater();
            }
        });

        final View adhocLayout = findViewById(R.id.adhocLayout);
        ImageView adhocImageView = findViewById(R.id.adhocImageView);
        adhocImageView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (BaseApp.mAdhocs.size() != 0) {
                    // Only the first ad-hoc entry is used, and an empty link makes the tap do
                    // nothing.
                    String link = BaseApp.mAdhocs.get(0).getLink();
                    if (!TextUtils.isEmpty(link)) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        startActivity(intent);
                    }
                }
            }
        });
        findViewById(R.id.adhocFinishView).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                adhocLayout.setVisibility(View.GONE);
                // Closing the promo leads on to the referral page.
                BaseApp.showReferPage(mContext);
            }
        });
        // The promo appears at most once per process through BaseApp.shownAdHoc, and only after
        // both tutorial flags are stored, so it never stacks on the tutorial overlays.
        if (taught1 && taught3 && !BaseApp.shownAdHoc && BaseApp.mAdhocs != null && BaseApp.mAdhocs.size() > 0) {
            BaseApp.shownAdHoc = true;
            adhocLayout.setVisibility(View.VISIBLE);
            Glide.with(getApplicationContext()).load(BaseApp.mAdhocs.get(0).getImageUrl()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(adhocImageView);
        }

        refDeviceToken();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // No animation; restores the page kept from before leaving the screen.
        mViewPager.setCurrentItem(pageIndex, false);

        // User data is refetched on every return; the banner is re-armed on the leaderboard
        // because onPause removed it.
        initData();
        if (pageIndex == 3) {
            showAdLater();
        }

        if (StoreUtil.getBool(this, Params.KEY_MUSIC)) {
            // The player is reused across pause and resume; onMusicSet(false) and onDestroy
            // release it and null the field, which makes this branch build a new one.
            if (mp == null) {
                mp = MediaPlayer.create(this, BaseApp.isFootball ? R.raw.music_soccer : R.raw.music_home);
            }
            mp.setLooping(true);
            mp.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the banner and drops its pending message so it cannot slide in while the screen is
        // away.
        hideAd();
        if (mp != null && mp.isPlaying()) {
            mp.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mp != null) {
            mp.release();
        }
        mp = null;
    }

    /**
     * Advances before picking, e.g. with 3 partners adIndex 1 becomes 2 and loads partner 2. The
     * hasMessages check keeps repeated calls from stacking timers, while the image still changes
     * on each call; with no partners nothing happens.
     */
    public void showAdLater() {
        if (BaseApp.mPartners.size() != 0) {
            adIndex++;
            String url = BaseApp.mPartners.get(adIndex % BaseApp.mPartners.size()).getImageUrl();
            Glide.with(getApplicationContext()).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(advImageView);
            if (showAdvHandler != null && !showAdvHandler.hasMessages(PAGE_ADV_WHAT)) {
                showAdvHandler.sendEmptyMessageDelayed(PAGE_ADV_WHAT, PAGE_ADV_DELAY);
            }
        }
    }

    public void hideAd() {
        if (advLayout != null) {
            // Moves the banner 2560 px (800 × 3.2) below its resting place without animation, so
            // the handler's slide to 0 brings it back into view.
            advLayout.setTranslationY(800 * 3.2f);
        }
        if (showAdvHandler != null) {
            showAdvHandler.removeMessages(PAGE_ADV_WHAT);
        }
    }

    private long exitTime = 0;

    @Override
    public void onBackPressed() {
        // The first press shows a hint and stores its time; a second within 2000 ms exits all
        // activities. E.g. presses at 10,000 and 11,500 ms differ by 1,500, so the app exits.
        if (System.currentTimeMillis() - exitTime > 2000) {
            BaseApp.shortToast(R.string.press_again_exit);
            exitTime = System.currentTimeMillis();
        } else {
            AppManager.finishAllAndExit();
        }
    }

    @Override
    public void onRegularGame(final int eventId, boolean changeSoccer) {
        if (changeSoccer) {
            RelativeLayout background = findViewById(R.id.background);
            if (BaseApp.isFootball) {
                background.setBackgroundResource(R.drawable.bg_game_football);
            } else {
                background.setBackgroundResource(R.drawable.bg_main);
            }
            if (StoreUtil.getBool(this, Params.KEY_MUSIC)) {
                // The old player is released before being replaced, so only one track plays.
                if (mp != null) {
                    mp.release();
                }
                if (BaseApp.isFootball) {
                    mp = MediaPlayer.create(this, R.raw.music_soccer);
                } else {
                    mp = MediaPlayer.create(this, R.raw.music_home);
                }
                mp.setLooping(true);
                mp.start();
            }
        } else {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.regular_event_hint)
                    .setPositiveButton(R.string.join_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(mContext, EventActivity.class);
                            intent.putExtra("eventId", eventId);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            StoreUtil.setBool(mContext, Params.KEY_REGULAR_GAME, false);
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onInfoChanged(boolean callApi) {
        if (callApi) {
            initData();
        } else {
            mViewPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMusicSet(boolean musicOn) {
        // Turning music on builds a player only if none exists and starts it; turning it off
        // releases it and nulls the field for onResume to rebuild.
        if (musicOn) {
            if (mp == null) {
                if (BaseApp.isFootball) {
                    mp = MediaPlayer.create(this, R.raw.music_soccer);
                } else {
                    mp = MediaPlayer.create(this, R.raw.music_home);
                }
            }
            mp.start();
        } else {
            if (mp != null) {
                mp.release();
            }
            mp = null;
        }
    }

    /**
     * Only status 200 replaces BaseApp.mUser and refreshes the fragments; any other status shows
     * result.data as a toast and keeps the old user.
     */
    private void initData() {
        ApiManager.getUserDetail(BaseApp.mUserId, new ApiCallback(null) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                if (result.status == 200) {
                    BaseApp.mUser = new Gson().fromJson(result.data, User.class);
                    mViewPagerAdapter.notifyDataSetChanged();
                } else {
                    BaseApp.shortToast(result.data);
                }
            }
        });
    }

    private void refDeviceToken() {
        // The Firebase token is sent only when it exists and the session token BaseApp.mToken is
        // non-empty.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null && !TextUtils.isEmpty(BaseApp.mToken)) {
            ApiManager.pairToken(token, new ApiCallback(null) {
                @Override
                public void onResponse(ApiResult result, int id) {
                    super.onResponse(result, id);
                }
            });
        }
    }

    /**
     * Last tutorial step: returns to page 0 so the highlighted area lines up with the home page,
     * then a tap opens the tutorial game event.
     */
    public void showPage5() {
        if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(0);
        }
        page5 = (RelativeLayout) ((ViewStub) findViewById(R.id.page5)).inflate();
        page5.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                page5.setVisibility(View.GONE);
                Intent intent = new Intent(mContext, EventActivity.class);
                intent.putExtra("eventId", Params.THE_TUTOR_GAME);
                startActivity(intent);
            }
        });

        // The mask runs from 186 dp down by the game_height dimension, both in pixels; e.g. a 200
        // dp game_height covers 186 to 386 dp.
        float startY = BaseApp.dp2px(186);
        float endY = startY + getResources().getDimension(R.dimen.game_height);
        MaskViewRect maskView = new MaskViewRect(mContext, startY, endY, BaseApp.dp2px(5));
        // Index 0 places the mask beneath page5's own children.
        page5.addView(maskView, 0);
    }

    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new HomeFragment();
                    break;
                case 1:
                    fragment = new Cq9Fragment();
                    break;
                case 2:
                    fragment = new WalletFragment();
                    break;
                case 3:
                    fragment = new LeaderboardFragment();
                    break;
                case 4:
                    fragment = new SettingFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            if (object instanceof HomeFragment) {
                HomeFragment fragment = (HomeFragment) object;
                fragment.updateUserData();
            }
            if (object instanceof WalletFragment) {
                WalletFragment fragment = (WalletFragment) object;
                fragment.updateUserData();
            }
            if (object instanceof LeaderboardFragment) {
                LeaderboardFragment fragment = (LeaderboardFragment) object;
                if (fragment.mViewPagerAdapter != null) {
                    fragment.mViewPagerAdapter.notifyDataSetChanged();
                }
            }
            if (object instanceof SettingFragment) {
                SettingFragment fragment = (SettingFragment) object;
                fragment.configMe();
            }
            if (object instanceof Cq9Fragment) {
            }
            return super.getItemPosition(object);
        }
    }

    public void showTop3Popup() {
        // Shows nothing unless the weekly list has entries and both the cutoff date and gift name
        // are set.
        if (WeeklyFragment.mListData == null
                || WeeklyFragment.mListData.size() == 0
                || TextUtils.isEmpty(BaseApp.mConst.getCutoffDate())
                || TextUtils.isEmpty(BaseApp.mConst.getGiftName())) {
            return;
        }

        final AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.DialogTheme)
                .setView(R.layout.layout_weekly_top3)
                .show();
        TextView cutoffView = dialog.findViewById(R.id.cutoffView);
        TextView giftView = dialog.findViewById(R.id.giftView);
        // The cutoff is stored in UTC and shown in local time.
        String cutoff = DateTimeUtil.Utc2LocalCustom(mContext, BaseApp.mConst.getCutoffDate());
        cutoffView.setText(getString(R.string.cutoff_time_block, cutoff));
        giftView.setText(getString(R.string.win_dot, BaseApp.mConst.getGiftName()));

        View header = dialog.findViewById(R.id.top3);
        initTop3(header, WeeklyFragment.mListData);

        dialog.findViewById(R.id.closeButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Fills up to three podium slots from the first three entries; with fewer entries the
     * remaining slots keep what the layout already shows. The header must contain all twelve view
     * ids.
     */
    public static void initTop3(View header, List<Leader> mListData) {
        TextView firstName = header.findViewById(R.id.firstName);
        TextView secondName = header.findViewById(R.id.secondName);
        TextView thirdName = header.findViewById(R.id.thirdName);
        TextView firstScore = header.findViewById(R.id.firstScore);
        TextView secondScore = header.findViewById(R.id.secondScore);
        TextView thirdScore = header.findViewById(R.id.thirdScore);
        ImageView firstPhoto = header.findViewById(R.id.firstPhoto);
        ImageView secondPhoto = header.findViewById(R.id.secondPhoto);
        ImageView thirdPhoto = header.findViewById(R.id.thirdPhoto);
        ImageView firstFlag = header.findViewById(R.id.firstFlag);
        ImageView secondFlag = header.findViewById(R.id.secondFlag);
        ImageView thirdFlag = header.findViewById(R.id.thirdFlag);

        if (mListData.size() > 0) {
            Leader leader = mListData.get(0);
            firstName.setText(leader.getUserName());
            firstScore.setText(BaseApp.cashFormat(leader.getGameScore()));
            BaseApp.showFlag(leader.getCountryFlag(), firstFlag);
            BaseApp.showPhoto(leader.getPhotoUrl(), firstPhoto);
        }
        if (mListData.size() > 1) {
            Leader leader = mListData.get(1);
            secondName.setText(leader.getUserName());
            secondScore.setText(BaseApp.cashFormat(leader.getGameScore()));
            BaseApp.showFlag(leader.getCountryFlag(), secondFlag);
            BaseApp.showPhoto(leader.getPhotoUrl(), secondPhoto);
        }
        if (mListData.size() > 2) {
            Leader leader = mListData.get(2);
            thirdName.setText(leader.getUserName());
            thirdScore.setText(BaseApp.cashFormat(leader.getGameScore()));
            BaseApp.showFlag(leader.getCountryFlag(), thirdFlag);
            BaseApp.showPhoto(leader.getPhotoUrl(), thirdPhoto);
        }
    }
}
