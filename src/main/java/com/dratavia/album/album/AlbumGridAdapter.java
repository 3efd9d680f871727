/*
 * Backs a sticky-header photo grid in which each cell shows a local image file or a generated
 * camera tile, and each header shows its section's date with a select-all button. All cells and
 * headers read one shared item list, and the section value on each item groups cells under a
 * header through getHeaderId. Selection state lives on the items themselves: the header's click
 * handler changes it in place, asks the callback to refresh the count, then redraws.
 * setMultiSelect decides whether selection marks, upload labels and the select-all button are
 * shown, and the uploaded state comes from matching file head hashes against the local records.
 */
package com.dratavia.album.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.R;
import com.dratavia.album.album.bean.PhotoGridItem;
import com.dratavia.album.album.view.GridImageView;
import com.dratavia.album.db.FileUploadDBHelper;
import com.dratavia.album.db.tables.FileInfo;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.util.CommonUtils;
import com.dratavia.album.util.DateUtil;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.util.UmengTouchEvent;
import com.dratavia.album.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

public class AlbumGridAdapter extends BaseAdapter implements
		StickyGridHeadersSimpleAdapter {

	/**
	 * Items are read by position, and the header click handler changes their selected and section
	 * flags in place.
	 */
	private List<PhotoGridItem> list;
	private Context mContext;
	private LayoutInflater mInflater;
	private Point mPoint = new Point(0, 0);// 用来封装ImageView的宽和高的对象
	private UpdateCallback callback;
	private GridView mGridView;
	/**
	 * Rebuilt on every getView call, depending on whether the cell is the camera tile.
	 */
	DisplayImageOptions options;
	/**
	 * Read on every bind, so a change made through setMultiSelect shows only after the grid
	 * redraws.
	 */
	private boolean isMultiSelect;
	/**
	 * Records searched by checkIsUploaded; if this is null or empty, no cell is marked as
	 * uploaded.
	 */
	private List<FileInfo> localPhotoList;

	public AlbumGridAdapter(Context c, List<PhotoGridItem> list,
			GridView mGridView, UpdateCallback callback,
			List<FileInfo> localPhotoList) {
		mContext = c;
		this.list = list;
		mInflater = LayoutInflater.from(c);
		this.mGridView = mGridView;
		this.callback = callback;
		this.localPhotoList = localPhotoList;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder mViewHolder;
		final String path = list.get(position).getPath();

		// Recycled cells reuse the holder stored as their tag, so every visibility below is set on
		// each branch to clear what the previous position left behind.
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.layout_album_select_grid_item, parent, false);
			mViewHolder.mImageView = (GridImageView) convertView
					.findViewById(R.id.grid_item);
			mViewHolder.mSelectView = (ImageView) convertView
					.findViewById(R.id.selector_album);
			mViewHolder.selected_background = convertView
					.findViewById(R.id.selected_background);
			mViewHolder.upload_success_tv = (TextView) convertView
					.findViewById(R.id.upload_success_tv);

			convertView.setTag(mViewHolder);
			// Registered only when a view is inflated, so each view gets the listener once.
			mViewHolder.mImageView
					.setOnMeasureListener(new GridImageView.OnMeasureListener() {

						@Override
						public void onMeasureSize(int width, int height) {
							mPoint.set(width, height);
						}
					});

		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		if (isMultiSelect) {
			mViewHolder.mSelectView.setVisibility(View.VISIBLE);

			if (list.get(position).isSelected()) {
				mViewHolder.mSelectView.setSelected(true);
				mViewHolder.selected_background.setVisibility(View.VISIBLE);

			} else {
				mViewHolder.mSelectView.setSelected(false);
				mViewHolder.selected_background.setVisibility(View.INVISIBLE);

			}

			// An uploaded file keeps the overlay visible even when it is not selected, overriding
			// the INVISIBLE set just above.
			if (checkIsUploaded(path)) {
				mViewHolder.selected_background.setVisibility(View.VISIBLE);
				mViewHolder.upload_success_tv.setVisibility(View.VISIBLE);

			} else {

				mViewHolder.upload_success_tv.setVisibility(View.INVISIBLE);
			}

		} else {
			mViewHolder.mSelectView.setVisibility(View.INVISIBLE);
			mViewHolder.selected_background.setVisibility(View.INVISIBLE);
			mViewHolder.upload_success_tv.setVisibility(View.INVISIBLE);
		}

		mViewHolder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mViewHolder.mImageView.setTag(path);
		// The camera item loads no file: it passes a null URI with options built from a freshly
		// drawn camera tile, and its selection mark is hidden even in multi-select mode.
		if (ActivityAlbumPhotoSelect.IS_CAMERA_ICON.equals(path)) {

			Drawable drawable = new BitmapDrawable(mContext.getResources(),
					getCameraIon());
			options = BitmapHelper.getImageLoaderOptions(true, drawable);
			ImageLoader.getInstance().displayImage(null,
					mViewHolder.mImageView, options);
			mViewHolder.mImageView.setVisibility(View.VISIBLE);
			mViewHolder.mSelectView.setVisibility(View.INVISIBLE);
		} else {
			options = BitmapHelper.getImageLoaderOptions(false, null);
			ImageLoader.getInstance().displayImage("file://" + path,
					mViewHolder.mImageView, options);
		}

		return convertView;
	}

	/**
	 * A missing file or an empty record list returns false without hashing; otherwise the file's
	 * head is hashed on every call, and the first record with an equal head hash and status 1
	 * returns true. Because this runs on every multi-select bind, the hashing repeats as the grid
	 * scrolls.
	 */
	boolean checkIsUploaded(String path) {
		if (localPhotoList == null || localPhotoList.size() == 0) {
			return false;
		}

		File file = new File(path);

		if (file.exists()) {

			String fileHash = CommonUtils.getFileHeadHash(file);

			for (FileInfo localItem : localPhotoList) {
				if (localItem.getHeadHash() != null
						&& localItem.getHeadHash().equals(fileHash)
						&& localItem.getStatus().equals(1)) {
					return true;
				}
			}
		}

		return false;

	}

	/**
	 * 生成白底居中的相机图标
	 * 
	 * @return
	 */
	private Bitmap getCameraIon() {

		// The icon is centred by offsetting it by half the leftover space: a 96-pixel icon lands
		// at (72, 72), and an icon wider than 240 gets a negative offset and is cropped.
		int w = 240, h = 240;

		// RGB_565 has no alpha channel, so the white fill gives an opaque background.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bitmap);

		Paint p = new Paint();
		p.setFlags(Paint.FILTER_BITMAP_FLAG);

		canvas.drawColor(Color.WHITE);

		Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.album_camera_icon);

		canvas.drawBitmap(bmp, (w - bmp.getWidth()) / 2,
				(h - bmp.getHeight()) / 2, p);

		return bitmap;

	}

	/**
	 * 用来盛放GridView中每一个Item中的所有控件
	 */
	public static class ViewHolder {

		// GridView中的每一个图片控件
		public GridImageView mImageView;
		// GridView中每一个Item中的选中图标控件
		public ImageView mSelectView;

		/**
		 * Overlay shown in multi-select mode for cells that are selected or already uploaded.
		 */
		public View selected_background;

		/**
		 * Label shown only when checkIsUploaded finds a matching record.
		 */
		public TextView upload_success_tv;
	}

	public static class HeaderViewHolder {

		public TextView tv_day;
		public TextView tv_week;// 星期
		public TextView select_all;
	}

	/**
	 * Lets the select-all handler compare the current selection count against the maximum, and ask
	 * the host to refresh its count text after selections change.
	 */
	public interface UpdateCallback {
		void updateTextView();

		int getSelectNum();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		final HeaderViewHolder mHeaderHolder;
		if (convertView == null) {
			mHeaderHolder = new HeaderViewHolder();
			convertView = mInflater.inflate(
					R.layout.layout_album_select_item_header, parent, false);

			mHeaderHolder.tv_day = (TextView) convertView
					.findViewById(R.id.day_tv);
			mHeaderHolder.tv_week = (TextView) convertView
					.findViewById(R.id.week_tv);
			mHeaderHolder.select_all = (TextView) convertView
					.findViewById(R.id.select_all);
			convertView.setTag(mHeaderHolder);
		} else {
			mHeaderHolder = (HeaderViewHolder) convertView.getTag();
		}

		// A date that starts with today's short date string is shown as 今天 with the full date
		// beside it; otherwise the date and its weekday are shown. An empty date leaves the
		// recycled header's old text in place.
		String date_str = list.get(position).getTime();
		if (!StringHelper.isEmpty(date_str)) {
			String week = DateUtil.getWeekSting(DateUtil.getDate(date_str));
			String curdate = DateUtil.getStringDateShort();
			if (date_str.startsWith(curdate)) {
				mHeaderHolder.tv_day.setText("今天");
				mHeaderHolder.tv_week
						.setText(" " + date_str + " (" + week + ")");
			} else {
				mHeaderHolder.tv_day.setText(date_str);
				mHeaderHolder.tv_week.setText(" (" + week + ")");
			}
		}
		if (isMultiSelect) {
			mHeaderHolder.select_all.setVisibility(View.VISIBLE);

		} else {
			mHeaderHolder.select_all.setVisibility(View.INVISIBLE);
		}
		// Captured as finals so the click listener acts on the section and toggle state this
		// header was bound with.
		final long headId = getHeaderId(position);
		// The button's label and its click action both follow this one item's section flag.
		final boolean sectionSelected = list.get(position).isSectionSelected();
		if (sectionSelected) {
			mHeaderHolder.select_all.setText(mContext
					.getString(R.string.select_all_cancle));
		} else {
			mHeaderHolder.select_all.setText(mContext
					.getString(R.string.select_all));
		}

		// Scans the whole list for any item in this section whose path lacks isCamera; if none is
		// found, the button is greyed out and made unclickable.
		boolean only_camera_item = true;
		for (int i = 0; i < list.size(); i++) {
			PhotoGridItem item = list.get(i);
			if (item.getSection() == headId
					&& !(item.getPath().contains("isCamera"))) {
				only_camera_item = false;
				break;
			}
		}

		if (only_camera_item) {
			mHeaderHolder.select_all.setTextColor(mContext.getResources()
					.getColor(R.color.grey_light));
			mHeaderHolder.select_all.setClickable(false);

		} else {
			mHeaderHolder.select_all.setTextColor(mContext.getResources()
					.getColor(R.color.blue));
			mHeaderHolder.select_all.setClickable(true);
		}

		// A new listener replaces the old one on every bind, so a recycled header never acts on
		// its previous section.
		mHeaderHolder.select_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				boolean need_update = false;

				// The analytics event is sent only when selecting, not when cancelling.
				if (!sectionSelected) {
					MobclickAgent.onEvent(mContext, UmengTouchEvent.CLICK_SELECTALL);
				}

				for (int i = 0; i < list.size(); i++) {
					PhotoGridItem item = list.get(i);
					if (item.getSection() == headId) {

						if (sectionSelected) {// 取消选中当前组
							item.setSelected(false);
							item.setSectionSelected(false);
							need_update = true;
						} else {// 全选

							// Before each item, the callback's count is checked against
							// MAX_SELECTED. Once the limit is reached, a toast shows and the loop
							// stops, so items already marked stay marked, and a stop on the very
							// first item leaves need_update false.
							if (callback.getSelectNum() >= ActivityAlbumPhotoSelect.MAX_SELECTED) {

								// 超过选择的最大值
								Toast.makeText(
										mContext,
										mContext.getResources().getString(
												R.string.select_all_to_max),
										Toast.LENGTH_SHORT).show();

								break;
							}

							// Camera items, and files the upload database reports as uploaded for
							// the current baby id, stay unselected. Every item in the section
							// still gets the section flag.
							if (!item.getPath().contains("isCamera")
									&& !FileUploadDBHelper.getInstance()
											.isUploadSuccess(
													BabyInfoUtil
															.getCurBabyId(),
													item.getPath())) {
								item.setSelected(true);
							} else {
								item.setSelected(false);
							}

							item.setSectionSelected(true);
							need_update = true;
						}

					}
				}

				// Redraws only if some item changed, and refreshes the count text before the grid
				// rebinds.
				if (need_update) {
					callback.updateTextView();
					notifyDataSetChanged();

				}
			}
		});

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Positions with equal section values share one header.
		return list.get(position).getSection();
	}

	public void setMultiSelect(boolean isMultiSelect) {
		this.isMultiSelect = isMultiSelect;
	}

}
