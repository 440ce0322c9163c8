/*
 * Shows the user's notifications in a swipe-to-delete list split into two tabs, notices and
 * rewards. Each time the activity resumes, initData fetches every notification into mTotalData and
 * then feedNotice or feedReward, picked by pageIndex, copies the matching types into mListData and
 * refreshes the adapter. The tab buttons change pageIndex and refilter the already-fetched data
 * without a new request, while deleting a row asks the server first and then refetches through
 * initData. Tapping a row opens a text dialog, an image dialog or the redeem screen, depending on
 * the notification's type and image URL.
 */
package com.dravatro.bullbear.page;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.adapter.NotifyAdapter;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.CircleTransform;
import com.dravatro.bullbear.core.OnSingleClickListener;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Notification;
import com.dravatro.bullbear.utils.ActivityUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class NotifyActivity extends BaseActivity {

    /**
     * Crops images to a circle; used for friend avatars and the default launcher icon in
     * showNotify1.
     */
    CircleTransform circleTransform;
    SwipeMenuListView mListView;
    View progressBar;
    Button noticeButton, rewardButton;

    NotifyAdapter mListAdapter;
    /**
     * Unfiltered result of the last successful fetch; it is replaced on every fetch, and both tabs
     * filter from it.
     */
    List<Notification> mTotalData = new ArrayList<>();
    /**
     * Subset of mTotalData for the current tab; it is cleared and refilled in place, so the list
     * object passed to the adapter's constructor is the one that changes.
     */
    List<Notification> mListData = new ArrayList<>();
    /**
     * 0 means the notice tab and 1 the reward tab; initData reads it so a refetch keeps the tab
     * the user chose.
     */
    int pageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityUtil.setOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify);

        circleTransform = new CircleTransform(mContext);
        mListView = (SwipeMenuListView) findViewById(R.id.notifyListView);

        // Create SwipeMenu
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Every row gets one delete item, 80dp wide converted to pixels; its click is
                // handled by the menu item listener below.
                SwipeMenuItem deleteItem = new SwipeMenuItem(mContext);
                deleteItem.setBackground(R.drawable.colorDraw_Accent);
                deleteItem.setWidth(BaseApp.dp2px(80));
                deleteItem.setTitle(R.string.delete);
                deleteItem.setTitleColor(0xFFFFFFFF);
                deleteItem.setTitleSize(14);
                deleteItem.setIcon(R.drawable.icon_delete_small);
                menu.addMenuItem(deleteItem);
            }
        };

        // set creator
        mListView.setMenuCreator(creator);

        // init adapter
        mListAdapter = new NotifyAdapter(mContext, mListData);
        mListView.setAdapter(mListAdapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Hides the down button once the last row is on screen, e.g. 10 rows with the
                // first visible at 4 and 6 visible gives 4 + 6 = 10. An empty list gives 0 + 0 = 0
                // and also hides it.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    findViewById(R.id.downButton).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.downButton).setVisibility(View.VISIBLE);
                }
            }
        });

        // Set event listener
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Notification notif = (Notification) parent.getAdapter().getItem(position);
                // Only the row's dot view is hidden here; the Notification's read value itself is
                // not changed in this code.
                if (notif.getRead() == 0) {
                    view.findViewById(R.id.dotView).setVisibility(View.INVISIBLE);
                }

                // Company-referral notifications skip the dialogs and go to the redeem screen; for
                // other types, a non-empty image URL picks the image dialog and anything else the
                // plain one.
                if (notif.getType() == Params.NOTIFY_SIGNUP_COMPANY_REFER) {
                    showNotify3(notif);
                } else {
                    if (!TextUtils.isEmpty(notif.getImageUrl())) {
                        showNotify2(notif);
                    } else {
                        showNotify1(notif);
                    }
                }

            }
        });

        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The swipe position is resolved through the adapter, so it indexes the filtered
                // mListData rather than mTotalData.
                Notification notify = mListAdapter.getItem(position);
                int notifyId = notify.getNotifId();
                deleteNotif(notifyId);
                return false;
            }
        });

        // Other setting
        mListView.setOpenInterpolator(new OvershootInterpolator());
        mListView.setCloseInterpolator(new BounceInterpolator());

        // Runs in onCreate so progressBar and the tab buttons are assigned before onResume calls
        // initData, which passes progressBar to its callback.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetching on every resume refreshes the list after returning from the InfoActivity,
        // EventActivity or RedeemActivity screens this activity starts.
        initData();
    }

    public void initViews() {
        // Declared final so the click listeners below can use it to grey out whichever tab is not
        // selected.
        final int colorGray = ContextCompat.getColor(mContext, R.color.notif_gray_txt);
        progressBar = findViewById(R.id.progressBar);
        noticeButton = (Button) findViewById(R.id.noticeButton);
        rewardButton = (Button) findViewById(R.id.rewardButton);

        noticeButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                noticeButton.setBackgroundResource(R.drawable.bg_box_yellow_top);
                noticeButton.setTextColor(Color.WHITE);
                rewardButton.setBackgroundResource(R.drawable.bg_box_gray_top);
                rewardButton.setTextColor(colorGray);

                // pageIndex is set before filtering so a later initData, after a delete or resume,
                // refills the same tab.
                pageIndex = 0;
                feedNotice();

            }
        });

        rewardButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                noticeButton.setBackgroundResource(R.drawable.bg_box_gray_top);
                noticeButton.setTextColor(colorGray);
                rewardButton.setBackgroundResource(R.drawable.bg_box_yellow_top);
                rewardButton.setTextColor(Color.WHITE);

                pageIndex = 1;
                feedReward();
            }
        });
    }

    public void initData() {
        ApiManager.getNotifyList(new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);

                String json = result.data;
                // A 200 status means data holds a JSON array of notifications; otherwise data is
                // shown to the user as the toast message.
                if (result.status == 200) {
                    // The TypeToken keeps the generic List<Notification> type that Gson needs to
                    // build Notification elements instead of untyped maps.
                    Type noticeListType = new TypeToken<List<Notification>>() {}.getType();
                    mTotalData = new Gson().fromJson(json, noticeListType);

                    // Reapplies the current tab's filter to the new data so the visible list
                    // matches what the user had selected.
                    if (pageIndex == 0) {
                        feedNotice();
                    } else {
                        feedReward();
                    }

                } else {
                    BaseApp.shortToast(result.data);
                }

            }
        });
    }

    public void deleteNotif(int notifId) {
        ApiManager.deleteNotify(notifId, new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);

                if (result.status == 200) {
                    // After a successful delete the whole list is refetched and refiltered rather
                    // than removing the row locally; on failure the list is left as it was.
                    initData();
                } else {
                    BaseApp.shortToast(result.data);
                }

            }
        });
    }

    /**
     * Show common notification
     */
    public void showNotify1(final Notification notif) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme).setView(R.layout.row_notify1);
        // The dialog is shown first because its views are inflated from row_notify1 only then;
        // findViewById before show would find nothing.
        final AlertDialog alertDialog = builder.show();

        View dismissView = alertDialog.findViewById(R.id.dismissButton);
        dismissView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                alertDialog.dismiss();
            }
        });

        TextView nameView = (TextView) alertDialog.findViewById(R.id.nameView);
        TextView messageView = (TextView) alertDialog.findViewById(R.id.messageView);
        ImageView photoView = (ImageView) alertDialog.findViewById(R.id.photoView);
        ImageView nextView = (ImageView) alertDialog.findViewById(R.id.nextView);

        // Title and message are the defaults; the type switch below may replace the name with the
        // sender's user name or extend the message.
        nameView.setText(notif.getTitle());
        messageView.setText(notif.getMessage());

        // Picks the icon by type: friend types load the sender's avatar, other listed types load a
        // fixed drawable, and unknown types fall back to the round launcher icon.
        switch (notif.getType()) {
            case Params.NOTIFY_FRIEND_YOU:
            case Params.NOTIFY_APPROVE_FRIEND:
                nameView.setText(notif.getUserName());
                BaseApp.showAvatar(mContext, notif.getPhotoUrl(), photoView, circleTransform);
                break;

            case Params.NOTIFY_FB_FRIEND_JOIN:
                nameView.setText(notif.getUserName());
                Glide.with(mContext).load(R.drawable.not_fbxhdpi).into(photoView);
                break;

            case Params.NOTIFY_EVENT_TOP:
                Glide.with(mContext).load(R.drawable.not_rewardxhdpi).into(photoView);
                break;

            case Params.NOTIFY_WEEKLY_TOP:
                Glide.with(mContext).load(R.drawable.not_weeklyxhdpi).into(photoView);
                break;

            case Params.NOTIFY_FIRST_PLAY_DAY:
                Glide.with(mContext).load(R.drawable.not_bonusxhdpi).into(photoView);
                break;

            case Params.NOTIFY_CONS_SEVEN_DAY:
                Glide.with(mContext).load(R.drawable.not_bonusxhdpi).into(photoView);
                break;

            case Params.NOTIFY_PUNISH_IDLE:
                Glide.with(mContext).load(R.drawable.not_taxxhdpi).into(photoView);
                break;

            case Params.NOTIFY_REFER_FRIEND:
                // Appends the user name after a space, e.g. message "Bonus for" and user name
                // "user1" give "Bonus for user1".
                messageView.setText(notif.getMessage() + " " + notif.getUserName());
                Glide.with(mContext).load(R.drawable.not_bonusxhdpi).into(photoView);
                break;

            case Params.NOTIFY_SIGNUP_USER_REFER:
                // Joins with " of ", e.g. message "Reward" and user name "user1" give "Reward of
                // user1".
                messageView.setText(notif.getMessage() + " of " + notif.getUserName());
                Glide.with(mContext).load(R.drawable.not_bonusxhdpi).into(photoView);
                break;

            case Params.NOTIFY_SIGNUP_EVENT_REFER:
                Glide.with(mContext).load(R.drawable.not_bonusxhdpi).into(photoView);
                break;

            case Params.NOTIFY_CONTENT_APPROVAL:
                Glide.with(mContext).load(R.drawable.not_editxhdpi).into(photoView);
                break;

            case Params.NOTIFY_SIGNUP_COMPANY_REFER:
                Glide.with(mContext).load(R.drawable.notify_offerxhdpi).into(photoView);
                break;

            default:
                Glide.with(mContext).load(R.mipmap.ic_launcher).transform(circleTransform).into(photoView);
                break;
        }


        // init next button
        switch (notif.getType()) {
            // Only these five types show the next arrow; all other types hide it with GONE so it
            // takes no space.
            case Params.NOTIFY_FRIEND_YOU:
            case Params.NOTIFY_FB_FRIEND_JOIN:
            case Params.NOTIFY_EVENT_TOP:
            case Params.NOTIFY_WEEKLY_TOP:
            case Params.NOTIFY_APPROVE_FRIEND:
                nextView.setVisibility(View.VISIBLE);
                nextView.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Re-dispatches on the same type when tapped: the three friend types open
                        // the sender's profile, event top opens the event, and weekly top
                        // navigates back.
                        switch (notif.getType()) {
                            case Params.NOTIFY_FRIEND_YOU:
                            case Params.NOTIFY_FB_FRIEND_JOIN:
                            case Params.NOTIFY_APPROVE_FRIEND:
                                Intent intent = new Intent(mContext, InfoActivity.class);
                                intent.putExtra("userId", notif.getSenderId());
                                startActivity(intent);
                                break;

                            case Params.NOTIFY_EVENT_TOP:
                                Intent intent2 = new Intent(mContext, EventActivity.class);
                                intent2.putExtra("eventId", notif.getEventId());
                                startActivity(intent2);
                                break;

                            case Params.NOTIFY_WEEKLY_TOP:
                                // Instead of starting a new screen, sets the static pageIndex
                                // fields of MainActivity and LeaderboardFragment to 3 and 2, then
                                // goes back.
                                MainActivity.pageIndex = 3;
                                LeaderboardFragment.pageIndex = 2;
                                onBackPressed();
                                break;
                        }
                    }
                });
                break;

            default:
                nextView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Show notification with image
     */
    public void showNotify2(Notification notif) {
        // Same show-then-find order as showNotify1, using the row_notify2 layout, which has no
        // next arrow.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme).setView(R.layout.row_notify2);
        final AlertDialog alertDialog = builder.show();

        View dismissView = alertDialog.findViewById(R.id.dismissButton);
        dismissView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                alertDialog.dismiss();
            }
        });

        TextView nameView = (TextView) alertDialog.findViewById(R.id.nameView);
        TextView messageView = (TextView) alertDialog.findViewById(R.id.messageView);
        ImageView photoView = (ImageView) alertDialog.findViewById(R.id.photoView);

        nameView.setText(notif.getTitle());
        messageView.setText(notif.getMessage());
        // Only reached when the image URL is non-empty, so Glide always receives a URL here.
        Glide.with(mContext).load(notif.getImageUrl()).into(photoView);
    }

    /**
     * Type 13 redeem notify
     */
    public void showNotify3(Notification notif) {
        // Passes the notification id, company name and consumed value as extras for RedeemActivity
        // to read.
        Intent intent = new Intent(mContext, RedeemActivity.class);
        intent.putExtra("notifId", notif.getNotifId());
        intent.putExtra("companyName", notif.getCompanyName());
        intent.putExtra("consumed", notif.getConsumed());
        startActivity(intent);
    }

    public void feedNotice() {
        // Clearing first means repeated calls never duplicate rows; a type not named in this
        // switch is left out of the notice tab.
        mListData.clear();
        for (Notification notif : mTotalData) {
            switch (notif.getType()) {
                // Friend, idle-penalty, content-approval and NOTIFY_NONE types make up the notice
                // tab.
                case Params.NOTIFY_NONE: case Params.NOTIFY_FRIEND_YOU:
                case Params.NOTIFY_FB_FRIEND_JOIN: case Params.NOTIFY_APPROVE_FRIEND:
                case Params.NOTIFY_PUNISH_IDLE: case Params.NOTIFY_CONTENT_APPROVAL:
                    mListData.add(notif);
                    break;
            }
        }
        // Tells the adapter that mListData changed so the list redraws with the filtered rows.
        mListAdapter.notifyDataSetChanged();
    }

    public void feedReward() {
        // Mirrors feedNotice with the reward types; company-referral entries land here and open
        // the redeem screen when tapped.
        mListData.clear();
        for (Notification notif : mTotalData) {
            switch (notif.getType()) {
                case Params.NOTIFY_EVENT_TOP: case Params.NOTIFY_WEEKLY_TOP:
                case Params.NOTIFY_FIRST_PLAY_DAY: case Params.NOTIFY_CONS_SEVEN_DAY:
                case Params.NOTIFY_REFER_FRIEND: case Params.NOTIFY_SIGNUP_USER_REFER:
                case Params.NOTIFY_SIGNUP_COMPANY_REFER:
                    mListData.add(notif);
                    break;
            }
        }
        mListAdapter.notifyDataSetChanged();
    }
}
