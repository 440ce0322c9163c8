package com.dravatro.bullbear.page;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.utils.StoreUtil;

import okhttp3.Request;

public class SplashActivity extends BaseActivity {
  public View logo, copyright;
  /**
   * Duration in milliseconds of the fake progress animation.
   */
  private static final int LAUNCH_TIME = 15000;
  private CircleProgressBar circleProgressBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setLanguage();
    setContentView(R.layout.activity_splash);
    logo = findViewById(R.id.logo);
    copyright = findViewById(R.id.copyright);
    circleProgressBar = (CircleProgressBar) findViewById(R.id.circleProgressBar);
  }

  @Override
  protected void onResume() {
    super.onResume();
    launch(BaseApp.mUserId, BaseApp.mToken);
    mFirebaseAnalytics.setCurrentScreen(this, "SplashPage", null);
    mFirebaseAnalytics.logEvent("SplashPage", null);
  }

  /**
   * Back does nothing on this screen.
   */
  @Override
  public void onBackPressed() {
  }

  private void simulateProgress() {
    // Counts 0 to 299 over LAUNCH_TIME and shows the value mod 100, so the ring fills three times,
    // about 5 s each; e.g. 150 shows 50.
    ValueAnimator animator = ValueAnimator.ofInt(0, 299);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        int progress = (int) animation.getAnimatedValue();
        // The animator keeps running after finish(), so updates are dropped once the activity is
        // destroyed.
        if (circleProgressBar != null && !isDestroyed()) {
          circleProgressBar.setProgress(progress % 100);
        }
      }
    });
    animator.setDuration(LAUNCH_TIME);
    animator.start();
  }

  private void launch(int id, String token) {
    // Passes null as the progress view; this screen shows progress with the circle bar started in
    // onBefore.
    ApiManager.launch(id, token, new ApiCallback(null) {
      @Override
      public void onBefore(Request request, int id) {
        super.onBefore(request, id);
        simulateProgress();
      }

      @Override
      public void onResponse(ApiResult result, int id) {
        BaseApp.LogE(TAG, result.toString());
        // Saved under KEY_LAUNCH and parsed for every status, error replies included.
        StoreUtil.save(mContext, Params.KEY_LAUNCH, result.data);
        BaseApp.parseLaunch(result.data);
        switch (result.status) {
          case 200:
            Intent intentMain = new Intent(mContext, MainActivity.class);
            startActivity(intentMain);
            finish();
            break;
          case 400:
          case 401:
            Intent intent = new Intent(mContext, LoginActivity.class);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    SplashActivity.this,
                    Pair.create(logo, getString(R.string.shared_logo)),
                    Pair.create(copyright, getString(R.string.shared_copyright))
            );
            startActivity(intent, options.toBundle());
            finish();
            break;
          // The activity finishes however the alert is dismissed.
          default:
            BaseApp.showAlert(mContext, R.string.error, R.string.launch_error, null)
              .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                  finish();
                }
              });
            break;
        }
      }
    });
  }
}
