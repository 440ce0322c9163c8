/*
 * Chat screen for one group, taken from the "groupId" intent extra. The list reloads through
 * initData, which replaces it with the server's copy, in three cases: a Handler loop every 10
 * seconds from onResume until onDestroy, pull-to-refresh, and push broadcasts for this group. send
 * shows a message at once and removes it if the server rejects it. Images go through GraphUtil's
 * picker, compression and upload, and the returned URL is sent as an image message. The overflow
 * menu toggles the group's push setting, which getPushInfo loads on resume.
 */
package com.dravatro.bullbear.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.adapter.ChatAdapter;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.OnSingleClickListener;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Chat;
import com.dravatro.bullbear.utils.GraphUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity {

    ListView mListView;
    ChatAdapter mListAdapter;
    SwipeRefreshLayout mSwipeLayout;
    EditText msgView;
    ImageView addButton, sendButton;
    View progressBar;

    /**
     * Shared by reference with ChatAdapter, so it is changed in place and every change must be
     * followed by notifyDataSetChanged.
     */
    List<Chat> mListData = new ArrayList<>();
    /** This screen's group, from the intent, and its push setting. */
    private int groupId, gameNotifyOn;
    // Polls the chat every 10 seconds
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == CHAT_INT)
                initData();
            // Every handled message schedules another, so the loop never stops on its own.
            // onResume clears pending messages before posting to leave a single chain, and
            // onDestroy ends it.
            mHandler.sendEmptyMessageDelayed(CHAT_INT, 10000);
        }
    };

    private static final int CHAT_INT = 10086;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setTitle(R.string.chat_room);

        // A missing extra gives 0. initData, send, setPushInfo and getPushInfo treat 0 and -1 as
        // no group and make no request.
        groupId = getIntent().getIntExtra("groupId", 0);

        initView();

        // Paired with unregisterReceiver in onDestroy, so the receiver stays active while the
        // screen is in the background too.
        registerReceiver(receiver, new IntentFilter(Params.ACTION_PUSH_CHAT));
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", 0);
            int group = intent.getIntExtra("groupId", 0);
            BaseApp.LogE(TAG, "receive: " + type + ", group: " + group);
            // Other push types and other groups are ignored; a match reloads at once instead of
            // waiting for the next poll.
            if (type == Params.PUSH_CHAT && group == groupId) {
                initData();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        mHandler.removeMessages(CHAT_INT);
        // Removing pending messages first stops a second polling chain from starting on each
        // resume. The immediate message reloads now and schedules the next reload 10 seconds
        // later.
        mHandler.sendEmptyMessage(CHAT_INT);

        // Refreshes gameNotifyOn, which decides which menu goMore shows.
        getPushInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops polling; without this the handler would keep reloading after the screen is gone.
        mHandler.removeMessages(CHAT_INT);
        unregisterReceiver(receiver);
    }

    private void initView() {
        RelativeLayout background = (RelativeLayout) findViewById(R.id.background);
        if (BaseApp.isFootball) background.setBackgroundResource(R.drawable.bg_game_football);

        progressBar = findViewById(R.id.progressBar);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        mSwipeLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.MAGENTA, Color.GREEN);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });

        mListView = (ListView) findViewById(R.id.listView);
        mListAdapter = new ChatAdapter(mContext, mListData);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter's view type separates sent from received and text from image
                // messages; only the two image types respond to a tap.
                int type = adapterView.getAdapter().getItemViewType(i);
                Chat chat = (Chat) adapterView.getAdapter().getItem(i);
                switch (type) {

                    // image messages open full screen
                    case Params.CHAT_IMG_SENT:
                    case Params.CHAT_IMG_RECV:
                        Intent intent = new Intent(mContext, ImageActivity.class);
                        intent.putExtra("imageUrl", chat.imageUrl);
                        startActivity(intent);
                        break;

                }
            }
        });

        addButton = (ImageView) findViewById(R.id.addButton);
        sendButton = (ImageView) findViewById(R.id.sendButton);
        msgView = (EditText) findViewById(R.id.msgView);
        msgView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Keeps the send button disabled while the box is empty; the click handler checks
                // for empty text again.
                if (charSequence.length() == 0) {
                    sendButton.setImageResource(R.drawable.icon_send_grey);
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setImageResource(R.drawable.icon_send);
                    sendButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        addButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // GraphUtil is one for the whole app, so the listener is set by the screen that
                // starts the pick: the image goes to this group even if another chat opened later.
                GraphUtil.getInstance(false, 1)
                        .setOnGraphOKListener(new GraphUtil.OnGraphOKListener() {
                            @Override
                            public void onGraphOK(Uri uri) {
                                try {
                                    // The picked image is compressed by GraphUtil.compress and then
                                    // uploaded; on an IOException nothing is sent and the user is
                                    // asked to retry.
                                    File file = GraphUtil.compress(mContext, uri);
                                    upload(file);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    BaseApp.shortToast(R.string.upload_601);
                                }
                            }
                        });
                // Shows the picker. The result returns through onActivityResult, which forwards it
                // to the same GraphUtil instance configured above.
                GraphUtil.popUp(ChatActivity.this);
            }
        });
        sendButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                String message = msgView.getText().toString();
                if (!TextUtils.isEmpty(message)) {
                    send(message, "");
                    // Clearing the box also disables the send button through the text watcher.
                    msgView.setText("");
                }
            }
        });
    }

    private void initData() {
        if (groupId == 0 || groupId == -1) return;
        ApiManager.readMessage(groupId, new ApiCallback(null) {
            @Override
            public void onResponse(ApiResult apiResult, int i) {
                super.onResponse(apiResult, i);
                // The spinner stops whether the request succeeded or failed.
                mSwipeLayout.setRefreshing(false);
                String json = apiResult.data;
                if (apiResult.status == 200) {
                    Type type = new TypeToken<List<Chat>>() {
                    }.getType();
                    List<Chat> chats = new Gson().fromJson(json, type);
                    // The list size before the reload decides scrolling. Only a load into an empty
                    // list jumps to the newest message, so going from 0 to 15 messages selects
                    // index 14; later reloads do not call setSelection.
                    int firstCount = mListData.size();
                    // The server's list replaces the local one, including messages added by send
                    // that the server has not yet returned.
                    mListData.clear();
                    mListData.addAll(chats);
                    mListAdapter.notifyDataSetChanged();

                    if (firstCount == 0 && chats.size() > 0) {
                        mListView.setSelection(chats.size() - 1);
                    }
                } else
                    switch (apiResult.status) {
                        // Status 601 has its own message; any other status shows the server's text
                        // from data.
                        case 601:
                            BaseApp.shortToast(R.string.readMessage_601);
                            break;
                        default:
                            BaseApp.shortToast(apiResult.data);
                    }
            }
        });
    }

    private void send(String message, final String imageUrl) {
        // The message is added before the request so it appears at once; on a non-200 reply the
        // same object is removed again.
        final Chat chat = new Chat(message, imageUrl);
        mListData.add(chat);
        mListAdapter.notifyDataSetChanged();

        // The local add happens before this check, so with group 0 or -1 the message stays in the
        // list but no request is made.
        if (groupId == 0 || groupId == -1) return;
        ApiManager.sendMessage(groupId, message, imageUrl, new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult apiResult, int i) {
                super.onResponse(apiResult, i);
                if (apiResult.status != 200) {
                    mListData.remove(chat);
                    mListAdapter.notifyDataSetChanged();
                    switch (apiResult.status) {
                        case 601:
                            BaseApp.shortToast(R.string.sendMessage_601);
                            break;
                        default:
                            BaseApp.shortToast(apiResult.data);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the picker result to the GraphUtil instance before calling the superclass, using
        // getInstance(false, 1) as the add button does.
        GraphUtil.getInstance(false, 1).onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void upload(File file) {
        ApiManager.upload(file, new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult apiResult, int i) {
                super.onResponse(apiResult, i);
                switch (apiResult.status) {
                    case 200:
                        BaseApp.longToast(R.string.image_uploaded);
                        // On status 200, data is passed as the image URL of a message with empty
                        // text.
                        send("", apiResult.data);
                        break;
                    case 601:
                        BaseApp.shortToast(R.string.upload_601);
                        break;
                    default:
                        BaseApp.shortToast(apiResult.data);
                }
            }
        });
    }

    public void goMore(View view) {
        // Avoids showing a popup on a screen that is closing or already destroyed.
        if (isFinishing() || isDestroyed()) return;

        PopupMenu popup = new PopupMenu(mContext, view);
        // A value of 1 means push is on, so the menu offers mute; any other value offers push.
        if (gameNotifyOn == 1)
            popup.getMenuInflater().inflate(R.menu.menu_chat_mute, popup.getMenu());
        else
            popup.getMenuInflater().inflate(R.menu.menu_chat_push, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {

                    case R.id.itemMute:
                        // The local flag changes before the request and is not restored if
                        // setPushInfo fails, so the next menu reflects the user's choice in either
                        // case.
                        gameNotifyOn = 0;
                        setPushInfo(0);
                        break;

                    case R.id.itemPush:
                        gameNotifyOn = 1;
                        setPushInfo(1);
                        break;
                }
                return true;
            }
        });

    }

    private void setPushInfo(int notifyOn) {
        // 0 turns push off and 1 turns it on; only failures give feedback.
        if (groupId == 0 || groupId == -1) return;
        ApiManager.setPushNotif(groupId, notifyOn, new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult apiResult, int i) {
                super.onResponse(apiResult, i);
                if (apiResult.status != 200)
                    BaseApp.shortToast(apiResult.data);
            }
        });
    }

    private void getPushInfo() {
        if (groupId == 0 || groupId == -1) return;
        ApiManager.getPushNotif(groupId, new ApiCallback(null) {
            @Override
            public void onResponse(ApiResult apiResult, int i) {
                super.onResponse(apiResult, i);
                if (apiResult.status == 200) {
                    try {
                        // memPush defaults to 0 when absent; on a JSON error gameNotifyOn keeps
                        // its previous value.
                        gameNotifyOn = new JSONObject(apiResult.data).optInt("memPush", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    BaseApp.shortToast(apiResult.data);
                }
            }
        });
    }
}
