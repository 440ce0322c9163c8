/*
 * Shows the mission screen layout, adding no behavior beyond what BaseActivity provides.
 */
package com.dravatro.bullbear.page;

import android.os.Bundle;

import com.dravatro.bullbear.R;

public class MissionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission);
    }
}
