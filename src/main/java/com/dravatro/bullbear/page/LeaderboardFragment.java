/*
 * Hosts three leaderboard pages (global, friend, weekly) in a ViewPager with a three-button tab
 * bar, and filters the chosen page by the search box. Typing stores the trimmed text, sets
 * searching and calls notifyDataSetChanged. The adapter's getItemPosition then visits each live
 * page: every page refreshes its own entry through configMe. Its list reloads unfiltered when not
 * searching, or with the text only on the page matching pageIndex. pageIndex is static, so
 * onResume restores the last tab across instances.
 */
package com.dravatro.bullbear.page;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dravatro.bullbear.R;

public class LeaderboardFragment extends Fragment {

    public View mView, searchButton;
    public EditText searchEdit;
    public LinearLayout btnGroupLayout;
    public String searchText;
    public ViewPagerAdapter mViewPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Static, shared by all instances; starts at the weekly page and tracks the selected page.
     */
    public static int pageIndex=2;
    /**
     * Reset in onResume, so each page keeps its unfiltered list until the user types again.
     */
    public boolean searching;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_leaderboard, container, false);
        searchEdit = (EditText) mView.findViewById(R.id.searchEdit);
        searchButton = mView.findViewById(R.id.searchButton);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchText = s.toString().trim();
                searching = true;
                // notifyDataSetChanged makes the adapter call getItemPosition for every live page
                // fragment, which does the actual reload.
                mViewPagerAdapter.notifyDataSetChanged();
            }
        });
        mViewPager = (ViewPager) mView.findViewById(R.id.container);
        // A limit of 3 keeps all three pages alive, so a search refresh reaches each of them.
        mViewPager.setOffscreenPageLimit(3);
        mViewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);

        btnGroupLayout = (LinearLayout) mView.findViewById(R.id.btnGroupLayout);
        btnGroupLayout.getChildAt(0).setSelected(true);
        // Button i maps to page i, so the layout needs at least three children in page order.
        for (int i = 0; i < 3; i++) {
            final int finalI = i;
            btnGroupLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // false jumps without the smooth-scroll animation.
                    mViewPager.setCurrentItem(finalI, false);
                }
            });
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                pageIndex=position;
                // Exactly one button is marked selected, the one for the current page.
                for (int i = 0; i < 3; i++) {
                    if (position == i)
                        btnGroupLayout.getChildAt(i).setSelected(true);
                    else
                        btnGroupLayout.getChildAt(i).setSelected(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return mView;
    }



    @Override
    public void onResume() {
        super.onResume();
        searching=false;
        // Clicking the remembered button moves the pager back to the last page.
        btnGroupLayout.getChildAt(pageIndex).performClick();
        if (isResumed() && getUserVisibleHint()){
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "LeaderboardPage", null);
            FirebaseAnalytics.getInstance(getContext()).logEvent("LeaderboardPage", null);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            // Becoming visible while resumed always jumps to the weekly page, and pageIndex
            // follows through onPageSelected.
            btnGroupLayout.getChildAt(2).performClick();
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "LeaderboardPage", null);
            FirebaseAnalytics.getInstance(getContext()).logEvent("LeaderboardPage", null);
        }
    }

    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment = null;
            // Any position outside 0 to 2 yields null.
            switch (position) {
                case 0:
                    fragment = new GlobalFragment();
                    break;
                case 1:
                    fragment = new FriendFragment();
                    break;
                case 2:
                    fragment = new WeeklyFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles; the button group serves as the tabs.
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // Used as a refresh hook: each page is reloaded in place here rather than replaced.
            if (object instanceof GlobalFragment){
                ((GlobalFragment) object).configMe();
                if (!searching)
                    ((GlobalFragment) object).configList(null);
                else if (pageIndex==0)
                    ((GlobalFragment) object).configList(searchText);
            }
            if (object instanceof FriendFragment){
                ((FriendFragment) object).configMe();
                if (!searching)
                    ((FriendFragment) object).configList(null);
                else if (pageIndex==1)
                    ((FriendFragment) object).configList(searchText);
            }
            if (object instanceof WeeklyFragment){
                ((WeeklyFragment) object).configMe();
                if (!searching)
                    ((WeeklyFragment) object).configList(null);
                else if (pageIndex==2)
                    ((WeeklyFragment) object).configList(searchText);
            }
            // The default POSITION_UNCHANGED keeps the existing fragments, so their state survives
            // the refresh.
            return super.getItemPosition(object);
        }
    }
}
