package com.dravatro.bullbear.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that dims while it is pressed. It leaves rotation alone, which callers animate.
 */
public class PressImage extends ImageView {

    public PressImage(Context context) {
        super(context);
    }

    public PressImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        setAlpha(pressed ? 0.6f : 1f);
    }
}
