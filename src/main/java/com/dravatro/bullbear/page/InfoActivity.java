/*
 * Loads one user's profile and acts on it. Each resume sends two independent requests:
 * getFriendInfo fills the views and the relation field, and getPrivateUnreadCount toggles the dot.
 * The relation then drives both configFriendButton, which sets the button's label, and goFriend,
 * which picks the action on tap. After a successful accept or unfriend, the profile is loaded
 * again so both follow the server's new state. goChat asks the server for the private chat's group
 * and opens ChatActivity on it.
 */
package com.dravatro.bullbear.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravatro.bullbear.R;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Another user's profile: photo, name, flag and ranks, a friend button that follows the relation
 * the server reports, and a private chat with an unread dot. Extras: "userId" (int) and
 * "friendable" (boolean, default true; false hides the friend button).
 */
public class InfoActivity extends BaseActivity {

    private int userId;
    private boolean friendable;
    /**
     * One of Params.FRIEND_INVITE, FRIEND_FRIEND or FRIEND_NONE, from the last getFriendInfo.
     */
    private int relation;

    ImageView photoView;
    ImageView flagView;
    TextView nameView;
    TextView globalView;
    TextView friendsView;
    TextView weeklyView;
    Button friendButton;
    View dotView;

    View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // getIntExtra gives 0 when the caller passes no userId, and every request here sends that
        // value as it is.
        userId = getIntent().getIntExtra("userId", 0);
        friendable = getIntent().getBooleanExtra("friendable", true);

        progressBar = findViewById(R.id.progressBar);
        photoView = (ImageView) findViewById(R.id.photoView);
        flagView = (ImageView) findViewById(R.id.flagView);
        nameView = (TextView) findViewById(R.id.nameView);
        globalView = (TextView) findViewById(R.id.globalView);
        friendsView = (TextView) findViewById(R.id.friendsView);
        weeklyView = (TextView) findViewById(R.id.weeklyView);
        friendButton = (Button) findViewById(R.id.friendButton);
        dotView = findViewById(R.id.dotView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so the relation and the unread dot are fresh after a chat.
        initData();
        initUnread();
    }

    private void initData() {
        ApiManager.getFriendInfo(userId, new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200:
                        User user = Params.gson.fromJson(result.data, User.class);
                        nameView.setText(user.getUserName());
                        // Each rank is shown as rank/total, so rank 3 of 120 reads 3/120.
                        globalView.setText(user.getGlobalRank() + "/" + user.getGlobalTotal());
                        friendsView.setText(user.getFriendRank() + "/" + user.getFriendTotal());
                        weeklyView.setText(user.getWeeklyRank() + "/" + user.getWeeklyTotal());
                        BaseApp.showPhoto(user.getPhotoUrl(), photoView);
                        BaseApp.showFlag(user.getCountryFlag(), flagView);

                        // The relation sits beside the User fields in the same object.
                        try {
                            // optInt falls back to FRIEND_NONE when the key is missing or not a
                            // number; the catch covers data that is not a JSON object at all, so
                            // the button still gets a relation it can show.
                            relation = new JSONObject(result.data).optInt("relation", Params.FRIEND_NONE);
                        } catch (JSONException e) {
                            relation = Params.FRIEND_NONE;
                        }
                        // Called only after relation is set, because the button's label here and
                        // goFriend's action both read it.
                        configFriendButton();
                        break;
                    default:
                        BaseApp.shortToast(result.data);
                        break;
                }
            }
        });
    }

    private void initUnread() {
        // Given null instead of progressBar, unlike the other requests on this screen.
        ApiManager.getPrivateUnreadCount(userId, new ApiCallback(null) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                // count stays 0 on any non-200 status or non-numeric body, which hides the dot; a
                // body of " 2 " trims to 2 and shows it.
                int count = 0;
                if (result.status == 200) {
                    try {
                        count = Integer.parseInt(result.data.trim());
                    } catch (NumberFormatException e) {
                        count = 0;
                    }
                }
                dotView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Shows the button for the current relation. Any other relation, or friendable false, hides
     * it.
     */
    private void configFriendButton() {
        if (!friendable) {
            friendButton.setVisibility(View.GONE);
            return;
        }
        // Each visible case calls setEnabled(true) to undo the disabled "sent" state that
        // addFriend may have left from an earlier tap.
        switch (relation) {
            case Params.FRIEND_INVITE:
                friendButton.setText(R.string.social_info_accept);
                friendButton.setEnabled(true);
                friendButton.setVisibility(View.VISIBLE);
                break;
            case Params.FRIEND_FRIEND:
                friendButton.setText(R.string.social_info_unfriend);
                friendButton.setEnabled(true);
                friendButton.setVisibility(View.VISIBLE);
                break;
            case Params.FRIEND_NONE:
                friendButton.setText(R.string.social_info_add);
                friendButton.setEnabled(true);
                friendButton.setVisibility(View.VISIBLE);
                break;
            default:
                friendButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Public with a View parameter, the form a layout's onClick attribute needs. A relation
     * outside the three codes does nothing, which matches the hidden button.
     */
    public void goFriend(View v) {
        switch (relation) {
            case Params.FRIEND_INVITE:
                addFriend();
                break;
            case Params.FRIEND_FRIEND:
                // Unfriending waits for the user to confirm; accepting or adding acts at once.
                BaseApp.showConfirm(mContext, R.string.social_info_unfriend_title, R.string.social_info_unfriend_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unFriend();
                    }
                });
                break;
            case Params.FRIEND_NONE:
                addFriend();
                break;
        }
    }

    /**
     * Accepts an invitation (relation FRIEND_INVITE) or sends a request (FRIEND_NONE).
     */
    private void addFriend() {
        ApiManager.addFriend(userId, new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200:
                        // relation is read when the response arrives and still holds the value
                        // from the last load, so it tells an accepted invitation from a newly sent
                        // request.
                        if (relation == Params.FRIEND_INVITE) {
                            BaseApp.shortToast(R.string.social_info_accepted);
                            // Loads the profile again so the relation and the button come from the
                            // server instead of being guessed here.
                            initData();
                        } else {
                            // Stays "sent" and unclickable until the next load.
                            friendButton.setText(R.string.social_info_sent);
                            friendButton.setEnabled(false);
                        }
                        break;
                    default:
                        BaseApp.shortToast(result.data);
                        break;
                }
            }
        });
    }

    private void unFriend() {
        ApiManager.unFriend(userId, new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200:
                        BaseApp.shortToast(R.string.social_info_unfriended);
                        // Reloads for the same reason as after an accept, so the button stops
                        // offering unfriend only if the server agrees.
                        initData();
                        break;
                    default:
                        BaseApp.shortToast(result.data);
                        break;
                }
            }
        });
    }

    /**
     * Opens the chat through the server first, so the screen only opens once a groupId comes back.
     */
    public void goChat(View v) {
        ApiManager.openPrivateChat(userId, new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200:
                        // The server returns groupId as a string inside a map, as openChat does.
                        Map<String, String> map = Params.gson.fromJson(result.data, Params.type);
                        // Parsed to int because ChatActivity's extra is put as an int; for a map
                        // value of "42", groupId is 42.
                        int groupId = Integer.parseInt(map.get("groupId"));
                        Intent intent = new Intent(mContext, ChatActivity.class);
                        intent.putExtra("groupId", groupId);
                        startActivity(intent);
                        break;
                    default:
                        BaseApp.shortToast(result.data);
                        break;
                }
            }
        });
    }
}
