/*
 * Lists matches with home and away team names, flags, a kickoff time and a date header. Team names
 * are chosen per row from the locale saved in StoreUtil. English uses the abbreviations,
 * simplified Chinese converts the names, and other locales use the names as sent. The date header
 * appears only where a match's day differs from the row before it.
 */
package com.dravatro.bullbear.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.Match;
import com.dravatro.bullbear.utils.DateTimeUtil;
import com.dravatro.bullbear.utils.StoreUtil;
import com.zqc.opencc.android.lib.ChineseConverter;
import com.zqc.opencc.android.lib.ConversionType;

import java.util.List;

public class MatchAdapter extends MyAdapter<Match> {

    public MatchAdapter(Context mContext, List<Match> mDataList) {
        super(mContext, mDataList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.row_match, parent, false);

            holder.homeFlagView = (ImageView) convertView.findViewById(R.id.homeFlagView);
            holder.awayFlagView = (ImageView) convertView.findViewById(R.id.awayFlagView);

            holder.dateView = (TextView) convertView.findViewById(R.id.dateView);
            holder.timeView = (TextView) convertView.findViewById(R.id.timeView);
            holder.homeNameView = (TextView) convertView.findViewById(R.id.homeNameView);
            holder.awayNameView = (TextView) convertView.findViewById(R.id.awayNameView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The stored locale is read again on every bind, so rows shown after a locale change use
        // the new setting.
        int language = StoreUtil.getInt(mContext, Params.KEY_LOCALE);

        Match match = getItem(position);
        String homeName;
        String awayName;
        // English rows show the team abbreviations and not the full names.
        if (language == Params.LOCALE_ENG) {
            homeName = match.getTeams().home.abbr;
            awayName = match.getTeams().away.abbr;

        } else if (language == Params.LOCALE_SIMPLIFIED) {
            // The team names are converted with OpenCC's HK2S mode into simplified Chinese
            // characters.
            homeName = ChineseConverter.convert(match.getTeams().home.name, ConversionType.HK2S, mContext);
            awayName = ChineseConverter.convert(match.getTeams().away.name, ConversionType.HK2S, mContext);

        } else {
            // Any other locale value shows the names unchanged.
            homeName = match.getTeams().home.name;
            awayName = match.getTeams().away.name;
        }

        holder.homeNameView.setText(homeName);
        holder.awayNameView.setText(awayName);

        // Params.flagUrl builds each flag's address from the team uid, and Glide loads it into the
        // row.
        Glide.with(mContext).load(Params.flagUrl(match.getTeams().home.uid)).into(holder.homeFlagView);
        Glide.with(mContext).load(Params.flagUrl(match.getTeams().away.uid)).into(holder.awayFlagView);

        // Show the date header only on the first match of each day
        String date = DateTimeUtil.Uts2Date(mContext, match.getUts());
        // Each row recomputes the previous match's date. For example, if rows 3 and 4 give the
        // same date string, row 4 hides its header and row 3 decides its own by comparing with row
        // 2.
        if (position == 0 || !date.equals(DateTimeUtil.Uts2Date(mContext, getItem(position - 1).getUts()))) {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(date);
        } else {
            holder.dateView.setVisibility(View.GONE);
        }
        // The time label is set for every row, whether or not the date header is shown.
        holder.timeView.setText(DateTimeUtil.Uts2Time(match.getUts()));
        return convertView;
    }

    class ViewHolder {
        TextView dateView;
        ImageView homeFlagView;
        TextView homeNameView;
        TextView timeView;
        ImageView awayFlagView;
        TextView awayNameView;
    }

}
