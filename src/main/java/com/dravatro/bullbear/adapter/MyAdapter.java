package com.dravatro.bullbear.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the app's list adapters. It keeps the caller's list itself, not a copy, so a caller that
 * changes the list and calls notifyDataSetChanged sees the change; subclasses write getView.
 */
public abstract class MyAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected LayoutInflater mInflater;
    protected List<T> mDataList;

    public MyAdapter(Context mContext, List<T> mDataList) {
        this.mContext = mContext;
        this.mInflater = LayoutInflater.from(mContext);
        this.mDataList = mDataList;
    }

    @Override
    public int getCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public T getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
