/*
 * Arranges an album's photos inside one list row as a fixed grid chosen by photo count: one full
 * image, two side by side, one large image with two stacked on its right (three to five photos),
 * or two rows of three (six or more). setAlbumPicItem must run first, since it stores the list and
 * creates one ImageView child per grid slot. onMeasure then derives square cell sizes from the
 * available width, and onLayout places each child and starts its image load. The cell size fields
 * are shared state, written by measure and read by layout.
 */
package com.dratavia.album.main.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dratavia.album.main.bean.AlbumListItem;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.util.CommonUtils;
import com.dratavia.album.util.DisplayHelper;

import java.util.ArrayList;

public class MultiPhotoListItemView extends ViewGroup {

	private int mType;
	private Context mContext;
	/**
	 * Cell size in pixels, written by onMeasure for the two, three and six layouts and read by
	 * onLayout.
	 */
	int mCellWidth;
	int mCellHeight;
	int mCellPadding;
	public ArrayList<AlbumListItem.AlbunPicItem> mAlbumPicItem;
	/**
	 * The loading drawable is also shown on failure, images are cached in memory and on disk, and
	 * RGB_565 uses two bytes per pixel instead of four.
	 */
	DisplayImageOptions options;

	public MultiPhotoListItemView(Context context) {
		this(context, null);
	}

	public MultiPhotoListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init() {
		mCellPadding = DisplayHelper.dipTopx(2.0F);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(BitmapHelper.getLoadingDrawable())
				.considerExifParams(true)
				.showImageOnFail(BitmapHelper.getLoadingDrawable())
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public void setAlbumPicItem(ArrayList<AlbumListItem.AlbunPicItem> aAlbumPicItem) {
		mAlbumPicItem = aAlbumPicItem;

		// Children are rebuilt so their count equals the layout type, and fresh views carry no
		// "true" tag, so the new photos load.
		removeAllViews();

		for (int i = 0, type = getItemViewType(); i < type; i++) {
			ImageView imgView = new ImageView(this.mContext);
			addView(imgView);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = getDefaultSize(getSuggestedMinimumWidth(),
				widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);

		switch(getItemViewType()) {
			case 1:
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
				break;
			case 2:
				// Example: width 300 px and padding 6 px give (300 − 6) / 2 = 147 px square cells
				// in one row.
				mCellWidth = (width - mCellPadding) / 2;
				mCellHeight = mCellWidth;
				height = mCellHeight;

				heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
				break;
			case 3:
			case 6:
				// Example: width 300 px and padding 6 px give 96 px cells and a height of 96 × 2 +
				// 6 = 198 px for two rows.
				mCellWidth = (width - mCellPadding * 2) / 3;
				mCellHeight = mCellWidth;
				height = mCellHeight * 2 + mCellPadding;

				heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
				break;
		}

		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;

		if (getItemViewType() == 1) {
			ImageView imgView = (ImageView) getChildAt(0);
			imgView.layout(0, 0, width, height);
			imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			loadImage(imgView, CommonUtils.getItemImageUrl(mAlbumPicItem.get(0).picUrl));
		} else if (getItemViewType() == 2) {
			// 设置图片位置
			int x = 0;
			int y = 0;

			for (int i = 0; i < 2; i++) {
				ImageView imgView = (ImageView) getChildAt(i);
				imgView.layout(x, y, x + mCellWidth, y + mCellHeight);
				imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				loadImage(imgView, CommonUtils.getItemImageUrl(mAlbumPicItem.get(i).picUrl));

				x += (mCellWidth + mCellPadding);
			}
		} else if (getItemViewType() == 6) {
			// 设置图片位置
			int x = 0;
			int y = 0;

			for (int i = 0; i < 6; i++) {
				ImageView imgView = (ImageView) getChildAt(i);
				imgView.layout(x, y, x + mCellWidth, y + mCellHeight);
				imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				loadImage(imgView, CommonUtils.getItemImageUrl(mAlbumPicItem.get(i).picUrl));

				// After every third cell x resets and y moves down a row, so indexes 0–2 sit on
				// top and 3–5 below; photos past the sixth are not shown.
				if ((i+1)%3 == 0) {
					x = 0;
					y += (mCellHeight + mCellPadding);
				} else {
					x += (mCellWidth + mCellPadding);
				}
			}
		} else if (getItemViewType() == 3) {
			// 设置图片位置
			int x = 0;
			int y = 0;

			{
				ImageView imgView = (ImageView) getChildAt(0);
				// The first photo covers two cells plus the gap in each direction: 198 × 198 px
				// with the numbers above.
				imgView.layout(x, y, x + mCellWidth + mCellWidth + mCellPadding, y + mCellHeight + mCellHeight + mCellPadding);
				imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				loadImage(imgView, CommonUtils.getItemImageUrl(mAlbumPicItem.get(0).picUrl));
			}

			// x skips the large image and one gap, 198 + 6 = 204, so the right column ends at 204
			// + 96 = 300.
			x += (mCellWidth + mCellWidth + mCellPadding);
			x += mCellPadding;
			{
				ImageView imgView = (ImageView) getChildAt(1);
				imgView.layout(x, y, x + mCellWidth, y + mCellHeight);
				imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				loadImage(imgView, CommonUtils.getItemImageUrl(mAlbumPicItem.get(1).picUrl));
			}

			y += (mCellHeight + mCellPadding);
			{
				ImageView imgView = (ImageView) getChildAt(2);
				imgView.layout(x, y, x + mCellWidth, y + mCellHeight);
				imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				loadImage(imgView, CommonUtils.getItemImageUrl(mAlbumPicItem.get(2).picUrl));
			}
		}
	}

	/**
	 * Completed loads tag the view "true", so repeated layout passes skip it; failed or cancelled
	 * loads stay untagged and are retried on the next layout.
	 */
	void loadImage(ImageView view, String url) {
		// 已加载完成的图片打上 "true" 标记，不再重复加载
		if ((view.getTag() == null) || !view.getTag().equals("true")) {
			ImageLoader.getInstance().displayImage(url, view, options,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View targetView) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View targetView,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View targetView,
								Bitmap loadedImage) {
							targetView.setTag("true");
						}

						@Override
						public void onLoadingCancelled(String imageUri, View targetView) {
						}
					});
		}
	}

	/**
	 * Counts 1 and 2 map to themselves, 3 to 5 map to 3, 6 or more map to 6, and 0 maps to 0,
	 * which adds no children.
	 */
	public int getItemViewType() {
		int num = mAlbumPicItem.size();

		if (num == 1) {
			return 1;
		}

		if (num == 2) {
			return 2;
		}

		if (num >= 3 && num < 6) {
			return 3;
		}

		if (num >= 6) {
			return 6;
		}

		return 0;
	}
}
