/*
 * Takes a code the user types for the email passed in the launching Intent and sends both to
 * ApiManager.verifyEmail. On status 200 it returns RESULT_OK with a "verified" extra of true and
 * finishes. Any other status only shows a toast and leaves the screen open for another try.
 */
package com.dravatro.bullbear.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dravatro.bullbear.R;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.utils.ActivityUtil;

public class VerifyActivity extends BaseActivity {
    private String email;
    private EditText verifyView;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityUtil.setOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        email = getIntent().getStringExtra("email");
        progressBar = findViewById(R.id.progressBar);
        verifyView = findViewById(R.id.verifyView);
    }

    /**
     * Its public void (View) signature is the form a layout's android:onClick attribute calls; no
     * listener is set here.
     */
    public void goVerify(View view) {
        // Clears an earlier error so that a valid retry does not keep showing the old message.
        verifyView.setError(null);

        // Trimmed, so input of only spaces such as "   " has length 0 and gets the required-field
        // error.
        String verifyCode = verifyView.getText().toString().trim();
        if (verifyCode.length() == 0) {
            verifyView.setError(getString(R.string.error_field_required));
        } else {
            verifyEmail(email, verifyCode);
        }
    }

    private void verifyEmail(String email, String verifyCode) {
        ApiManager.verifyEmail(email, verifyCode, new ApiCallback(progressBar) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);

                switch (result.status) {
                    case 200:
                        BaseApp.shortToast("Verified");

                        Intent intent = new Intent();
                        intent.putExtra("verified", true);
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    // Status 605 has its own message resource; every other status shows the raw
                    // response text.
                    case 605:
                        BaseApp.shortToast(R.string.verify_605);
                        break;

                    default:
                        BaseApp.shortToast(result.data);
                        break;
                }
            }
        });
    }
}
