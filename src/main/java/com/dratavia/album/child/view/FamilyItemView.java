/*
 * Shows one family member as a row inflated from layout_family_item, with a round avatar, a name,
 * a visit count, an admin badge and an unread badge. setFamilyItem binds a FamilyItem to these
 * views and loads the avatar through the shared ImageLoader, using the member's relation icon as
 * the empty-URI image. setFamilyItemSmall binds in the same way and then shrinks the avatar and
 * the unread badge. The child view fields are only assigned inside setFamilyItem, so it has to run
 * before anything else reads them.
 */
package com.dratavia.album.child.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.R;
import com.dratavia.album.child.bean.FamilyItem;
import com.dratavia.album.child.bean.RelationItem;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.util.DisplayHelper;
import com.dratavia.album.widget.rounder.RoundImageView;

public class FamilyItemView extends LinearLayout {

	private RoundImageView relation_icon;
	private ImageView admin_view;//管理员标识
	private ImageView relation_new;//未读标识
	private TextView relation_name;
	private TextView visit_num;
	
	public FamilyItemView(Context context) {
		this(context, null);
	}

	public FamilyItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating with this as the root adds the layout's children to this LinearLayout, so
		// findViewById on this view can find them.
		LayoutInflater.from(context).inflate(R.layout.layout_family_item, this);
	}
	
	public void setFamilyItem(FamilyItem item){
		relation_icon = (RoundImageView)this.findViewById(R.id.relation_icon);
		admin_view = (ImageView)this.findViewById(R.id.admin_view);
		relation_new = (ImageView)this.findViewById(R.id.relation_new);
		relation_name = (TextView)this.findViewById(R.id.relation_name);
		visit_num = (TextView)this.findViewById(R.id.visit_num);
		if(item.isNew()){
			relation_new.setVisibility(View.VISIBLE);
		}
		else{
			// INVISIBLE keeps the badge's space in the layout. The admin badge below uses GONE,
			// which frees its space instead.
			relation_new.setVisibility(View.INVISIBLE);
		}
		// A null or empty avatar URL shows the relation icon for the member's tag, and the shared
		// loading drawable is shown while loading or on failure. RGB_565 uses two bytes per pixel
		// instead of the four of ARGB_8888.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(RelationItem.Tag.getResIdByTag(item.getTag())).showImageOnLoading(BitmapHelper.getLoadingDrawable())
				.showImageOnFail(BitmapHelper.getLoadingDrawable()).cacheOnDisk(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true) 
				.build();
		ImageLoader.getInstance().displayImage(item.getAvatar(), relation_icon, options);
		relation_name.setText(item.getName());
		visit_num.setText(item.getVisits());
		if(item.isAdmin()){
			admin_view.setVisibility(View.VISIBLE);
		}
		else{
			admin_view.setVisibility(View.GONE);
		}
		// 未连接的成员头像加半透明遮罩
		if(!item.isConnected()){
			relation_icon.setCoverColor(getResources().getColor(R.color.white_half_transparent));
		}
	}
	
	public void setFamilyItemSmall(FamilyItem item){
		setFamilyItem(item);
		int width = DisplayHelper.dipTopx(45);
		int height = width;
		// New RelativeLayout params replace the avatar's existing ones with a fixed 45 dp square.
		// Any rules the layout file gave the avatar are dropped.
		relation_icon.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		width = DisplayHelper.dipTopx(16);
		height = width;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);  
		// With no vertical rule, the badge sits at the top of the parent, with its right edge
		// lined up with the shrunken avatar.
		params.addRule(RelativeLayout.ALIGN_RIGHT,R.id.relation_icon);
		relation_new.setLayoutParams(params);
	}
}
