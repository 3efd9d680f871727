/*
 * Inflates one avatar cell (round image, name and gender icon) into this LinearLayout and exposes
 * the three views as public fields for callers to fill in directly.
 */
package com.dratavia.album.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratavia.album.R;
import com.dratavia.album.widget.rounder.RoundImageView;

public class BabyHeaderIconView extends LinearLayout {

	/**
	 * Assigned by init in every constructor, so they are non-null once construction finishes.
	 */
	public RoundImageView header_icon_iv;
	public TextView header_icon_name_tv;
	public ImageView header_icon_gender_iv;

	public BabyHeaderIconView(Context context) {
		super(context);
		init();
	}

	public BabyHeaderIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BabyHeaderIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Passing this as the root attaches the layout's views as children, so findViewById can then
	 * find them.
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.layout_baby_header_icon_view, this);

		header_icon_iv = (RoundImageView) findViewById(R.id.header_icon_iv);
		header_icon_name_tv = (TextView) findViewById(R.id.header_icon_name_tv);
		header_icon_gender_iv = (ImageView) findViewById(R.id.header_icon_gender_iv);
	}

	/**
	 * 加一个宝宝
	 */
	public void setTypeAddBaby() {
		// The add cell uses the circle shape of RoundImageView.
		header_icon_iv.setType(RoundImageView.TYPE_CIRCLE);
	}
}
