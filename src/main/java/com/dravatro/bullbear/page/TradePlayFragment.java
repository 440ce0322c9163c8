/*
 * Builds a three-page ViewPager with a row of three buttons that act as tabs. Button clicks move
 * the pager, and the pager's page-selected callback marks the matching button, so a tap and a
 * swipe update the buttons through the same code. The pages are created on demand by a
 * FragmentStatePagerAdapter on the child fragment manager.
 */
package com.dravatro.bullbear.page;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dravatro.bullbear.R;

/**
 * The player side of the trade history: today's, yesterday's and two days ago's plays in three
 * pages, chosen by the buttons above them or by swiping.
 */
public class TradePlayFragment extends Fragment {

    public View mView;
    public LinearLayout btnGroupLayout;
    private ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_trade_play, container, false);

        mViewPager = (ViewPager) mView.findViewById(R.id.container);
        // Keeps all three pages alive, so switching does not reload them.
        mViewPager.setOffscreenPageLimit(2);
        // The child fragment manager is used because the pages live inside this fragment, not
        // directly in the activity.
        mViewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager()));

        btnGroupLayout = (LinearLayout) mView.findViewById(R.id.btnGroupLayout);
        // Only the first button is marked at the start, matching page 0, because ViewPager does
        // not call onPageSelected for its first page.
        btnGroupLayout.getChildAt(0).setSelected(true);
        // Child i of btnGroupLayout maps to page i.
        for (int i = 0; i < 3; i++) {
            final int finalI = i;
            btnGroupLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // smoothScroll false jumps straight to the page; onPageSelected still runs
                    // when the page changes and updates the buttons.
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
                // Every button is set, so exactly one stays selected: position 2 selects child 2
                // and clears children 0 and 1.
                for (int i = 0; i < 3; i++) {
                    btnGroupLayout.getChildAt(i).setSelected(position == i);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return mView;
    }

    /**
     * Maps positions 0, 1 and 2 to Trade1Fragment, Trade2Fragment and Trade3Fragment. getCount
     * fixes the count at 3, the same 3 the button loops above assume.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new Trade1Fragment();
                    break;
                case 1:
                    fragment = new Trade2Fragment();
                    break;
                case 2:
                    fragment = new Trade3Fragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
