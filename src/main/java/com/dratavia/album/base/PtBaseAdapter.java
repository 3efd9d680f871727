/*
 * Base list adapter over a caller-supplied list of BaseItem subclasses; it answers count, item and
 * id, and subclasses build the views.
 */
package com.dratavia.album.base;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class PtBaseAdapter<T extends BaseItem> extends BaseAdapter {

    protected Context mContext;

    protected List<T> mDatalist;

    public PtBaseAdapter(Context context, List<T> datalist) {
        mContext = context;
        mDatalist = datalist;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // A null list behaves as an empty one.
        return mDatalist == null ? 0 : mDatalist.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public T getItem(int position) {

        // With a non-null list, the position must be in range or List.get throws.
        return mDatalist == null ? null : mDatalist.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {

        // The id is the position, so ids shift when items are inserted or removed.
        return position;
    }
}
