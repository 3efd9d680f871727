/*
 * Binds each stored inbox message to a list row: relation icon, text, a short date, a red dot
 * while unread, and the baby's picture. getView inflates a row only when no recycled view is given
 * and caches its child views in a ViewHolder stored as the view tag. setData then fills every
 * field on each call, so a recycled row never keeps values from an earlier message.
 */
package com.dratavia.album.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.R;
import com.dratavia.album.base.PtBaseAdapter;
import com.dratavia.album.child.bean.RelationItem;
import com.dratavia.album.db.tables.InMessage;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.util.DateUtil;

import java.util.List;

public class InMessageAdapter extends PtBaseAdapter<InMessage> {

	/**
	 * Image-loader options for baby pictures: the loading drawable also stands in on failure, and
	 * RGB_565 halves bitmap memory.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(BitmapHelper.getLoadingDrawable())
			.showImageOnFail(BitmapHelper.getLoadingDrawable())
			.considerExifParams(true).cacheInMemory(true).cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	public InMessageAdapter(Context context, List<InMessage> datalist) {
		super(context, datalist);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.activity_message_item, null);
			holder.relation_icon = (ImageView) convertView
					.findViewById(R.id.relation_icon);
			holder.content = (TextView) convertView
					.findViewById(R.id.message_content);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.readed = (ImageView) convertView.findViewById(R.id.readed);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.action = (Button) convertView.findViewById(R.id.action);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		InMessage item = getItem(position);
		setData(holder, item);

		return convertView;
	}

	private void setData(ViewHolder holder, InMessage item) {

		String relation_icon = item.getHeader_photo();

		// header_photo holds a tag that maps to a drawable resource; a result of 0 or less means
		// no match, and the icon is cleared.
		int resId = RelationItem.Tag.getResIdByTag(relation_icon);

		if (resId > 0) {
			holder.relation_icon.setImageResource(resId);
		} else {
			holder.relation_icon.setImageDrawable(null);
		}

		holder.content.setText(item.getMessage_content());
		holder.time.setText(dealMessageTime(item.getCreatetime()));

		boolean isReaded = (item.getIsread() == 1);
		if (isReaded) {
			holder.readed.setVisibility(View.GONE);
		} else {
			// Unread rows show a red circle of size 20 built by BitmapHelper.
			holder.readed.setVisibility(View.VISIBLE);
			holder.readed.setImageBitmap(BitmapHelper.getCircleBitmap(Color.RED,
					20));
		}

		String icon = item.getBaby_picture();
		// Only a null picture hides the icon; an empty string still goes to the image loader.
		if (icon != null) {
			holder.icon.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(item.getBaby_picture(),
					holder.icon, options);
		} else {
			holder.icon.setVisibility(View.GONE);
		}
	}

	/**
	 * Formats the creation time relative to now. A year earlier than the current one gives
	 * "yy.MM.dd", a DateUtil.getDay match with today gives the localized today string, and
	 * anything else gives "MM.dd".
	 */
	String dealMessageTime(long createTime) {

		long currentTime = System.currentTimeMillis();

		String date_time;
		if (DateUtil.getYear(createTime) < DateUtil.getYear(currentTime)) {
			date_time = DateUtil.getDate(createTime, "yy.MM.dd");
		} else if (DateUtil.getDay(createTime) == DateUtil
				.getDay(currentTime)) {
			date_time = mContext.getString(R.string.today_string);
		} else {
			date_time = DateUtil.getDate(createTime, "MM.dd");
		}

		return date_time;
	}

	class ViewHolder {
		public ImageView relation_icon;
		public TextView content;
		public TextView time;
		public ImageView icon;
		public Button action;
		public ImageView readed;
	}

}
