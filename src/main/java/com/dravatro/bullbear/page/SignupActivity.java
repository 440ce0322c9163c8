/*
 * Collects a new account's name, email, password, referral code, country and photo, then posts
 * them to one of three ApiManager signup calls. onCreate fixes the signup path from the intent and
 * wires the buttons. For a social path it also starts an asynchronous profile fetch that fills the
 * fields and that path's map. The email path must first have a code sent and checked in
 * VerifyActivity; the result arrives in onActivityResult and onResume then shows the form. signUp
 * validates the form, asks for confirmation, adds the typed values to the path's map and submits
 * it. A 200 reply stores the parsed user globally and opens SignupOKActivity.
 */
package com.dravatro.bullbear.page;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.gson.Gson;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.AppManager;
import com.dravatro.bullbear.core.CircleTransform;
import com.dravatro.bullbear.core.OnSingleClickListener;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.utils.GraphUtil;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.User;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;

/**
 * Signup screen for three paths chosen by the "loginType" extra: 0 is email, 1 is Facebook and 2
 * is Twitter. The email path must pass VerifyActivity before signupFormLayout is shown. The social paths
 * prefill the fields from the provider's profile.
 */
public class SignupActivity extends BaseActivity {
  public View progressBar, signupFormLayout, copyright;
  public ImageView photoView, flagView;
  public EditText usernameEdit, emailEdit, passwordEdit, referEdit;
  public Button signupButton, verifyButton;
  public String profileImageUrl = "";
  /**
   * Static, so every instance shares it and it holds whatever the last onCreate set.
   */
  public static int loginType = 0;
  /**
   * Request fields for the email path, filled only when the confirm dialog's listener runs; a
   * second attempt overwrites the same keys.
   */
  public Map<String, String> signupMap = new HashMap<>();
  /**
   * Set by the Facebook profile fetch when the reported age range tops out below 18, and read
   * after a successful Facebook signup.
   */
  private boolean childAlert;
  /**
   * The social maps are filled in two stages: provider fields (id, name, photo, and for Facebook
   * the token) when the profile arrives, then the typed fields in signUp.
   */
  public Map<String, String> fbSignupMap = new HashMap<>();
  public Map<String, String> twSignupMap = new HashMap<>();
  /**
   * Only set from VerifyActivity's result; onResume reads it to decide whether the email form is
   * shown.
   */
  private boolean emailVerified;
  /**
   * Chosen in CountryActivity; it stays 0 if no country was picked and is sent as a string in
   * every signup map.
   */
  public int countryId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_signup);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setEnterTransition(null);
    }
    // A missing extra falls back to the email path. This value decides which profile fetch runs
    // below, how onResume lays out the form and which map signUp fills.
    loginType = getIntent().getIntExtra(Params.KEY_LOGIN_TYPE, Params.LOGIN_EMAIL);

    copyright = findViewById(R.id.copyright);

    signupFormLayout = findViewById(R.id.layout1);

    photoView = (ImageView) findViewById(R.id.photoView);

    flagView = (ImageView) findViewById(R.id.flagView);

    usernameEdit = (EditText) findViewById(R.id.username);
    emailEdit = (EditText) findViewById(R.id.email);
    passwordEdit = (EditText) findViewById(R.id.password);
    referEdit = (EditText) findViewById(R.id.referView);
    referEdit.setOnEditorActionListener(
      new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          boolean handled = false;
          // Submits straight from the referral field when the IME action id is R.id.signup or the
          // Enter key reports IME_NULL, so the keyboard runs the same path as the button.
          if (actionId == R.id.signup || actionId == EditorInfo.IME_NULL) {
            signUp();
            handled = true;
          }
          return handled;
        }
      }
    );
    signupButton = (Button) findViewById(R.id.signupButton);
    signupButton.setOnClickListener(new OnSingleClickListener() {
      @Override
      public void onSingleClick(View v) {
        signUp();
      }
    });
    verifyButton = (Button) findViewById(R.id.verifyButton);
    verifyButton.setOnClickListener(new OnSingleClickListener() {
      @Override
      public void onSingleClick(View v) {
        // A blank or all-space address is rejected here before any request; the address format is
        // only checked later in signUp.
        String email = emailEdit.getText().toString().trim();
        if (email.length() == 0) {
          emailEdit.setError(getString(R.string.error_field_required));
        } else {
          sendEmailVerify(email);
        }
      }
    });
    progressBar = findViewById(R.id.progressBar);
    // When GraphUtil reports an image, it is uploaded at once and previewed as a circle; upload
    // then replaces profileImageUrl with the URL the server returns.
    GraphUtil.getInstance(true, 1).setOnGraphOKListener(
        new GraphUtil.OnGraphOKListener() {
            @Override
            public void onGraphOK(Uri originalUri) {
                upload(new File(originalUri.getPath()));
                Glide.with(mContext).load(originalUri)
                  .transform(new CircleTransform(mContext))
                  .into(photoView);
            }
        });
    if (loginType == Params.LOGIN_FB) {
      initFacebook();
    }
    if (loginType == Params.LOGIN_TW) {
      initTwitter();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Android calls onActivityResult before onResume, so returning from VerifyActivity lands here
    // with emailVerified already set. Once verified, the email field can no longer be edited.
    if (loginType == Params.LOGIN_EMAIL) { // StandAlone
      if (emailVerified) {
        emailEdit.setEnabled(false);
        signupFormLayout.setVisibility(View.VISIBLE);
      } else {
        emailEdit.setEnabled(true);
        signupFormLayout.setVisibility(View.INVISIBLE);
      }
    } else { // Facebook or Twitter
      // Social paths skip email verification.
      verifyButton.setVisibility(View.GONE);
      signupFormLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Requests the signed-in Facebook user's id, name, email and age range with the current access
   * token. The callback runs later, so the fields and fbSignupMap stay empty until it does.
   */
  public void initFacebook() {
    progressBar.setVisibility(View.VISIBLE);
    final AccessToken accessToken = AccessToken.getCurrentAccessToken();
    GraphRequest request = GraphRequest.newMeRequest(
            accessToken,
            new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                  progressBar.setVisibility(View.GONE);
                  BaseApp.LogE("facebook response", object);
                  String fbId = object.optString("id");
                  String name = object.optString("name");
                  String email = object.optString("email");
                  // Builds the Graph picture URL from the id; the same URL is shown and sent as
                  // photoUrl.
                  profileImageUrl = "https://graph.facebook.com/" + fbId + "/picture?type=large";
                  JSONObject ageRangeObject = object.optJSONObject("age_range");
                  // Defaults to 18 so a missing age_range or a missing max never flags a minor;
                  // e.g. {"max":17} sets childAlert, while {"min":21} reads max as 18 and leaves
                  // it false.
                  int maxAge = 18;
                  if (ageRangeObject != null) {
                    maxAge = ageRangeObject.optInt("max", 18);
                  }
                  if (maxAge < 18) {
                    childAlert = true;
                  }
                  usernameEdit.setText(name);
                  emailEdit.setText(email);
                  BaseApp.showPhoto(profileImageUrl, photoView);
                  fbSignupMap.put("fbId", fbId);
                  // The token comes from the captured accessToken, the same one used for this
                  // request.
                  fbSignupMap.put("fbToken", accessToken.getToken());
                  fbSignupMap.put("userName", name);
                  fbSignupMap.put("photoUrl", profileImageUrl);
                }
            });
    Bundle parameters = new Bundle();
    parameters.putString("fields", "id,name,email,age_range");
    request.setParameters(parameters);
    request.executeAsync();
  }

  public void initTwitter() {
    progressBar.setVisibility(View.VISIBLE);
    TwitterApiClient twitterApiClient = TwitterCore.getInstance().getApiClient();
    // Fetches the logged-in Twitter account through TwitterCore's API client; on failure only the
    // spinner is hidden and the fields stay empty.
    Call<User> call = twitterApiClient.getAccountService().verifyCredentials(true, false, true);
    call.enqueue(new Callback<User>() {
        @Override
        public void success(Result<User> result) {
          progressBar.setVisibility(View.GONE);
          User user = result.data;
          BaseApp.LogE(TAG, user.email + "\n" +
                            user.createdAt + "\n" +
                            user.description + "\n" +
                            user.idStr + "\n" +
                            user.name + "\n" +
                            user.profileImageUrl + "\n" +
                            user.profileImageUrlHttps.replace("_normal", "") + "\n" +
                            user.email + "\n" +
                            user.screenName);
          usernameEdit.setText(user.name);
          emailEdit.setText(user.email);
          // Removing "_normal" turns a URL such as .../abc_normal.jpg into .../abc.jpg; that URL
          // is shown and stored as photoUrl.
          profileImageUrl = user.profileImageUrlHttps.replace("_normal", "");
          BaseApp.showPhoto(profileImageUrl, photoView);
          twSignupMap.put("twId", user.idStr);
          twSignupMap.put("userName", user.name);
          twSignupMap.put("photoUrl", profileImageUrl);
        }

        @Override
        public void failure(TwitterException exception) {
          progressBar.setVisibility(View.GONE);
          exception.printStackTrace();
        }
    });
  }

  /**
   * Validates in a fixed order and reports only the first failure: email format, then username,
   * then password length. Even a valid form is sent only if the confirm dialog's listener runs.
   */
  public void signUp() {
    // Reset errors.
    emailEdit.setError(null);
    passwordEdit.setError(null);
    usernameEdit.setError(null);
    // Store values at the time of the signup attempt.
    final String username = usernameEdit.getText().toString(); // Not allow blank
    final String email = emailEdit.getText().toString().trim();
    final String password = passwordEdit.getText().toString().trim();
    final String referCode = referEdit.getText().toString().trim();
    // Check for a valid email address.
    if (!BaseApp.isValidEmail(email)) {
        emailEdit.setError(getString(R.string.error_invalid_email));
    // Check username
    } else if (username.isEmpty()) {
        usernameEdit.setError(getString(R.string.error_field_required));
    // Check the password length.
    } else if (password.length() < 6 || password.length() > 10) {
        passwordEdit.setError(getString(R.string.error_password_length));
    } else {
        BaseApp.showConfirm(
          mContext, R.string.alert, R.string.empty_refer_alert, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The email map takes every field from the form. The social maps already hold the
              // name and photo from the provider fetch, so only the typed fields are added. Any
              // other loginType sends nothing.
              switch (loginType) {
                case Params.LOGIN_EMAIL:
                  signupMap.put("userName", username);
                  signupMap.put("email", email);
                  signupMap.put("password", password);
                  signupMap.put("photoUrl", profileImageUrl);
                  signupMap.put("referCode", referCode);
                  // Sent as "0" when no country was chosen.
                  signupMap.put("countryId", String.valueOf(countryId));
                  signupWithEmail(signupMap);
                  break;
                case Params.LOGIN_FB:
                  fbSignupMap.put("email", email);
                  fbSignupMap.put("password", password);
                  fbSignupMap.put("referCode", referCode);
                  fbSignupMap.put("countryId", String.valueOf(countryId));
                  signupWithFacebook(fbSignupMap);
                  break;
                case Params.LOGIN_TW:
                  twSignupMap.put("email", email);
                  twSignupMap.put("password", password);
                  twSignupMap.put("referCode", referCode);
                  twSignupMap.put("countryId", String.valueOf(countryId));
                  signupWithTwitter(twSignupMap);
                  break;
                }
              }
            }
          );
      }
  }

  /**
   * Status 200 carries the new user as JSON, which is parsed into the app's User model and saved
   * through BaseApp.setUser before moving on. Codes 601 to 604 map to fixed messages; any other
   * status shows result.data as the message.
   */
  public void signupWithEmail(Map<String, String> signupMap) {
    ApiManager.signupWithEmail(signupMap, new ApiCallback(progressBar) {
      public void onResponse(ApiResult result, int id) {
        super.onResponse(result, id);
        switch (result.status) {
          case 200:
            String json = result.data;
            BaseApp.mUser = new Gson().fromJson(json, com.dravatro.bullbear.model.User.class);
            BaseApp.setUser(BaseApp.mUser);
            goSignupOK();
            break;
          case 601:
            BaseApp.shortToast(R.string.signup_601);
            break;
          case 602:
            BaseApp.shortToast(R.string.signup_602);
            break;
          case 603:
            BaseApp.shortToast(R.string.signup_603);
            break;
          case 604:
            BaseApp.shortToast(R.string.signup_604);
            break;
          default:
            BaseApp.shortToast(result.data);
            break;
        }
      }
    });
  }

  /**
   * Handles replies like the email call, but a flagged minor must answer an age alert first.
   */
  public void signupWithFacebook(Map<String, String> signupMap) {
    ApiManager.signupWithFacebook(signupMap, new ApiCallback(progressBar) {
      public void onResponse(ApiResult result, int id) {
        super.onResponse(result, id);
        switch (result.status) {
          case 200:
            String json = result.data;
            BaseApp.mUser = new Gson().fromJson(json, com.dravatro.bullbear.model.User.class);
            BaseApp.setUser(BaseApp.mUser);
            // The user is already saved before this dialog appears. Confirm continues to
            // SignupOKActivity; cancel exits through AppManager.finishAllAndExit.
            if (childAlert) {
              new AlertDialog.Builder(mContext)
                  .setTitle(R.string.age_alert)
                  .setMessage(R.string.age_alert_hint)
                  .setPositiveButton(
                    R.string.confirm,
                    new DialogInterface.OnClickListener() {
                      public void onClick(
                        DialogInterface dialogInterface,
                        int i) {
                        goSignupOK();
                      }
                    }
                )
                .setNegativeButton(
                  R.string.cancel,
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                      AppManager.finishAllAndExit();
                    }
                  }
                )
                .show();
            } else {
              goSignupOK();
            }
            break;
          case 601:
            BaseApp.shortToast(R.string.signupFacebook_601);
            break;
          case 603:
            BaseApp.shortToast(R.string.signupFacebook_603);
            break;
          default:
            BaseApp.shortToast(result.data);
            break;
          }
      }
    });
  }

  /**
   * Mirrors signupWithFacebook without the age check; 601 and 603 have Twitter-specific messages.
   */
  public void signupWithTwitter(Map<String, String> signupMap) {
    ApiManager.signupWithTwitter(signupMap, new ApiCallback(progressBar) {
      public void onResponse(ApiResult result, int id) {
        super.onResponse(result, id);
        switch (result.status) {
          case 200:
            String json = result.data;
            BaseApp.mUser = new Gson().fromJson(json, com.dravatro.bullbear.model.User.class);
            BaseApp.setUser(BaseApp.mUser);
            goSignupOK();
            break;
          case 601:
            BaseApp.shortToast(R.string.signupTwitter_601);
            break;
          case 603:
            BaseApp.shortToast(R.string.signupTwitter_603);
            break;
          default:
            BaseApp.shortToast(result.data);
            break;
        }
      }
    });
  }

  /**
   * Asks the server to send a code to the address; on 200 VerifyActivity gets the address and
   * reports back under EMAIL_VERIFY_REQUEST.
   */
  private void sendEmailVerify(final String email) {
    ApiManager.sendEmailVerify(email, new ApiCallback(progressBar) {
      public void onResponse(ApiResult result, int id) {
        super.onResponse(result, id);
        switch (result.status) {
          case 200:
            Intent intent = new Intent(mContext, VerifyActivity.class);
            intent.putExtra("email", email);
            startActivityForResult(intent, Params.EMAIL_VERIFY_REQUEST);
            break;
          case 601:
            BaseApp.shortToast(R.string.verify_601);
            break;
          case 602:
            BaseApp.shortToast(R.string.verify_602);
            break;
          default:
            BaseApp.shortToast(result.data);
            break;
        }
      }
    });
  }

  /**
   * On 200 the returned string becomes profileImageUrl, which the email path copies into its map
   * at confirm time.
   */
  public void upload(File file) {
    ApiManager.upload(file, new ApiCallback(progressBar) {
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

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // GraphUtil is handed every result, including cancelled ones, before the RESULT_OK filter
    // below.
    GraphUtil.getInstance(true, 1).onActivityResult(this, requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
    // Only successful results are handled; a cancelled verification or country pick leaves the
    // previous state.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case Params.EMAIL_VERIFY_REQUEST:
          // A missing extra reads as false, so the form stays hidden.
          emailVerified = data.getBooleanExtra("verified", false);
          if (emailVerified) {
            verifyButton.setVisibility(View.GONE);
            signupFormLayout.setVisibility(View.VISIBLE);
          }
          break;
        case Params.COUNTRY_REQUEST:
          // Falls back to 0 when the extra is absent.
          countryId = data.getIntExtra("countryId", 0);
          String flagUrl = data.getStringExtra("countryFlag");
          BaseApp.showFlag(flagUrl, flagView);
          break;
      }
    }
  }

  private void goSignupOK() {
    Intent intent = new Intent(mContext, SignupOKActivity.class);
    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
            this,
            Pair.create(copyright, getString(R.string.shared_copyright))
    );
    startActivity(intent, options.toBundle());
  }

  /**
   * The pick is handled under COUNTRY_REQUEST in onActivityResult.
   */
  public void goSelectFlag(View v) {
    Intent intent = new Intent(mContext, CountryActivity.class);
    startActivityForResult(intent, Params.COUNTRY_REQUEST);
  }

  /**
   * Activity results are forwarded to GraphUtil in onActivityResult.
   */
  public void goTakePhoto(View v) {
    GraphUtil.popUp(this);
  }
}
