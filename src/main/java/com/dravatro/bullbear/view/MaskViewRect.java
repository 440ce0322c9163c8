/*
 * Draws the same dark overlay as MaskView but leaves a full-width horizontal band clear, from
 * startY - padding to endY + padding, and gives the default View handling only to touches inside
 * that band. padding stays at BaseApp.dp2px(10) unless the four-argument constructor sets it, and
 * that constructor also sizes the mask from BaseApp.width and BaseApp.height.
 */
package com.dravatro.bullbear.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dravatro.bullbear.page.BaseApp;

public class MaskViewRect extends View {

    private int width;
    private int height;
    private float startY;
    private float endY;
    private int padding = BaseApp.dp2px(10);

    public MaskViewRect(Context context) {
        super(context);
    }

    public MaskViewRect(Context context, float startY, float endY, int padding) {
        super(context);
        this.width = BaseApp.width;
        this.height = BaseApp.height;
        this.startY = startY;
        this.endY = endY;
        this.padding = padding;
    }


    public MaskViewRect(Context context, int w, int h,
                        float startY, float endY) {
        super(context);
        this.width = w;
        this.height = h;
        this.startY = startY;
        this.endY = endY;
    }

    public MaskViewRect(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setARGB(240, 19, 34, 53);
        Path path = new Path();
        // The band and the full rectangle run in opposite directions, so their winding cancels
        // inside the band. With startY 100, endY 200 and padding 30, rows 70 to 230 stay
        // unpainted.
        path.addRect(0, startY - padding, width, endY + padding, Path.Direction.CCW);
        path.addRect(0, 0, width, height, Path.Direction.CW);
        canvas.drawPath(path, p);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the vertical position is checked because the clear band spans the whole width.
        int eventY = (int) event.getY();
        // The same band as drawn. Touches outside it are consumed.
        if (eventY >= startY - padding && eventY <= endY + padding) {
            return super.onTouchEvent(event);
        }
        return true;
    }
}
