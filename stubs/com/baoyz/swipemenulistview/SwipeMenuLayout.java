// Part of the stand-in for SwipeMenuListView (com.baoyz.swipemenulistview), which no registry
// serves: one row, holding the adapter's row view and, just past its right edge, the menu item
// views. Scrolling the row left by the menu's width reveals the menu.
package com.baoyz.swipemenulistview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

class SwipeMenuLayout extends ViewGroup {
    private final SwipeMenu mMenu;
    private final LinearLayout mMenuView;
    private View mContentView;
    private int mPosition;
    private ObjectAnimator mAnimator;

    SwipeMenuLayout(final SwipeMenuListView listView, SwipeMenu menu) {
        super(listView.getContext());
        Context context = listView.getContext();
        mMenu = menu;
        mMenuView = new LinearLayout(context);
        mMenuView.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < menu.getMenuItems().size(); i++) {
            SwipeMenuItem item = menu.getMenuItems().get(i);
            TextView view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            if (item.getBackground() != 0) view.setBackgroundResource(item.getBackground());
            if (item.getTitle() != 0) view.setText(item.getTitle());
            view.setTextColor(item.getTitleColor());
            if (item.getTitleSize() > 0) view.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            if (item.getIcon() != 0) view.setCompoundDrawablesWithIntrinsicBounds(0, item.getIcon(), 0, 0);
            final int index = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.onMenuItemClick(SwipeMenuLayout.this, index);
                }
            });
            int width = item.getWidth() > 0 ? item.getWidth() : LayoutParams.WRAP_CONTENT;
            mMenuView.addView(view, new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
        }
        addView(mMenuView);
    }

    SwipeMenu getMenu() {
        return mMenu;
    }

    View getContentView() {
        return mContentView;
    }

    void setContentView(View content) {
        if (content == mContentView) return;
        if (mContentView != null) removeView(mContentView);
        mContentView = content;
        addView(content, 0);
    }

    int getPosition() {
        return mPosition;
    }

    void setPosition(int position) {
        mPosition = position;
    }

    int getMenuWidth() {
        return mMenuView.getMeasuredWidth();
    }

    boolean isOpen() {
        return getScrollX() > 0;
    }

    /** Follows a finger: offset is how far left the row is pushed, kept within the menu's width. */
    void setOffset(float offset) {
        if (mAnimator != null) mAnimator.cancel();
        scrollTo((int) Math.max(0, Math.min(offset, getMenuWidth())), 0);
    }

    void open(Interpolator interpolator) {
        animateTo(getMenuWidth(), interpolator);
    }

    void close(Interpolator interpolator) {
        animateTo(0, interpolator);
    }

    /** Closed at once, for a row that shows another item. */
    void reset() {
        if (mAnimator != null) mAnimator.cancel();
        scrollTo(0, 0);
    }

    private void animateTo(int scrollX, Interpolator interpolator) {
        if (mAnimator != null) mAnimator.cancel();
        mAnimator = ObjectAnimator.ofInt(this, "scrollX", getScrollX(), scrollX);
        mAnimator.setDuration(250);
        if (interpolator != null) mAnimator.setInterpolator(interpolator);
        mAnimator.start();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LayoutParams lp = mContentView.getLayoutParams();
        mContentView.measure(getChildMeasureSpec(widthMeasureSpec, 0, lp.width),
                getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(widthMeasureSpec) : mContentView.getMeasuredWidth();
        int height = mContentView.getMeasuredHeight();
        mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        mContentView.layout(0, 0, width, height);
        mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), height);
    }
}
