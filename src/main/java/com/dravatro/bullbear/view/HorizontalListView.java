/*
 * Builds a view for every adapter position at once, with no row reuse, and lays the rows out left
 * to right shifted by a scroll offset. Drags change that offset and request a new layout, and
 * onLayout clamps it to the content width. The adapter's observer rebuilds every row whenever the
 * data changes. The last touch x is shared between the intercept and touch handlers, so a drag
 * that starts over a row continues smoothly once it is taken over.
 */
package com.dravatro.bullbear.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * An AdapterView that lays its rows out side by side in one row and scrolls them sideways by drag.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /**
     * Kept only while set, so setAdapter can unregister the observer before replacing it.
     */
    private ListAdapter mAdapter;
    /**
     * Pixels scrolled from the left edge; may briefly go out of range during a drag until onLayout
     * clamps it.
     */
    private int mOffset;
    /**
     * Set on ACTION_DOWN by whichever handler sees it first; onTouchEvent moves it along with each
     * move.
     */
    private float mLastX;

    /**
     * A change and an invalidation are handled alike: all rows are thrown away and rebuilt.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refill();
        }

        @Override
        public void onInvalidated() {
            refill();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter must stop notifying this view before the field is replaced, or its
        // changes would still rebuild these rows.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // Runs even for a null adapter, which leaves the view empty.
        refill();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * Passes no convertView, so each refill inflates fresh rows for every position.
     * addViewInLayout adds them without a layout request per child; the single requestLayout at
     * the end lays them all out at once.
     */
    private void refill() {
        removeAllViewsInLayout();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View child = mAdapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                // Rows with no params are as wide and as tall as their content.
                if (params == null) {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                }
                addViewInLayout(child, -1, params, true);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(),
                LayoutParams.WRAP_CONTENT);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // An unspecified width lets each row take its natural width; contentWidth later sums
            // these widths.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        height += getPaddingTop() + getPaddingBottom();
        // The width fills what the parent offers; the height is the tallest row plus vertical
        // padding.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Clamps the offset to between 0 and the content width minus the view width. With three
        // 150 px rows, no padding and a 360 px view, the content is 450 px and the offset stays
        // within 0..90; content narrower than the view gives a negative bound, so the offset is
        // held at 0.
        mOffset = Math.max(0, Math.min(mOffset, contentWidth() - getWidth()));
        int x = getPaddingLeft() - mOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            child.layout(x, getPaddingTop(), x + w, getPaddingTop() + child.getMeasuredHeight());
            x += w;
        }
    }

    private int contentWidth() {
        int w = getPaddingLeft() + getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            w += getChildAt(i).getMeasuredWidth();
        }
        return w;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mLastX = ev.getX();
        }
        // Takes over only a move that has drifted more than 10 px from the down point, so taps
        // still reach the rows. mLastX still holds the down x, so the first move in onTouchEvent
        // applies the whole drift.
        return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mLastX) > 10;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A finger moving left raises the offset and pulls the content left: going from
                // 200 to 170 adds 30.
                mOffset += (int) (mLastX - ev.getX());
                mLastX = ev.getX();
                requestLayout();
                return true;
        }
        // Up, cancel and all other actions fall through to the default handling.
        return super.onTouchEvent(ev);
    }
}
