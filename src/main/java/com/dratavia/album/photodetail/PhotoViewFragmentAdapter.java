package com.dratavia.album.photodetail;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages are the caller's fragments. Each page is keyed by its fragment, not its position, so
 * pages added or removed by the caller show up after notifyDataSetChanged.
 */
public class PhotoViewFragmentAdapter extends FragmentPagerAdapter {

    private ArrayList<PhotoViewFragment> mFragments;

    public PhotoViewFragmentAdapter(FragmentManager fm, ArrayList<PhotoViewFragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    public void setFragments(ArrayList<PhotoViewFragment> fragments) {
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public long getItemId(int position) {
        return System.identityHashCode(mFragments.get(position));
    }

    @Override
    public int getItemPosition(Object object) {
        int position = mFragments.indexOf(object);
        return position < 0 ? POSITION_NONE : position;
    }
}
