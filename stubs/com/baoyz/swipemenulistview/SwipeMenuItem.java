// Stand-in for SwipeMenuItem of SwipeMenuListView (com.baoyz.swipemenulistview), which no registry
// serves: one button of a row's menu (background, width, title, icon).
package com.baoyz.swipemenulistview;

import android.content.Context;

public class SwipeMenuItem {
    private int mBackground;
    private int mWidth;
    private int mTitle;
    private int mTitleColor;
    private int mTitleSize;
    private int mIcon;

    /** The views are made with the list's context. */
    public SwipeMenuItem(Context context) {
    }

    /** A drawable resource; 0 for none. */
    public void setBackground(int resId) {
        mBackground = resId;
    }

    public int getBackground() {
        return mBackground;
    }

    /** In px. */
    public void setWidth(int width) {
        mWidth = width;
    }

    public int getWidth() {
        return mWidth;
    }

    /** A string resource; 0 for none. */
    public void setTitle(int resId) {
        mTitle = resId;
    }

    public int getTitle() {
        return mTitle;
    }

    public void setTitleColor(int color) {
        mTitleColor = color;
    }

    public int getTitleColor() {
        return mTitleColor;
    }

    /** In sp. */
    public void setTitleSize(int size) {
        mTitleSize = size;
    }

    public int getTitleSize() {
        return mTitleSize;
    }

    /** A drawable resource shown above the title; 0 for none. */
    public void setIcon(int resId) {
        mIcon = resId;
    }

    public int getIcon() {
        return mIcon;
    }
}
