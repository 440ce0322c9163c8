/*
 * Signs a user in by email and password, by Facebook or by Twitter, and also offers password reset
 * and signup. Each sign-in path ends in an ApiManager call whose callback switches on
 * result.status. On 200 it parses the returned JSON into a User, stores it through BaseApp and
 * opens MainActivity. On 602 the social paths open SignupActivity tagged with the provider, and
 * other statuses show a toast. The Facebook and Twitter SDK objects are created in onCreate and
 * depend on onActivityResult forwarding results to them, and a second back press within two
 * seconds exits the app.
 */
package com.dravatro.bullbear.page;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
import com.dravatro.bullbear.core.OnSingleClickListener;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.User;
import com.dravatro.bullbear.view.PressButton;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Arrays;

public class LoginActivity extends BaseActivity {

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    /**
     * Handed to every ApiCallback built in this class, so all four server calls share the same
     * progress view.
     */
    private View progressBar;
    public View logo;
    public View copyright;
    private Button loginButton;

    /**
     * Both are created in onCreate before any sign-in can start; goTwitter, goFacebook and
     * onActivityResult assume they are non-null.
     */
    public TwitterAuthClient twitterClient;
    public CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        twitterClient = new TwitterAuthClient();
        callbackManager = CallbackManager.Factory.create();
        // The Facebook callback is registered against callbackManager, so it only fires once
        // onActivityResult passes the sign-in result to that manager. On success the Facebook user
        // id and token go to loginWithFacebook for the server exchange.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        final AccessToken accessToken = loginResult.getAccessToken();
                        BaseApp.LogE(TAG, accessToken.getUserId());
                        loginWithFacebook(accessToken.getUserId(), accessToken.getToken());

                    }

                    @Override
                    public void onCancel() {
                        BaseApp.longToast(R.string.user_cancelled);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        BaseApp.longToast("Error:" + exception);
                        BaseApp.LogE(TAG, exception);
                    }
                });
        // Set up the login form.
        setContentView(R.layout.activity_login);
        // Setting the enter transition to null on Lollipop and later stops this screen from
        // playing a window enter animation; the guard keeps the call off older API levels where it
        // does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setEnterTransition(null);
        }
        logo = findViewById(R.id.logo);
        copyright = findViewById(R.id.copyright);
        mEmailView = (EditText) findViewById(R.id.email);

        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // R.id.login matches a custom IME action id, and IME_NULL is what a hardware enter
                // key reports, so both submit the form. Returning true consumes the event; any
                // other action falls through to the default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    login();
                    return true;
                }
                return false;
            }
        });

        // The view is cast to PressButton but stored as a Button, so only Button methods are used
        // on it here.
        loginButton = (PressButton) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        progressBar = findViewById(R.id.progressBar);

    }

    /**
     * The dialog is built with setCancelable(false), so back presses and outside taps do not close
     * it; only the close button, or a successful reset in forgetPassword, dismisses it.
     */
    public void goForgetPassword(View v) {
        View view = getLayoutInflater().inflate(R.layout.layout_forget_passwd, null);
        final EditText pwdEmailEdit = (EditText) view.findViewById(R.id.pwdEmailEdit);
        final AlertDialog dialog = new AlertDialog.Builder(mContext, R.style.DialogTheme)
                .setView(view)
                .setCancelable(false)
                .show();
        View closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.confirmButton).setOnClickListener(new OnSingleClickListener() {
                                                                     @Override
                                                                     public void onSingleClick(View v) {
                                                                         // Only an empty entry is rejected here; any
                                                                         // non-empty trimmed text is sent to the server as
                                                                         // the address.
                                                                         String mEmail = pwdEmailEdit.getText().toString().trim();
                                                                         if (mEmail.isEmpty()) {
                                                                             BaseApp.shortToast(R.string.error_invalid_email);
                                                                         } else {
                                                                             forgetPassword(mEmail, dialog);
                                                                         }
                                                                     }
                                                                 }
        );
    }

    public void goSignup(View v) {
        Intent intent = new Intent(mContext, SignupActivity.class);
        intent.putExtra(Params.KEY_LOGIN_TYPE, Params.LOGIN_EMAIL);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(LoginActivity.this, Pair.create(copyright, getString(R.string.shared_copyright)));
        startActivity(intent, options.toBundle());
    }

    /**
     * The dialog is passed in so it is dismissed only on status 200; on 601 or any other status it
     * stays open and the user can correct the address and retry.
     */
    public void forgetPassword(String email, final AlertDialog dialog) {
        ApiManager.forgetPassword(email, new ApiCallback(progressBar) {

            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                switch (result.status) {
                    case 200:
                        dialog.dismiss();
                        BaseApp.showAlert(mContext, R.string.email_sent, R.string.email_sent_pls_login, null);
                        break;
                    case 601:
                        BaseApp.shortToast(R.string.forgetPassword_601);
                        break;
                    default:
                        // Statuses without their own case show result.data as the toast text.
                        BaseApp.shortToast(result.data);
                }
            }
        });
    }

    /**
     * Only one field error is shown at a time: email is checked first, and the password is checked
     * only when the email passes.
     */
    private void login() {

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String mEmail = mEmailView.getText().toString().trim();
        // The password is trimmed before the length check, so "  abcdef  " counts as 6 characters
        // and passes, while "abc" (3) triggers the short-password error.
        String mPassword = mPasswordView.getText().toString().trim();

        if (!BaseApp.isValidEmail(mEmail)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
        } else if (mPassword.length() < 6) {
            mPasswordView.setError(getString(R.string.error_short_password));
        } else {
            ApiManager.login(mEmail, mPassword, new ApiCallback(progressBar) {
                @Override
                public void onResponse(ApiResult result, int id) {
                    super.onResponse(result, id);
                    switch (result.status) {
                        case 200:
                            String json = result.data;
                            // The parsed user is kept in BaseApp.mUser and also handed to setUser,
                            // so later screens can read it from BaseApp.
                            BaseApp.mUser = new Gson().fromJson(json, User.class);
                            BaseApp.setUser(BaseApp.mUser);
                            Intent intent = new Intent(mContext, MainActivity.class);
                            startActivity(intent);
                            // finish() removes the login screen from the back stack, so back from
                            // MainActivity does not return here.
                            finish();
                            break;
                        case 601:
                            BaseApp.shortToast(R.string.login_601);
                            break;
                        default:
                            BaseApp.shortToast(result.data);
                            break;
                    }
                }

            });
        }
    }

    /**
     * Both SDKs return their sign-in results through this callback; without these forwards the
     * Facebook callback registered in onCreate and the Twitter callback in goTwitter would never
     * run.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        twitterClient.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "LoginPage", null);
        mFirebaseAnalytics.logEvent("LoginPage", null);
    }

    public void goFacebook(View v) {
        // Requests the public profile and email read permissions; the outcome arrives through the
        // callback registered in onCreate.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    public void goTwitter(View v) {
        // On success the numeric Twitter user id is turned into a string and sent with the token
        // and secret to loginWithTwitter. On failure only a stack trace is printed, so the user
        // sees no message.
        twitterClient.authorize(this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                TwitterSession twitterSession = result.data;
                long uid = twitterSession.getUserId();
                TwitterAuthToken twAuthToken = twitterSession.getAuthToken();
                String twToken = twAuthToken.token;
                String twSecret = twAuthToken.secret;

                BaseApp.LogE(TAG, String.valueOf(uid));

                loginWithTwitter(String.valueOf(uid), twToken, twSecret);
            }

            @Override
            public void failure(TwitterException e) {
                e.printStackTrace();
            }
        });
    }

    public void loginWithFacebook(String fbId, String token) {

        ApiManager.loginWithFacebook(fbId, token, new ApiCallback(progressBar){

            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                // Status 200 follows the same user-parsing steps as the email login, and 602 opens
                // SignupActivity with LOGIN_FB as the login type.
                switch (result.status) {
                    case 200:
                        String json = result.data;
                        BaseApp.mUser = new Gson().fromJson(json, User.class);
                        BaseApp.setUser(BaseApp.mUser);
                        Intent intent = new Intent(mContext, MainActivity.class);
                        startActivity(intent);
                        break;
                    case 601:
                        BaseApp.shortToast(R.string.loginFacebook_601);
                        break;
                    case 602:
                        Intent signupIntent = new Intent( mContext, SignupActivity.class );
                        signupIntent.putExtra(Params.KEY_LOGIN_TYPE, Params.LOGIN_FB);
                        startActivity(signupIntent);
                        break;
                    default:
                        BaseApp.shortToast(result.data);
                        break;
                }
            }
        });
    }

    public void loginWithTwitter(String twId, String twToken, String twTokenSecret) {
        ApiManager.loginWithTwitter(twId, twToken, twTokenSecret, new ApiCallback(progressBar){

            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                // Mirrors loginWithFacebook, except that it shows the Twitter-specific 601 message
                // and passes LOGIN_TW when status 602 sends the user to SignupActivity.
                switch (result.status) {
                    case 200:
                        String json = result.data;
                        BaseApp.mUser = new Gson().fromJson(json, User.class);
                        BaseApp.setUser(BaseApp.mUser);
                        Intent intent = new Intent(mContext, MainActivity.class);
                        startActivity(intent);
                        break;
                    case 601:
                        BaseApp.shortToast(R.string.loginTwitter_601);
                        break;
                    case 602:
                        Intent signupIntent = new Intent( mContext, SignupActivity.class );
                        signupIntent.putExtra(Params.KEY_LOGIN_TYPE, Params.LOGIN_TW);
                        startActivity(signupIntent);
                        break;
                    default:
                        BaseApp.shortToast(result.data);
                        break;
                }
            }
        });
    }

    // Time of the last back press, for press-twice-to-exit.
    private long exitTime = 0;
    /**
     * exitTime starts at 0, so the first press always shows the toast. For example, a press at
     * t=10000 ms records exitTime=10000, and a second press at 11500 is 1500 ms later, within
     * 2000, so the app exits. A press at 12500 instead is 2500 ms later, so it shows the toast
     * again and restarts the window from 12500.
     */
    @Override
    public void onBackPressed() {
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            BaseApp.shortToast(R.string.press_again_exit);
            exitTime = System.currentTimeMillis();
        } else {
            //结束Activity&从堆栈中移除
            AppManager.finishAllAndExit();
        }
    }
}
