/*
 * Builds a horizontal strip of baby avatar views from a list of BabyInfo entries. Callers fill the
 * list with removeAllBabyHeaderInfo and addBabyHeaderInfo, then call show, which rebuilds every
 * child. The entry matching the current baby id comes first with an 80 dp avatar, then the other
 * entries in list order, then the shared "add" view. Changes to the list appear only after show
 * runs. The select listener is attached while views are built, so it must be set before show,
 * while the add listener is applied to the add view at once.
 */
package com.dratavia.album.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.R;
import com.dratavia.album.main.bean.RequestSideMoreInfo;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.util.DisplayHelper;

import java.util.ArrayList;

public class BabyHeaderIconCollectionView extends LinearLayout {

	/**
	 * Created once in init and re-added at the end of every show. removeAllViews detaches it
	 * first, so adding it again does not fail for already having a parent.
	 */
	private BabyHeaderIconView mAddView;

	/**
	 * mSelectChildClickListener is read only inside addBabyHeaderView, so setting it later does
	 * not reach views already shown.
	 */
	private View.OnClickListener mSelectChildClickListener,
			mAddChildClickListener;

	private ArrayList<RequestSideMoreInfo.SideMoreInfo.BabyInfo> mBabyInfoArray;

	public BabyHeaderIconCollectionView(Context context) {
		super(context);
		init();
	}

	public BabyHeaderIconCollectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BabyHeaderIconCollectionView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		mBabyInfoArray = new ArrayList<RequestSideMoreInfo.SideMoreInfo.BabyInfo>();
		mAddView = new BabyHeaderIconView(getContext());
		mAddView.header_icon_name_tv.setText("添加...");
		mAddView.header_icon_gender_iv.setVisibility(GONE);
		mAddView.setTypeAddBaby();
		mAddView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void removeAllBabyHeaderInfo() {
		mBabyInfoArray.clear();
	}

	public void addBabyHeaderInfo(
			RequestSideMoreInfo.SideMoreInfo.BabyInfo babyInfo) {
		mBabyInfoArray.add(babyInfo);
	}

	public void show() {
		removeAllViews();
		// The first pass places only the first entry whose id matches the current baby, because of
		// the break; if none matches, no avatar is enlarged.
		for (int i = 0; i < mBabyInfoArray.size(); i++) {
			RequestSideMoreInfo.SideMoreInfo.BabyInfo babyInfo = mBabyInfoArray
					.get(i);
			// babyInfo.id must be non-null, or equals throws.
			if (babyInfo.id.equals(BabyInfoUtil.getCurBabyId())) {
				addBabyHeaderView(mBabyInfoArray.get(i), true);
				break;
			}
		}
		for (int i = 0; i < mBabyInfoArray.size(); i++) {
			RequestSideMoreInfo.SideMoreInfo.BabyInfo babyInfo = mBabyInfoArray
					.get(i);
			// The second pass skips every entry with the current id, so repeats are dropped. For
			// example, ids [a, b, a] with current a give a (large), b, then the add view.
			if (!babyInfo.id.equals(BabyInfoUtil.getCurBabyId())) {
				addBabyHeaderView(mBabyInfoArray.get(i), false);
			}
		}
		addView(mAddView);
	}

	private void addBabyHeaderView(
			RequestSideMoreInfo.SideMoreInfo.BabyInfo babyInfo,
			boolean isCurrentUser) {
		BabyHeaderIconView childView = new BabyHeaderIconView(getContext());
		if (isCurrentUser) {
			// Only the image is enlarged to 80 dp square; the name and gender views keep their
			// layout sizes.
			childView.header_icon_iv.setLayoutParams(new LayoutParams(DisplayHelper.dipTopx(80), DisplayHelper.dipTopx(80)));
		}
		ImageLoader.getInstance().displayImage(babyInfo.avatar,
				childView.header_icon_iv,
				BitmapHelper.getImageLoaderOptions(true, null));
		childView.header_icon_name_tv.setText(babyInfo.name);
		childView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Values other than "M", "F" and "U" leave the gender icon as inflated; a null sex throws.
		if (babyInfo.sex.equals("M")) {
			childView.header_icon_gender_iv
					.setImageResource(R.drawable.all_icon_boy_border);
		} else if (babyInfo.sex.equals("F")) {
			childView.header_icon_gender_iv
					.setImageResource(R.drawable.all_icon_girl_border);
		} else if (babyInfo.sex.equals("U")) {
			childView.header_icon_gender_iv
					.setImageResource(R.drawable.all_icon_unknow_border);
		}

		// The tag carries the BabyInfo so the shared listener can tell which baby was tapped
		// through v.getTag().
		if (mSelectChildClickListener != null) {
			childView.setTag(babyInfo);
			childView.setOnClickListener(mSelectChildClickListener);
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Bottom gravity lines the smaller avatars up with the enlarged current one along their
		// lower edge.
		params.gravity = Gravity.BOTTOM;

		addView(childView, params);
	}

	public void setAddChildClickListener(View.OnClickListener listener) {
		mAddChildClickListener = listener;
		// mAddView is set in init, so the listener takes effect right away and survives later show
		// calls.
		if (mAddView != null) {
			mAddView.setOnClickListener(mAddChildClickListener);
		}
	}

	public void setSelectChildClickListener(View.OnClickListener listener) {
		mSelectChildClickListener = listener;
	}
}
