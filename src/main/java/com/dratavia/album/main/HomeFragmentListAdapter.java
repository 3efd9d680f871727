/*
 * Supplies the rows of a list from an in-memory list of AlbumListItem that callers fill with
 * addData and empty with clearData. getView picks one of three layouts from the item's album_id: a
 * placeholder row when it equals HomePageEmptyItem, a family row when it equals
 * HomePageFamilyItem, and otherwise an album row with pictures, time, owner, photo count and
 * labels. The placeholder row's tip TextView is kept in a field, so setPhotoSyncTips can change it
 * after the row is shown. setFamilyItems and setItemClickListener only store their values, which
 * are read the next time the matching row is drawn. Taps start other activities and pass Bundle
 * extras.
 */
package com.dratavia.album.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratavia.album.R;
import com.dratavia.album.child.ActivityChildSelectRelation;
import com.dratavia.album.child.ActivityFamily;
import com.dratavia.album.child.bean.FamilyItem;
import com.dratavia.album.dialog.TagManagerDialog;
import com.dratavia.album.main.bean.AlbumListItem;
import com.dratavia.album.main.view.HomeFamilyLinearLayout;
import com.dratavia.album.main.view.MultiPhotoListItemView;
import com.dratavia.album.tag.ActivityTagAlbumPhotoList;
import com.dratavia.album.tinyalbum.ActivityTinyAlbum;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.util.UmengTouchEvent;
import com.dratavia.album.widget.pttag.PtTag;
import com.dratavia.album.widget.pttag.PtTagListView;
import com.dratavia.album.widget.pttag.PtTagView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class HomeFragmentListAdapter extends BaseAdapter {

	/**
	 * Rows in display order. getData returns this same list, so a caller that changes it changes
	 * the adapter's rows directly.
	 */
	private ArrayList<AlbumListItem> mList = new ArrayList<AlbumListItem>();

	private Activity mActivity;

	/**
	 * The same object as mActivity, used where only a Context is needed: inflating layouts,
	 * analytics events and the tag dialog.
	 */
	private Context mContext;

	/**
	 * Members shown in the family row; null or empty leaves that view as inflated.
	 */
	private ArrayList<FamilyItem> familyItems;

	/**
	 * Tip text for the placeholder row; it stays null until setPhotoSyncTips is called.
	 */
	private String upload_or_sync_photo_tips;


	public HomeFragmentListAdapter(Activity activity) {
		mActivity = activity;
		mContext = activity;
	}

	public void setFamilyItems(ArrayList<FamilyItem> familyItems) {
		this.familyItems = familyItems;
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public AlbumListItem getItem(int position) {
		// Returns null only for an empty list; an out-of-range position on a non-empty list
		// throws.
		return mList.size() > 0 ? mList.get(position) : null;
	}

	/**
	 * Empty text stores the default tip but leaves a tip already on screen unchanged, because the
	 * update needs non-empty text. For example, setPhotoSyncTips("") after the row is shown keeps
	 * the old wording, and only a newly inflated placeholder shows the default.
	 */
	public void setPhotoSyncTips(String text) {
		upload_or_sync_photo_tips = !StringHelper.isEmpty(text) ? text : "马上上传照片";
		if (tv_upload_or_sync_photo != null && !StringHelper.isEmpty(text)) {
			tv_upload_or_sync_photo.setText(upload_or_sync_photo_tips);
		}
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever rows are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final AlbumListItem item = getItem(position);
		if (item != null) {
			// Placeholder row: it is inflated fresh on every call, ignoring convertView, and its
			// tip view replaces the one saved in the field.
			if (item.album_id != null && MainAlbumConstants.HomePageEmptyItem.equals(item.album_id)) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_home_page_baby_photo_empty_item, null);
				LinearLayout baby_icon_nophoto_ll = (LinearLayout) convertView.findViewById(R.id.baby_icon_nophoto_ll);
				tv_upload_or_sync_photo = (TextView) convertView.findViewById(R.id.tv_upload_or_sync_photo);
				tv_upload_or_sync_photo.setText(upload_or_sync_photo_tips);

				// The listener is read when the row is bound, so setItemClickListener must run
				// before this row is drawn for the tap to reach it.
				baby_icon_nophoto_ll.setOnClickListener(itemClickListener);
			} else if (item.album_id != null && MainAlbumConstants.HomePageFamilyItem.equals(item.album_id)) {
				// Family row: it is also inflated anew on each call, and taps on an avatar or on
				// the row both open the family screen.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_album_home_family, null);
				final HomeFamilyLinearLayout relation_content = (HomeFamilyLinearLayout) convertView.findViewById(R.id.relation_content);

				relation_content.setOnAvatarOnClickListener(new HomeFamilyLinearLayout.OnAvatarOnClickListener() {
					@Override
					public void onClick() {
						ActivityHelper.startActivity(mActivity, ActivityFamily.class);
					}
				});

				relation_content.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityHelper.startActivity(mActivity, ActivityFamily.class);
					}
				});

				TextView btn_invite_family = (TextView) convertView.findViewById(R.id.btn_invite_family);
				if(familyItems != null && familyItems.size() > 0){
					relation_content.setFamilyItems(familyItems);
				}
				btn_invite_family.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						// This flag opens the relation-select screen in invitation mode.
						bundle.putBoolean("isInvited", true);
						ActivityHelper.startActivity(mActivity, ActivityChildSelectRelation.class, bundle);
					}
				});
			} else {
				// convertView is reused only if it carries a tag. The placeholder and family views
				// never set one, so when recycled into an album row they are replaced by a fresh
				// inflation here.
				holder = new ViewHolder();
				if (convertView == null || convertView.getTag() == null) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_home_fragment_list_item, null);
					holder.content_ll = (LinearLayout) convertView.findViewById(R.id.content_ll);
					holder.story_view = (LinearLayout) convertView.findViewById(R.id.story_view);
					holder.home_page_time_name_tv = (TextView) convertView.findViewById(R.id.home_page_time_name_tv);
					holder.home_page_time_tv = (TextView) convertView.findViewById(R.id.home_page_time_tv);
					holder.home_page_owner_tv = (TextView) convertView.findViewById(R.id.home_page_owner_tv);
					holder.home_page_photo_number = (TextView) convertView.findViewById(R.id.home_page_photo_number);
					holder.story_tv = (TextView) convertView.findViewById(R.id.story_tv);
					holder.home_page_tag_btn = (Button) convertView.findViewById(R.id.home_page_tag_btn);
					holder.home_page_exist_tag_view = (PtTagListView) convertView.findViewById(R.id.home_page_exist_tag_view);
					holder.home_page_exist_tag_rl = (RelativeLayout) convertView.findViewById(R.id.home_page_exist_tag_rl);
					holder.multi_photo_list_item_view = (MultiPhotoListItemView) convertView.findViewById(R.id.multi_photo_list_item_view);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Every field is rebound on each call, because a recycled row still shows the
				// previous item's values.
				holder.multi_photo_list_item_view.setAlbumPicItem(item.albunPicItem);

				holder.home_page_time_name_tv.setText(item.timeName);
				holder.home_page_time_tv.setText(item.time);
				holder.home_page_owner_tv.setText("by " + item.owner);
				holder.home_page_photo_number.setText(item.photo_number);

				// Hidden first; it is shown again below only when the item has no labels.
				holder.home_page_tag_btn.setVisibility(View.GONE);
				// The listener captures this call's item, so a recycled row opens the dialog for
				// the album it now shows.
				holder.home_page_tag_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(mContext, UmengTouchEvent.HOME_ADDLABEL);
						TagManagerDialog dialog = new TagManagerDialog.Builder(mContext).setNegativeButton(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).Create(TagManagerDialog.TYPE_ALBUM, item.album_id);
						dialog.show();
					}
				});


				holder.home_page_exist_tag_view = (PtTagListView) convertView.findViewById(R.id.home_page_exist_tag_view);
				// The tag styling is applied again on every bind.
				holder.home_page_exist_tag_view.setTagViewTextColorRes(R.color.text_color_dark_888888);
				holder.home_page_exist_tag_view.setTagViewBackgroundRes(R.drawable.tag_home_bg);
				holder.home_page_exist_tag_view.setTagViewTextSize(12);
				if (item.label != null && item.label.size() > 0) {
					List<PtTag> tags = new ArrayList<PtTag>();
					// Each tag id is the label's index in item.label. Two labels get ids 0 and 1,
					// and that index is what a tag tap sends as tag_id.
					for (int i = 0; i < item.label.size(); i++) {
						PtTag tag = new PtTag();
						tag.setId(i);
						tag.setChecked(true);
						tag.setTitle(item.label.get(i));
						tags.add(tag);
					}
					holder.home_page_exist_tag_rl.setVisibility(View.VISIBLE);
					holder.home_page_tag_btn.setVisibility(View.GONE);
					holder.home_page_exist_tag_view.setTags(tags, false);

					holder.home_page_exist_tag_view.setOnTagClickListener(new PtTagListView.OnTagClickListener() {
						@Override
						public void onTagClick(PtTagView tag, PtTag mTagData) {
							Bundle bundle = new Bundle();
							bundle.putString("tag_name", mTagData.getTitle());
							bundle.putString("tag_id", String.valueOf(mTagData.getId()));
							ActivityHelper.startActivity(mActivity, ActivityTagAlbumPhotoList.class, bundle);
						}
					});
				} else {
					// With no labels, the label area is hidden and the add-label button is shown
					// in its place.
					holder.home_page_exist_tag_rl.setVisibility(View.GONE);
					holder.home_page_tag_btn.setVisibility(View.VISIBLE);
				}

				holder.content_ll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						// Opens the album screen with this item's id, time and time name, and with
						// useLocal set to true.
						bundle.putString("albumId", item.album_id);
						bundle.putString("album_date", item.time);
						bundle.putString("time_name", item.timeName);
						bundle.putBoolean("useLocal", true);
						ActivityHelper.startActivity(mActivity, ActivityTinyAlbum.class, bundle);
					}
				});
			}
		}
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		// Groups rows by picture count: 1 gives 1, 2 gives 2, 3 to 5 give 3, 6 or more give 6, and
		// an empty list gives 0. An item without a picture list, or a null item from an empty
		// adapter, gives -1. For example, seven pictures fall to the default branch and give 6.
		int result = 0;
		AlbumListItem item = getItem(position);
		if (item != null && item.albunPicItem != null) {
			int count = item.albunPicItem.size();
			switch (count) {
				case 1:
					result = 1;
					break;
				case 2:
					result = 2;
					break;
				case 3:
				case 4:
				case 5:
					result = 3;
					break;
				default:
					// six or more pictures share one type, an empty list gets 0
					result = count >= 6 ? 6 : 0;
					break;
			}
		} else {
			result = -1;
		}
		return result;
	}

	/**
	 * Appends without redrawing; the caller must call notifyDataSetChanged to show the new row.
	 */
	public void addData(AlbumListItem item) {
		if (mList != null) {
			mList.add(item);
		}
	}

	public List<AlbumListItem> getData() {
		return mList;
	}

	/**
	 * Empties the rows without redrawing; notifyDataSetChanged is still needed.
	 */
	public void clearData() {
		if (mList != null) {
			mList.clear();
		}
	}

	/**
	 * Caches an album row's child views. It is stored as the view's tag, so a recycled album row
	 * skips the findViewById lookups.
	 */
	class ViewHolder {
		public LinearLayout content_ll;
		public LinearLayout story_view;
		public TextView home_page_time_name_tv;
		public TextView home_page_time_tv;
		public TextView home_page_owner_tv;
		public TextView home_page_photo_number;
		public TextView story_tv;
		public Button home_page_tag_btn;
		
		public PtTagListView home_page_exist_tag_view;
		public RelativeLayout home_page_exist_tag_rl;
		public MultiPhotoListItemView multi_photo_list_item_view;
		
	}

	/**
	 * Set through setItemClickListener and used only by the placeholder row.
	 */
	private View.OnClickListener itemClickListener;

	/**
	 * Only forwards to the base class.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	public void setItemClickListener(View.OnClickListener clickListener){
		this.itemClickListener = clickListener;
	}


	/**
	 * Tip view of the most recently inflated placeholder row. It is null until that row is first
	 * drawn, and after recycling it can refer to a row that is no longer visible.
	 */
	private TextView tv_upload_or_sync_photo;
}
