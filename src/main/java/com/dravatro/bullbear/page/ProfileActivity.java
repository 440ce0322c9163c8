/*
 * Shows and edits the signed-in user's profile: name, photo, country flag, leaderboard ranks and
 * weekly gain/loss, with entry points to link Facebook or Twitter, change the password, refer
 * friends and log out. initData loads the user from the server into the shared BaseApp.mUser, and
 * the link and save handlers read and update that same object. Photo picking, Facebook login,
 * Twitter authorization and country selection all return through onActivityResult, which passes
 * each result to its handler. Photo and country changes are kept in profileImageUrl and countryId
 * until goSave sends them.
 */
package com.dravatro.bullbear.page;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.AppManager;
import com.dravatro.bullbear.core.CircleTransform;
import com.dravatro.bullbear.core.OnSingleClickListener;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.User;
import com.dravatro.bullbear.utils.GraphUtil;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

public class ProfileActivity extends BaseActivity {

    TextView nameView;
    EditText usernameEdit;
    TextView emailView;

    public ImageView photoView;
    public ImageView flagView;
    ImageView usernamePencil;
    TextView linkFbView;
    TextView linkTwView;
    TextView referView;

    TextView globalView;
    TextView friendsView;
    TextView weeklyView;
    CircleProgressBar circleProgressBar;
    TextView netWorthView;
    TextView gainView;
    TextView lossView;

    /**
     * Photo URL sent by goSave; set from the loaded user in initData and replaced by the server's
     * answer after a successful upload.
     */
    public String profileImageUrl = "";
    /**
     * Country sent by goSave; set from the loaded user, then from the country picker's result.
     */
    public int countryId;
    public TwitterAuthClient twitterClient;
    public CallbackManager callbackManager;

    View progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws 0 to 4 into the static field read by initData, so the refer page has about a
        // one-in-five chance on each screen creation.
        random = new Random().nextInt(5);
        setContentView(R.layout.activity_profile);

        setTitle(R.string.my_profile);
        showSave();

        // Views must be bound before initData's callback writes into them and before the photo
        // listener below uses photoView.
        initView();

        twitterClient = new TwitterAuthClient();
        callbackManager = CallbackManager.Factory.create();
        // Facebook login started from linkFbView reports here once callbackManager is fed in
        // onActivityResult; a successful login passes the user id and token on to the server link
        // call.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken accessToken = loginResult.getAccessToken();
                        BaseApp.LogE(TAG, accessToken.getToken());
                        BaseApp.LogE(TAG, accessToken.getUserId());

                        linkFacebook(accessToken.getUserId(), accessToken.getToken());
                    }

                    @Override
                    public void onCancel() {
                        BaseApp.longToast(R.string.user_cancelled);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        BaseApp.longToast("Error:" + error);
                    }
                });

        // When a picked image is ready, the file is uploaded and the local image is shown at once
        // in a circle; the server URL only replaces profileImageUrl when the upload answers 200.
        GraphUtil.getInstance(true, 1).setOnGraphOKListener(new GraphUtil.OnGraphOKListener() {
            @Override
            public void onGraphOK(Uri uri) {
                upload(new File(uri.getPath()));
                Glide.with(mContext).load(uri).transform(new CircleTransform(mContext)).into(photoView);
            }
        });

        // Runs last so the views and callbacks above exist before the server reply arrives.
        initData();

    }

    public void initView() {

        RelativeLayout background = (RelativeLayout) findViewById(R.id.background);
        // The football variant swaps the screen background; otherwise the layout's own background
        // stays.
        if (BaseApp.isFootball) background.setBackgroundResource(R.drawable.bg_game_football);

        progressBar = findViewById(R.id.progressBar);
        nameView = (TextView) findViewById(R.id.nameView);
        usernameEdit = (EditText) findViewById(R.id.usernameEdit);
        emailView = (TextView) findViewById(R.id.emailView);

        photoView = (ImageView) findViewById(R.id.photoView);
        flagView = (ImageView) findViewById(R.id.flagView);
        usernamePencil = (ImageView) findViewById(R.id.namePencilView);
        linkFbView = (TextView) findViewById(R.id.linkFbView);
        linkTwView = (TextView) findViewById(R.id.linkTwView);

        referView = (TextView) findViewById(R.id.referView);

        globalView = (TextView) findViewById(R.id.globalView);
        friendsView = (TextView) findViewById(R.id.friendsView);
        weeklyView = (TextView) findViewById(R.id.weeklyView);
        circleProgressBar = (CircleProgressBar) findViewById(R.id.circleProgressBar);

        netWorthView = (TextView) findViewById(R.id.netWorthView);
        gainView = (TextView) findViewById(R.id.gainView);
        lossView = (TextView) findViewById(R.id.lossView);


        photoView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                GraphUtil.popUp(ProfileActivity.this);
            }
        });

        usernamePencil.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Unlocks the name field and puts the cursor at the end of the current text;
                // goSave locks it again after a successful save.
                usernameEdit.setEnabled(true);
                usernameEdit.requestFocus();
                usernameEdit.setSelection(usernameEdit.getText().length());
                BaseApp.showSoftInput(mContext, usernameEdit);
            }
        });

        linkFbView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // An empty Facebook id on the shared user means no account is linked yet, so the
                // login flow starts; linkFacebook fills the id on success, so later taps only show
                // the "already linked" message.
                if (TextUtils.isEmpty(BaseApp.mUser.getFbId())) {
                    LoginManager.getInstance().logInWithReadPermissions(ProfileActivity.this, Arrays.asList("public_profile", "email"));
                } else {
                    BaseApp.longToast(R.string.error_facebook_linked);
                }
            }
        });

        linkTwView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Same check as for Facebook, using the Twitter id; the authorization result
                // reaches this callback only because onActivityResult forwards it to
                // twitterClient.
                if (TextUtils.isEmpty(BaseApp.mUser.getTwId())) {
                    twitterClient.authorize(ProfileActivity.this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
                        @Override
                        public void success(Result<TwitterSession> result) {
                            TwitterSession session = result.data;
                            long twitterId = session.getUserId();
                            TwitterAuthToken authToken = session.getAuthToken();
                            String accessToken = authToken.token;
                            String secretToken = authToken.secret;
                            // The numeric Twitter user id is sent as text, together with the token
                            // and its secret.
                            linkTwitter(String.valueOf(twitterId), accessToken, secretToken);
                        }

                        @Override
                        public void failure(TwitterException e) {
                            // A failed or cancelled authorization is only printed; nothing is
                            // shown to the user.
                            e.printStackTrace();
                        }
                    });
                } else {
                    BaseApp.longToast(R.string.error_twitter_linked);
                }
            }
        });

        referView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(mContext, ReferActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Opens a non-cancelable dialog with old, new and confirm fields; it closes only through its
     * close button or after the server accepts the change.
     */
    public void goChangePassword(View v) {
        View mView = getLayoutInflater().inflate(R.layout.layout_change_passwd, null);
        final EditText password0View = (EditText) mView.findViewById(R.id.password0);
        final EditText password1View = (EditText) mView.findViewById(R.id.password1);
        final EditText password2View = (EditText) mView.findViewById(R.id.password2);

        final AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.DialogTheme).setView(mView).setCancelable(false).show();

        mView.findViewById(R.id.closeButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dialog.dismiss();
            }
        });

        mView.findViewById(R.id.confirmButton).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Errors from an earlier attempt are cleared first, so only the check that fails
                // now is marked.
                password0View.setError(null);
                password1View.setError(null);
                password2View.setError(null);

                String password0 = password0View.getText().toString().trim();
                String password1 = password1View.getText().toString().trim();
                String password2 = password2View.getText().toString().trim();
                // Checks run in order and stop at the first failure: old at least 6 characters,
                // new 6 to 10, confirm equal to new. For example, a new password "abc12" (5
                // characters) marks the new field and nothing is sent.
                if (password0.length() < 6) {
                    password0View.setError(getString(R.string.error_short_password));
                } else if (password1.length() < 6 || password1.length() > 10) {
                    password1View.setError(getString(R.string.error_password_length));
                } else if (!password2.equals(password1)) {
                    password2View.setError(getString(R.string.error_confirm_password));
                } else {
                    // The dialog is passed along so the server callback can dismiss it only on
                    // success.
                    changePassword(password0, password1, dialog);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "ProfilePage", null);
        mFirebaseAnalytics.logEvent("ProfilePage", null);
    }

    /**
     * Fetches the user's details, replaces the shared BaseApp.mUser with the parsed result and
     * fills every profile view from it; any non-200 status shows the server's text as a toast.
     */
    public void initData() {

        ApiManager.getUserDetail(BaseApp.mUserId, new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200:
                        String json = result.data;
                        BaseApp.mUser = new Gson().fromJson(json, User.class);
                        nameView.setText(BaseApp.mUser.getUserName());
                        usernameEdit.setText(BaseApp.mUser.getUserName());
                        emailView.setText(BaseApp.mUser.getEmail());

                        // Each rank is shown as "rank/total".
                        globalView.setText(BaseApp.mUser.getGlobalRank() + "/" + BaseApp.mUser.getGlobalTotal());
                        friendsView.setText(BaseApp.mUser.getFriendRank() + "/" + BaseApp.mUser.getFriendTotal());
                        weeklyView.setText(BaseApp.mUser.getWeeklyRank() + "/" + BaseApp.mUser.getWeeklyTotal());
                        gainView.setText(getString(R.string.gain) + "\n" + BaseApp.cashFormat(BaseApp.mUser.getWeeklyGain()));
                        lossView.setText(getString(R.string.loss) + "\n" + BaseApp.cashFormat(BaseApp.mUser.getWeeklyLoss()));
                        netWorthView.setText(BaseApp.cashFormat(BaseApp.mUser.getNetWorth()));

                        // The dial starts at the midpoint, 50, and stays there when gain minus
                        // loss is zero, which also skips the division by zero.
                        double progress = 0.5;
                        if ((BaseApp.mUser.getWeeklyGain() - BaseApp.mUser.getWeeklyLoss()) != 0) {
                            // Otherwise the value is the negated loss divided by gain minus loss;
                            // it is scaled by 100 and truncated to an int for the dial.
                            progress = -BaseApp.mUser.getWeeklyLoss() / (BaseApp.mUser.getWeeklyGain() - BaseApp.mUser.getWeeklyLoss());
                        }
                        circleProgressBar.setProgress((int) (100 * progress));
                        // Kept so that a save without a new photo sends back the current URL.
                        profileImageUrl = BaseApp.mUser.getPhotoUrl();
                        BaseApp.showPhoto(profileImageUrl, photoView);

                        countryId = BaseApp.mUser.getCountryId();
                        BaseApp.showFlag(BaseApp.mUser.getCountryFlag(), flagView);

                        // Show Refer Page Randomly
                        if (BaseApp.mUser.getNetWorth() < 30000 && random == 3) {
                            BaseApp.showReferPage(mContext);
                        }
                        break;
                    default:
                        BaseApp.longToast(result.data);
                        break;
                }
            }
        });

    }

    /**
     * Sends the old and new passwords; 200 closes the dialog, 601 has its own message, and any
     * other status shows the server's text while the dialog stays open.
     */
    public void changePassword(String pwdOld, String pwdNew, final AlertDialog dialog) {
        ApiManager.changePassword(pwdOld, pwdNew, new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200:
                        dialog.dismiss();
                        BaseApp.shortToast(R.string.password_changed);
                        break;
                    case 601:
                        BaseApp.shortToast(R.string.changePassword_601);
                        break;
                    default:
                        BaseApp.shortToast(result.data);
                        break;
                }
            }
        });
    }

    /**
     * Links the Facebook account on the server; on 200 the id is stored on the shared user, so the
     * link button then reports the account as already linked. 601 and 602 have their own messages.
     */
    public void linkFacebook(final String fbId, String token) {
        ApiManager.linkFacebook(fbId, token, new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200:
                        BaseApp.shortToast(R.string.facebook_linked);
                        BaseApp.mUser.setFbId(fbId);
                        break;
                    case 601:
                        BaseApp.shortToast(R.string.linkFacebook_601);
                        break;
                    case 602:
                        BaseApp.shortToast(R.string.linkFacebook_602);
                        break;
                    default:
                        BaseApp.shortToast(result.data);
                        break;
                }
            }
        });
    }

    /**
     * Twitter counterpart of linkFacebook, also sending the token secret; on 200 the id is stored
     * on the shared user.
     */
    public void linkTwitter(final String twId, String token, String tokenSecret) {
        ApiManager.linkTwitter(twId, token, tokenSecret, new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200:
                        BaseApp.shortToast(R.string.twitter_linked);
                        BaseApp.mUser.setTwId(twId);
                        break;
                    case 601:
                        BaseApp.shortToast(R.string.linkTwitter_601);
                        break;
                    case 602:
                        BaseApp.shortToast(R.string.linkTwitter_602);
                        break;
                    default:
                        BaseApp.shortToast(result.data);
                        break;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result is forwarded to the image picker helper, the Twitter client and the Facebook
        // callback manager, so whichever flow started the activity gets its answer; without these
        // calls the link and photo callbacks never fire.
        GraphUtil.getInstance(true, 1).onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        twitterClient.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Only a successful country pick is handled here; it changes the local id and flag, and
        // the server sees it only after goSave.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Params.COUNTRY_REQUEST:
                    // Falls back to 0 when the picker returns no id.
                    countryId = data.getIntExtra("countryId", 0);
                    String flag = data.getStringExtra("countryFlag");
                    BaseApp.showFlag(flag, flagView);
                    break;
            }
        }
    }

    @Override
    public void goBack(View v) {
        onBackPressed();
    }

    /**
     * Saves the edited name with the current photo URL and country id. An empty name is rejected
     * locally with a field error and nothing is sent.
     */
    public void goSave(View v) {
        usernameEdit.setError(null);
        String name = usernameEdit.getText().toString();
        if (name.isEmpty()) {
            usernameEdit.setError(getString(R.string.error_field_required));
        } else {
            ApiManager.updateApprovingUser(name, profileImageUrl, countryId, new ApiCallback(progressBar) {
                @Override
                public void onResponse(ApiResult result, int id) {
                    super.onResponse(result, id);
                    switch (result.status) {
                        // 200 means the update was applied: the photo URL is stored on the shared
                        // user and the name field is locked.
                        case 200:
                            BaseApp.mUser.setPhotoUrl(profileImageUrl);
                            usernameEdit.setEnabled(false);
                            BaseApp.shortToast(R.string.profile_info_updated);
                            break;
                        // 201 means the change was submitted rather than applied, so the field
                        // goes back to the stored user name while the photo URL is still stored.
                        case 201:
                            BaseApp.mUser.setPhotoUrl(profileImageUrl);
                            usernameEdit.setText(BaseApp.mUser.getUserName());
                            usernameEdit.setEnabled(false);
                            BaseApp.shortToast(R.string.info_submitted);
                            break;
                        case 601:
                            BaseApp.shortToast(R.string.updateUser_601);
                            break;
                        case 602:
                            BaseApp.shortToast(R.string.updateUser_602);
                            break;
                        default:
                            BaseApp.shortToast(result.data);
                            break;
                    }
                }
            });
        }
    }

    public void goTradeHistory(View view) {
        Intent intent = new Intent(mContext, TradeHistoryActivity.class);
        startActivity(intent);
    }

    /**
     * Uploads the picked image; only a 200 reply changes profileImageUrl, to the returned URL, and
     * goSave must still run to store it on the profile.
     */
    public void upload(File file) {
        ApiManager.upload(file, new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200:
                        profileImageUrl = result.data;
                        BaseApp.longToast(R.string.image_uploaded);
                        break;
                    case 601:
                        BaseApp.shortToast(R.string.upload_601);
                        break;
                    default:
                        BaseApp.shortToast(result.data);
                        break;
                }
            }
        });
    }

    /**
     * The static page indices are set before MainActivity starts, so it opens on page 3 with
     * leaderboard tab 0, global; the two methods below use tabs 1, friends, and 2, weekly.
     */
    public void goGlobalRank(View v) {
        MainActivity.pageIndex = 3;
        LeaderboardFragment.pageIndex = 0;
        Intent intent = new Intent(mContext, MainActivity.class);
        startActivity(intent);
    }

    public void goFriendRank(View v) {
        MainActivity.pageIndex = 3;
        LeaderboardFragment.pageIndex = 1;
        Intent intent = new Intent(mContext, MainActivity.class);
        startActivity(intent);
    }

    public void goWeeklyRank(View v) {
        MainActivity.pageIndex = 3;
        LeaderboardFragment.pageIndex = 2;
        Intent intent = new Intent(mContext, MainActivity.class);
        startActivity(intent);
    }

    public void goSelectFlag(View v) {
        Intent intent = new Intent(mContext, CountryActivity.class);
        startActivityForResult(intent, Params.COUNTRY_REQUEST);
    }

    /**
     * After the user confirms, the server logout runs with no callback and the main page index is
     * reset to 0. The Facebook session is then ended before all screens are finished and the
     * forced logout runs.
     */
    public void logOut(View v) {
        BaseApp.showAlert(mContext, R.string.logout, R.string.logout_hint, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApiManager.logout(null);
                MainActivity.pageIndex = 0;
                LoginManager.getInstance().logOut();
                AppManager.finishAllAndExit();
                AppManager.forceLogout();
            }
        });
    }

    /**
     * Static, so a draw is shared by all instances and each new onCreate replaces it.
     */
    private static int random;

}
