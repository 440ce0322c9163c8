/*
 * Shows one redeemable offer from a notification and lets the user mark it as used. The
 * notification id, company name and consumed flag come from the starting intent. A confirmed tap
 * sends the consume call, and a 200 reply switches the button to its "already redeemed" state. An
 * offer that arrives with consumed equal to 1 is shown in that state from the start.
 */
package com.dravatro.bullbear.page;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dravatro.bullbear.R;
import com.dravatro.bullbear.api.ApiCallback;
import com.dravatro.bullbear.api.ApiManager;
import com.dravatro.bullbear.api.ApiResult;
import com.dravatro.bullbear.core.OnSingleClickListener;
import com.dravatro.bullbear.utils.ActivityUtil;
import com.dravatro.bullbear.view.PressButton;

public class RedeemActivity extends BaseActivity {

    int notifId;
    String companyName;
    int consumed;
    TextView companyView;
    PressButton redeemButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is set before the superclass creates the activity.
        ActivityUtil.setOrientation(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.row_notify3);

        // Each extra falls back to 0 when missing, so a missing consumed flag leaves the button
        // active.
        notifId = getIntent().getIntExtra("notifId", 0);
        companyName = getIntent().getStringExtra("companyName");
        consumed = getIntent().getIntExtra("consumed", 0);

        companyView = (TextView) findViewById(R.id.companyView);
        companyView.setText(companyName);

        redeemButton = (PressButton) findViewById(R.id.redeemButton);
        redeemButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Nothing is sent until the user accepts the confirmation dialog.
                BaseApp.showConfirm(mContext, R.string.alert, R.string.redeem_alert_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        consume(notifId);
                    }
                });
            }
        });

        // Same disabled look and text as after a successful consume, so a redeemed offer cannot be
        // sent again.
        if (consumed == 1) {
            redeemButton.setBackgroundResource(R.drawable.bg_button_teach);
            redeemButton.setText(R.string.redeem_already);
            redeemButton.setEnabled(false);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void consume(int notifId) {
        // No progress view is passed to the callback. Only status 200 updates the button; other
        // statuses change nothing on screen here.
        ApiManager.consumeNotify(notifId, new ApiCallback(null) {
            @Override
            public void onResponse(ApiResult result, int id) {
                super.onResponse(result, id);
                if (result.status == 200) {
                    BaseApp.shortToast(R.string.thank_you);
                    redeemButton.setBackgroundResource(R.drawable.bg_button_teach);
                    redeemButton.setText(R.string.redeem_already);
                    redeemButton.setEnabled(false);
                }
            }
        });
    }

}
