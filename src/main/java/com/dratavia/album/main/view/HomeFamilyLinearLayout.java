/*
 * Custom ViewGroup that lays family avatars out in one row of fixed-size cells. setFamilyItems
 * replaces every child with one RoundImageView per item. Cell size comes from the head_more
 * drawable's intrinsic size, with 18 px added to the width. onLayout places only as many children
 * as fit the width. When there are more, the last cell that fits shows head_more instead of its
 * avatar and the rest are not laid out. Every avatar tap calls the same listener with no
 * arguments.
 */
package com.dratavia.album.main.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.R;
import com.dratavia.album.child.bean.FamilyItem;
import com.dratavia.album.child.bean.RelationItem;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.widget.rounder.RoundImageView;

import java.util.ArrayList;

public class HomeFamilyLinearLayout extends ViewGroup {

	private Drawable mDefaultDrawable;
	private int mImageViewWidth, mImageViewHeight;
	private ArrayList<FamilyItem> familyItems;

	private OnAvatarOnClickListener mOnAvatarOnClickListener;

	public HomeFamilyLinearLayout(Context context) {
		super(context);
		init();
	}

	public HomeFamilyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HomeFamilyLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public interface OnAvatarOnClickListener{
		void onClick();
	}

	public void setOnAvatarOnClickListener(OnAvatarOnClickListener listener){
		mOnAvatarOnClickListener = listener;
	}

	void init(){
		mDefaultDrawable = getResources().getDrawable(R.drawable.head_more);
		// For example, a 60 px wide drawable gives 78 px cells; the height is the drawable height
		// unchanged.
		mImageViewWidth = mDefaultDrawable.getIntrinsicWidth()+18;
		mImageViewHeight = mDefaultDrawable.getIntrinsicHeight();
	}

	public ArrayList<FamilyItem> getFamilyItems() {
		return familyItems;
	}

	/**
	 * Replaces the avatars shown with one view per item.
	 */
	public void setFamilyItems(ArrayList<FamilyItem> familyItems) {
		this.familyItems = familyItems;
		removeAllViews();
		loadAvatars(familyItems);
	}

	private void loadAvatars(ArrayList<FamilyItem> familyItems) {
		if (null != familyItems){
			addAvatars(familyItems, familyItems.size());
		}
	}

	private void addAvatars(ArrayList<FamilyItem> familyItems, int size) {
		for (int i = 0; i < size; i++) {
			addImageView(familyItems.get(i));
		}
	}

	private void addImageView(FamilyItem item) {
		RoundImageView imageView = new RoundImageView(getContext());

		// These params are used only for their size; onMeasure and onLayout below size children
		// from the cell values.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mImageViewWidth, mImageViewHeight);
		imageView.setLayoutParams(lp);
		// Avatars for items that are not connected get a half-transparent white cover.
		if (!item.isConnected()){
			imageView.setCoverColor(getResources().getColor(R.color.white_half_transparent));
		}

		// An empty avatar URI shows the image chosen for the item's relation tag.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(RelationItem.Tag.getResIdByTag(item.getTag()))
				.showImageOnLoading(BitmapHelper.getLoadingDrawable())
				.showImageOnFail(BitmapHelper.getLoadingDrawable())
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.build();
		ImageLoader.getInstance().displayImage(item.getAvatar(), imageView, options);
		// The click passes no item, so the receiver cannot tell which avatar was tapped.
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnAvatarOnClickListener!=null){
					mOnAvatarOnClickListener.onClick();
				}
			}
		});
		addView(imageView);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST lets a child be smaller than the cell but never larger.
		int cellWidthSpec = MeasureSpec.makeMeasureSpec(mImageViewWidth,
				MeasureSpec.AT_MOST);
		int cellHeightSpec = MeasureSpec.makeMeasureSpec(mImageViewHeight,
				MeasureSpec.AT_MOST);

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View childView = getChildAt(i);
			childView.measure(cellWidthSpec, cellHeightSpec);
		}

		// The wanted width is one cell per child, for example 5 × 78 = 390 px, clamped by
		// resolveSize to what the parent allows.
		setMeasuredDimension(
				resolveSize(mImageViewWidth * count, widthMeasureSpec),
				resolveSize(mImageViewHeight, heightMeasureSpec));

	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cellWidth = mImageViewWidth;
		int cellHeight = mImageViewHeight;
		// Integer division drops a partial cell; for example, 300 / 78 gives 3 columns.
		int columns = (r - l) / cellWidth;
		if (columns < 0) {
			columns = 1;
		}

		int x = 0;
		// y stays 0, so everything sits in one row.
		int y = 0;

		int count = getChildCount();
		int size = count>columns?columns:count;

		for (int i = 0; i < size; i++) {
			View childView = getChildAt(i);
			// With 5 children and 3 columns, children 0 and 1 show avatars, child 2 shows
			// head_more, and children 3 and 4 are never placed.
			if (i==size-1&&count>columns) {
				ImageView iv = (ImageView) childView;
				iv.setImageDrawable(mDefaultDrawable);
			}
			int childWidth = childView.getMeasuredWidth();
			int childHeight = childView.getMeasuredHeight();

			// Centers the child inside its cell when it measured smaller than the cell.
			int cl = x + (cellWidth - childWidth) / 2;
			int ct = y + (cellHeight - childHeight) / 2;
			int cr = cl + childWidth;
			int cb = ct + childHeight;

			//调整间距
			childView.layout(cl, ct, cr+10, cb);

			// Cells advance by cellWidth only, so the extra 10 px a child gets in layout overlaps
			// the next cell.
			x += cellWidth;
		}

	}

}
