package com.dratavia.album.widget.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adapter whose consecutive items with the same header id form one group under one header.
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

    long getHeaderId(int position);

    /**
     * @param position the position of the group's first item
     */
    View getHeaderView(int position, View convertView, ViewGroup parent);
}
