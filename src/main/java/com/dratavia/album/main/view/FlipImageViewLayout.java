/*
 * Shows a stack of swipeable picture cards. setImageUrls turns up to three URLs into
 * FlipRotateImageView children and queues the rest. When a card finishes its swipe-away animation,
 * it is removed, the next queued URL becomes a new card at the bottom, and the remove listener
 * gets the count still left, shown plus queued.
 */
package com.dratavia.album.main.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.R;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.util.DisplayHelper;

import java.util.LinkedList;

public class FlipImageViewLayout extends FrameLayout {
	private LinkedList<String> mImageUrls = new LinkedList<>();
	private Context context;
	private OnRemoveListener onRemoveListener;
	public FlipImageViewLayout(Context context) {
		super(context);
		this.context = context;
	}

	public FlipImageViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public FlipImageViewLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public void setonRemoveListener(OnRemoveListener listener) {
		onRemoveListener = listener;
	}

	public void setImageUrls(String[] urls) {
		// A null or empty array leaves the current cards and queue untouched.
		if (urls != null && urls.length > 0) {
			mImageUrls.clear();
			removeAllViews();
			for (int i = 0; i < urls.length; i++) {
				// With five URLs, three cards are built and two are queued. Each card is inserted
				// at index 0, so urls[0] ends up drawn last, on top.
				if (i < 3)
					AddImageView(urls[i]);
				else
					mImageUrls.add(urls[i]);
			}
		}
	}

	/**
	 * Only queues the URL; it is shown when a later swipe frees a slot. Empty URLs are ignored.
	 */
	public void AddImageUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			mImageUrls.add(url);
		}
	}

	void AddImageView(String url) {
		// An empty URL among the first three yields no card and is not queued, so fewer cards
		// appear.
		if (!TextUtils.isEmpty(url)) {
			FlipRotateImageView v = new FlipRotateImageView(context);
			// Square card four fifths of the screen width, for example 1080 px gives 864 px.
			int w = (int) (DisplayHelper.getScreenWidth() * 4.0F / 5.0F);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, w);
			lp.gravity = Gravity.CENTER;
			v.setLayoutParams(lp);
			v.setOnAnimationEndListener(getListener());
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.default_loading_pic)
					.showImageOnFail(BitmapHelper.getLoadingDrawable())
					.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
					.cacheOnDisk(true).considerExifParams(true).build();
			ImageLoader.getInstance().displayImage(url, v, options);
			addView(v, 0);
		}
	}

	private FlipRotateImageView.OnAnimationEndListener getListener() {
		return new FlipRotateImageView.OnAnimationEndListener() {
			@Override
			public void onAnimationEnd(View v) {
				removeView(v);
				// poll takes from the head, so queued URLs come in the order they were added.
				if (mImageUrls.size() > 0) {
					String url = mImageUrls.poll();
					AddImageView(url);
				}
				if (onRemoveListener!=null){
					// For example, 3 cards and 2 queued, after one swipe: 3 cards and 1 queued, so
					// 4 is reported.
					onRemoveListener.onRemoveEnd(getChildCount()+mImageUrls.size());
				}
			}
		};
	}
	public interface OnRemoveListener {
		void onRemoveEnd(int size);
	}
}
