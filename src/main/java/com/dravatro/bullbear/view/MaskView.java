/*
 * Draws a nearly opaque dark overlay with a transparent circular hole. When focusCenter is set, it
 * also swallows every touch except those inside the hole's bounding square, which get the default
 * View handling. onDraw and onTouchEvent read only the geometry set by the seven-argument
 * constructor; the other constructors leave it at zero.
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

public class MaskView extends View {

    private float centerX;
    private float centerY;
    private int width;
    private int height;
    private float radius;
    private boolean focusCenter;

    public MaskView(Context context) {
        super(context);
    }

    public MaskView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskView(Context context, int w, int h,
                    float centerX, float centerY,
                    float radius, boolean focusCenter) {
        super(context);
        this.width = w;
        this.height = h;
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.focusCenter = focusCenter;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setARGB(240, 19, 34, 53);
        Path path = new Path();
        // The circle runs counter-clockwise and the rectangle clockwise, so under the path's
        // default winding fill they cancel inside the circle and only the area around it is
        // painted.
        path.addCircle(centerX, centerY, radius, Path.Direction.CCW);
        path.addRect(0, 0, width, height, Path.Direction.CW);
        canvas.drawPath(path, p);
    }

    /**
     * 聚焦控件穿透
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!focusCenter) {
            return super.onTouchEvent(event);
        }
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        // This tests the circle's bounding square, not its radius, so a touch at the corner
        // (centerX + radius, centerY + radius) still goes through.
        if (eventX >= centerX - radius && eventX <= centerX + radius && eventY >= centerY - radius && eventY <= centerY + radius) {
            return super.onTouchEvent(event);
        }
        // Returning true consumes the event, so views under the mask never receive it.
        return true;
    }
}
