/*
 * Shows either the player or the host trade history in one fragment container, switched by
 * roleButton. isHost starts false, so the configFragment call in onCreate shows the player list
 * first. Each click flips the flag, relabels the button and calls configFragment again.
 */
package com.dravatro.bullbear.page;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dravatro.bullbear.R;
import com.dravatro.bullbear.core.OnSingleClickListener;
import com.dravatro.bullbear.view.PressButton;

public class TradeHistoryActivity extends BaseActivity {
    private PressButton roleButton;
    private boolean isHost;

    private Fragment hostFrag;
    private Fragment playerFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_history);
        setTitle(R.string.trade_history);

        roleButton = findViewById(R.id.roleButton);
        roleButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                isHost = !isHost;
                roleButton.setText(isHost ? R.string.host : R.string.player);
                configFragment();
            }
        });

        configFragment();
    }

    private void configFragment() {
        if (isHost) {
            // The host fragment is created once and reused on later switches. The player side gets
            // a new TradePlayFragment each time.
            if (hostFrag == null) hostFrag = new TradeHostFragment();
            // The replace is committed synchronously, with no exception if state was already
            // saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, hostFrag).commitNowAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new TradePlayFragment()).commitNowAllowingStateLoss();
        }
    }
}
