/*
 * Ignores clicks arriving within 2000 ms of the last accepted one; an accepted click runs
 * onSingleClick, then plays the touch sound.
 */
package com.dravatro.bullbear.core;

import android.view.View;

import com.dravatro.bullbear.page.BaseApp;

public abstract class OnSingleClickListener implements View.OnClickListener {
    private final static int MIN_CLICK_DELAY = 2000;
    /**
     * Starting at 0 lets the first click always pass.
     */
    private long lastClickTime = 0;

    @Override public void onClick(View v) {
        long curTime = System.currentTimeMillis();

        if (curTime - lastClickTime > MIN_CLICK_DELAY) {
            lastClickTime = curTime;
            onSingleClick(v);
            BaseApp.playTouch();
        }
    }

    public abstract void onSingleClick(View v);
}
