/*
 * Dims the button to 60% opacity while it is pressed and restores full opacity on release, after
 * the base class has recorded the state.
 */
package com.dravatro.bullbear.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button that dims while it is pressed.
 */
public class PressButton extends Button {

    public PressButton(Context context) {
        super(context);
    }

    public PressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        setAlpha(pressed ? 0.6f : 1f);
    }
}
