/*
 * Hosts two upload pages, the queue and the finished list, in a ViewPager with two tab buttons and
 * a sliding divider. mPagerItems and mNavItems are parallel: index n in one names the page that
 * tab n opens, so both arrays must keep the same order and length. The divider follows the scroll,
 * and tab taps go through onClick to select a page.
 */
package com.dratavia.album.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.util.Loger;

public class ActivityUploadQueue extends BaseActivity {
    private ViewPager mPager;
    private Class[] mPagerItems = {
            UploadQueueFragment.class,
            UploadFinishFragment.class
    };

    private int[] mNavItems = {
            R.id.nav_left,
            R.id.nav_right
    };

    private View mDivider;

    @Override
    public int doGetContentViewId() {
        return R.layout.layout_upload_main;
    }

    @Override
    public void doInitSubViews(View v) {
        mPager = (ViewPager) v.findViewById(R.id.upload_pager);
        mDivider = v.findViewById(R.id.divider);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Loger.d("!!!position=" + position + ",positionOffset=" + positionOffset + ",positionOffsetPixels=" + positionOffsetPixels);
                // Distance between the two tabs' x positions. With tabs at x 0 and 360, halfway
                // from page 0 to page 1 (position 0, offset 0.5), the divider shifts 180 px.
                int scrollwidth = (int) (findViewById(mNavItems[1]).getX() - findViewById(mNavItems[0]).getX());
                mDivider.setTranslationX((position + positionOffset) * scrollwidth);
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                // Each page's fragment is built from its class name in mPagerItems, so i is also
                // the tab index.
                return Fragment.instantiate(ActivityUploadQueue.this, mPagerItems[i].getName());
            }

            @Override
            public int getCount() {
                return mPagerItems.length;
            }
        });

        for (int n = 0; n < mNavItems.length; n++) {
            findViewById(mNavItems[n]).setOnClickListener(this);
        }

        // Back has its own listener, so the activity's onClick only receives the tab buttons.
        View left = findViewById(R.id.back_btn);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    public void doInitData() {

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // A tab's position in mNavItems is the page index; an id not found there changes nothing.
        for (int n = 0; n < mNavItems.length; n++) {
            if (mNavItems[n] == id) {
                mPager.setCurrentItem(n, true);
                break;
            }
        }
    }
}
