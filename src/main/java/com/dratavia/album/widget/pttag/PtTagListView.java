/*
 * Turns a list of PtTag models into chip views and lays them out left to right, starting a new row
 * when the next chip would cross the right padding edge. setTags and addTag style each chip from
 * the setters' values at that moment, so styling must be set before tags are added. Chip clicks
 * and checked changes come back through this class, which writes the checked state into the PtTag
 * and forwards both events to the optional listeners. onMeasure and onLayout run the same wrapping
 * walk, so the measured height matches where the chips are placed.
 */
package com.dratavia.album.widget.pttag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out one PtTagView per tag in rows that wrap at the right edge. Each chip view carries
 * its PtTag as view tag, so getViewByTag finds it.
 */
public class PtTagListView extends ViewGroup implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public interface OnTagClickListener {
        void onTagClick(PtTagView tagView, PtTag tag);
    }

    public interface OnTagCheckedChangedListener {
        void onTagCheckedChanged(PtTagView tagView, PtTag tag);
    }

    /**
     * Appended to the title of deletable chips while delete mode is on; it is part of the chip's
     * text, not a separate view.
     */
    private static final String DELETE_MARK = "  ×";

    /**
     * Holds the models in the same order as the child views; getTags hands out this live list.
     */
    private final List<PtTag> mTags = new ArrayList<PtTag>();
    /**
     * Gap between chips in a row and also between rows: 8dp converted to pixels.
     */
    private final int mSpacing;
    private OnTagClickListener mOnTagClickListener;
    private OnTagCheckedChangedListener mOnTagCheckedChangedListener;
    private int mTagViewTextColorResId;
    private int mTagViewBackgroundResId;
    private float mTagViewTextSize;
    private boolean mDeleteMode;

    public PtTagListView(Context context) {
        this(context, null);
    }

    public PtTagListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpacing = dp(8);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        mOnTagClickListener = listener;
    }

    public void setOnTagCheckedChangedListener(OnTagCheckedChangedListener listener) {
        mOnTagCheckedChangedListener = listener;
    }

    public void setTagViewTextColorRes(int colorResId) {
        mTagViewTextColorResId = colorResId;
    }

    public void setTagViewBackgroundRes(int backgroundResId) {
        mTagViewBackgroundResId = backgroundResId;
    }

    public void setTagViewTextSize(float size) {
        mTagViewTextSize = size;
    }

    /**
     * In delete mode every deletable tag added afterwards shows a delete mark after its title.
     */
    public void setDeleteMode(boolean deleteMode) {
        mDeleteMode = deleteMode;
    }

    /**
     * Clears both the views and the model list first, so a second call replaces the chips instead
     * of appending; checkEnable applies to every chip in this call, while addTag(PtTag) always
     * adds a chip that cannot stay checked.
     */
    public void setTags(List<? extends PtTag> tags, boolean checkEnable) {
        removeAllViews();
        mTags.clear();
        for (PtTag tag : tags) {
            addTag(tag, checkEnable);
        }
    }

    public void addTag(PtTag tag) {
        addTag(tag, false);
    }

    private void addTag(PtTag tag, boolean checkEnable) {
        mTags.add(tag);
        PtTagView view = new PtTagView(getContext());
        view.setTag(tag);
        // Delete mode is read only here, so switching it later leaves the text of existing chips
        // unchanged until the tags are set again.
        view.setText(mDeleteMode && tag.isDeleteEnable() ? tag.getTitle() + DELETE_MARK : tag.getTitle());
        // Clears the Button minimum sizes so a short title gives a chip no larger than its text
        // plus padding.
        view.setMinWidth(0);
        view.setMinimumWidth(0);
        view.setMinHeight(0);
        view.setMinimumHeight(0);
        if (mTagViewBackgroundResId != 0) {
            view.setBackgroundResource(mTagViewBackgroundResId);
        } else {
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setStroke(dp(1), Color.LTGRAY);
            background.setCornerRadius(dp(12));
            view.setBackgroundDrawable(background);
        }
        // After the background, which may replace the padding with its own.
        view.setPadding(dp(10), dp(4), dp(10), dp(4));
        // A zero resource id or a size that is not positive keeps the chip's default text colour
        // or text size.
        if (mTagViewTextColorResId != 0) {
            view.setTextColor(getResources().getColor(mTagViewTextColorResId));
        }
        if (mTagViewTextSize > 0) {
            view.setTextSize(mTagViewTextSize);
        }
        // Check enable is set before the checked state because PtTagView ignores setChecked while
        // checking is disabled; the listeners are attached last so restoring tag.isChecked() does
        // not fire onCheckedChanged.
        view.setCheckEnable(checkEnable);
        view.setChecked(tag.isChecked());
        view.setOnClickListener(this);
        view.setOnCheckedChangeListener(this);
        addView(view);
    }

    public void removeTag(PtTag tag) {
        // Both lookups match by equals, which PtTag leaves as identity, so the caller must pass
        // the same instance that was added.
        mTags.remove(tag);
        View view = getViewByTag(tag);
        if (view != null) {
            removeView(view);
        }
    }

    public List<PtTag> getTags() {
        // Returns the internal list itself, so changes made through it do not touch the views.
        return mTags;
    }

    public View getViewByTag(PtTag tag) {
        return findViewWithTag(tag);
    }

    @Override
    public void onClick(View v) {
        if (mOnTagClickListener != null) {
            mOnTagClickListener.onTagClick((PtTagView) v, (PtTag) v.getTag());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The view tag set in addTag is the PtTag, so the model's checked state follows the chip
        // before any listener sees it.
        PtTag tag = (PtTag) buttonView.getTag();
        tag.setChecked(isChecked);
        if (mOnTagCheckedChangedListener != null) {
            mOnTagCheckedChangedListener.onTagCheckedChanged((PtTagView) buttonView, tag);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit, every chip stays on one row; otherwise the limit is the content
        // width inside the padding.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int x = 0, rowHeight = 0, height = 0, usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childWidthSpec, childHeightSpec);
            int w = child.getMeasuredWidth();
            // A chip wraps only if its row already holds a chip (x > 0), so an oversized first
            // chip never leaves an empty row. Example with maxWidth 300 and spacing 16: widths
            // 120, 120 and 100 give x of 136 and then 272; 272 + 100 > 300, so the third chip
            // starts row two.
            if (x > 0 && x + w > maxWidth) {
                height += rowHeight + mSpacing;
                x = 0;
                rowHeight = 0;
            }
            x += w;
            // Used width is taken before the trailing spacing is added, so the gap after the last
            // chip does not widen the view.
            usedWidth = Math.max(usedWidth, x);
            x += mSpacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        height += rowHeight;
        setMeasuredDimension(resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the same wrap rule as onMeasure, offset by the padding; changing one without the
        // other lets chips fall outside the measured height.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > maxRight) {
                y += rowHeight + mSpacing;
                x = getPaddingLeft();
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + mSpacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: at density 1.5, dp(8) is 12.5, truncated to 12, and dp(1)
        // is exactly 2.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
