/*
 * Wraps a grouped adapter in a private cell list so a plain GridView can show each group under a
 * full-width header row. setAdapter builds the wrapper, which flattens the adapter into parallel
 * lists of cell kinds and adapter positions. The wrapper rebuilds these lists whenever the adapter
 * changes or onMeasure finds a new column count. getView serves the adapter's own views for item
 * cells, a HeaderCell holding the adapter's header view for each header row, and FillerViews
 * elsewhere. The click listener maps grid positions back through the same position list.
 */
package com.dratavia.album.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView that groups the items of a StickyGridHeadersSimpleAdapter under their headers. Each
 * group starts on a new row whose first cell holds the header, drawn across the whole row; the
 * other cells of that row and the cells after a group's last item are empty fillers. Item click
 * positions are reported in the adapter's own positions.
 */
public class StickyGridHeadersGridView extends GridView {

    /**
     * Set only when the adapter is a StickyGridHeadersSimpleAdapter; null means grid positions are
     * the adapter's positions.
     */
    private HeaderAdapterWrapper mWrapper;
    private boolean mHeadersIgnorePadding;

    public StickyGridHeadersGridView(Context context) {
        super(context);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True lets header rows span the grid's horizontal padding too.
     */
    public void setHeadersIgnorePadding(boolean headersIgnorePadding) {
        mHeadersIgnorePadding = headersIgnorePadding;
        // A new layout pass re-measures header cells with the new width.
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter instanceof StickyGridHeadersSimpleAdapter) {
            // getNumColumns may not be final before the first measure; the wrapper treats anything
            // below one as one column until onMeasure passes the real count.
            mWrapper = new HeaderAdapterWrapper((StickyGridHeadersSimpleAdapter) adapter, getNumColumns());
            super.setAdapter(mWrapper);
        } else {
            mWrapper = null;
            super.setAdapter(adapter);
        }
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header and filler cells map to their group's first item, so only item cells
                // report their own adapter position.
                int adapterPosition = mWrapper == null ? position : mWrapper.mPositions.get(position);
                listener.onItemClick(parent, view, adapterPosition, id);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The column count is known only once measured (auto_fit, or no count set yet).
        if (mWrapper != null) {
            // setNumColumns does nothing when the count is unchanged, so repeated measures do not
            // rebuild the cells.
            mWrapper.setNumColumns(getNumColumns());
        }
    }

    private class HeaderAdapterWrapper extends BaseAdapter {

        /**
         * Cell kinds kept in mKinds alongside mPositions; add appends to both, so they hold one
         * entry per grid cell.
         */
        private static final int ITEM = 0;
        private static final int HEADER = 1;
        private static final int FILLER = 2;

        private final StickyGridHeadersSimpleAdapter mAdapter;
        private final List<Integer> mKinds = new ArrayList<Integer>();
        // For each cell, the adapter position of its item, or of the group's first item.
        private final List<Integer> mPositions = new ArrayList<Integer>();
        private int mNumColumns;
        /**
         * The view last returned for a header or item cell, used as the height reference for
         * fillers that follow it.
         */
        private View mLastViewSeen;

        HeaderAdapterWrapper(StickyGridHeadersSimpleAdapter adapter, int numColumns) {
            mAdapter = adapter;
            mNumColumns = Math.max(numColumns, 1);
            rebuild();
            // Each change rebuilds the cell lists before it is passed on, so the grid's next
            // getCount already sees the new layout.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    rebuild();
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    rebuild();
                    notifyDataSetInvalidated();
                }
            });
        }

        void setNumColumns(int numColumns) {
            numColumns = Math.max(numColumns, 1);
            if (numColumns != mNumColumns) {
                mNumColumns = numColumns;
                rebuild();
                notifyDataSetChanged();
            }
        }

        /**
         * Lays out each run of equal header ids as one header row (a header cell, then
         * numColumns−1 fillers), then the run's items, then fillers to complete the last item row.
         * With 3 columns and ids A,A,A,A,B this gives H F F, 0 1 2, 3 F F, H F F, 4 F F: 15 cells
         * in all. Filler and header cells store the group's first position.
         */
        private void rebuild() {
            mKinds.clear();
            mPositions.clear();
            int count = mAdapter.getCount();
            int position = 0;
            while (position < count) {
                int first = position;
                long headerId = mAdapter.getHeaderId(first);
                add(HEADER, first, 1);
                add(FILLER, first, mNumColumns - 1);
                // Groups are runs of consecutive equal ids; an id that appears again later starts
                // a new group with its own header.
                while (position < count && mAdapter.getHeaderId(position) == headerId) {
                    add(ITEM, position, 1);
                    position++;
                }
                // Items in the last row: 4 items in 3 columns leave 1, so 2 fillers follow. A full
                // last row gives 0 and adds none.
                int inLastRow = (position - first) % mNumColumns;
                if (inLastRow > 0) {
                    add(FILLER, first, mNumColumns - inLastRow);
                }
            }
        }

        private void add(int kind, int position, int times) {
            for (int i = 0; i < times; i++) {
                mKinds.add(kind);
                mPositions.add(position);
            }
        }

        @Override
        public int getCount() {
            return mKinds.size();
        }

        @Override
        public Object getItem(int position) {
            return mKinds.get(position) == ITEM ? mAdapter.getItem(mPositions.get(position)) : null;
        }

        @Override
        public long getItemId(int position) {
            return mKinds.get(position) == ITEM ? mAdapter.getItemId(mPositions.get(position)) : -1;
        }

        @Override
        public int getViewTypeCount() {
            // Adds one view type for header cells and one for fillers after the adapter's own
            // types, so a recycled view is never handed to a different kind.
            return mAdapter.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int kind = mKinds.get(position);
            if (kind == ITEM) {
                return mAdapter.getItemViewType(mPositions.get(position));
            }
            // With an adapter of 2 types, items keep 0 and 1, headers get 2 and fillers get 3.
            return mAdapter.getViewTypeCount() + (kind == HEADER ? 0 : 1);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers and fillers report disabled; items follow the adapter.
            return mKinds.get(position) == ITEM && mAdapter.isEnabled(mPositions.get(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int adapterPosition = mPositions.get(position);
            int kind = mKinds.get(position);
            if (kind == FILLER) {
                FillerView filler = convertView instanceof FillerView
                        ? (FillerView) convertView : new FillerView(getContext());
                // Rows are built left to right, so the previous view is in the same row.
                filler.mReference = mLastViewSeen;
                // Re-measures the filler so it takes the new reference's height even when it is a
                // recycled view.
                filler.requestLayout();
                return filler;
            }
            View view;
            if (kind == HEADER) {
                HeaderCell cell = convertView instanceof HeaderCell
                        ? (HeaderCell) convertView : new HeaderCell(getContext());
                // The cell's only child is the header view from last time, passed back to the
                // adapter as convertView. The cell swaps it only when the adapter returns a
                // different view.
                View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
                View header = mAdapter.getHeaderView(adapterPosition, old, cell);
                if (header != old) {
                    cell.removeAllViews();
                    cell.addView(header);
                }
                view = cell;
            } else {
                // Item views go to the adapter unchanged, since the extra view types keep recycled
                // headers and fillers away from it.
                view = mAdapter.getView(adapterPosition, convertView, parent);
            }
            mLastViewSeen = view;
            return view;
        }
    }

    /**
     * First cell of a header row; it measures itself as wide as the row so the header covers it.
     */
    private class HeaderCell extends FrameLayout {

        HeaderCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            StickyGridHeadersGridView grid = StickyGridHeadersGridView.this;
            // Uses the grid's current width, less its horizontal padding unless headers ignore it.
            // Before the grid has a width, the offered width is used instead.
            int width = grid.getWidth();
            if (width == 0) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            } else if (!mHeadersIgnorePadding) {
                width -= grid.getPaddingLeft() + grid.getPaddingRight();
            }
            // When padding is ignored, the cell shifts left by the left padding so the header
            // starts at the grid's edge. Otherwise any earlier shift is cleared.
            setTranslationX(mHeadersIgnorePadding ? -grid.getPaddingLeft() : 0);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * Empty, untouchable cell as tall as the cell before it, so rows keep their height.
     */
    private static class FillerView extends View {

        private View mReference;

        FillerView(Context context) {
            super(context);
            // INVISIBLE keeps the filler's space in the layout while drawing nothing.
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the offered width and the reference view's last measured height, or zero when
            // there is no reference.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    mReference == null ? 0 : mReference.getMeasuredHeight());
        }
    }
}
