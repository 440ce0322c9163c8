package com.dravatro.bullbear.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dravatro.bullbear.R;

public class SignupOKActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_signup_ok);
  }

  public void goStart(View v) {
    Intent intent = new Intent(mContext, MainActivity.class);
    startActivity(intent);
    // The signup screens below close too, so Back from Main leaves the app.
    finishAffinity();
  }

  /**
   * Back is swallowed so the signup form cannot be reopened; goStart is the way forward.
   */
  @Override
  public void onBackPressed() {
    return;
  }
}
