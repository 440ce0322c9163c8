/*
 * Binds each Country to a row_country view and recycles rows: a new row is inflated once, and its
 * flag and name views are kept in a ViewHolder stored as the view's tag, so later binds skip
 * findViewById. Each bind sets the name and passes the flag URL to BaseApp.showFlag.
 */
package com.dravatro.bullbear.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravatro.bullbear.R;
import com.dravatro.bullbear.model.Country;
import com.dravatro.bullbear.page.BaseApp;

import java.util.List;

/**
 * Rows of CountryActivity: the country's flag and name.
 */
public class CountryAdapter extends MyAdapter<Country> {

    public CountryAdapter(Context mContext, List<Country> mDataList) {
        super(mContext, mDataList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_country, parent, false);
            holder = new ViewHolder();
            holder.flagView = (ImageView) convertView.findViewById(R.id.flagView);
            holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both fields are set on every bind because a recycled row still shows the country it held
        // before.
        Country country = getItem(position);
        holder.nameView.setText(country.getCountryName());
        BaseApp.showFlag(country.getCountryFlag(), holder.flagView);

        return convertView;
    }

    class ViewHolder {
        public ImageView flagView;
        public TextView nameView;
    }
}
