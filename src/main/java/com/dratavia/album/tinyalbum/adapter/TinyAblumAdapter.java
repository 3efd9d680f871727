/*
 * Binds each AlbumItem of a list to a row inflated from activity_tiny_album_item, reusing recycled
 * rows through a ViewHolder kept in the view's tag. A selected item shows only the choose marker.
 * An unselected one shows the praise and choiceness badges when the matching field equals "1". The
 * photo path is then turned into an image URL and loaded into the image view by the universal
 * image loader.
 */
package com.dratavia.album.tinyalbum.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.R;
import com.dratavia.album.base.PtBaseAdapter;
import com.dratavia.album.tinyalbum.bean.TinyAlbumItem.AlbumItem;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.util.CommonUtils;

import java.util.List;

/**
 * 微相册详情适配器
 * 
 * 
 */
public class TinyAblumAdapter extends PtBaseAdapter<AlbumItem> {
	
	/**
	 * Server flags arrive as strings and only exactly "1" counts as on, so null, "0" or any other
	 * value hides the badge; calling equals on this constant keeps a null field from throwing.
	 */
	private String flagOn = "1";
	
	class ViewHolder {
		public ImageView imageView,choiceness,tips_kiss,choose;

	}

	public TinyAblumAdapter(Context context, List<AlbumItem> datalist) {
		super(context, datalist);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_tiny_album_item, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.choiceness = (ImageView) convertView.findViewById(R.id.choiceness);
			holder.tips_kiss = (ImageView) convertView.findViewById(R.id.tips_kiss);
			holder.choose = (ImageView) convertView.findViewById(R.id.choose);
			convertView.setTag(holder);

		} else {
			// A recycled row already carries its holder, so the findViewById lookups are skipped.
			holder = (ViewHolder) convertView.getTag();
		}
		
		AlbumItem item = getItem(position);
		// Each branch sets the visibility of every overlay it uses, since a recycled row may still
		// show the previous item's state.
		if(item.isSelected()){
			holder.choose.setVisibility(View.VISIBLE);
			holder.choiceness.setVisibility(View.INVISIBLE);
			holder.tips_kiss.setVisibility(View.INVISIBLE);
		}else{
			holder.choose.setVisibility(View.INVISIBLE);
			//赞
			if(flagOn.equals(item.getIs_praise())){
				holder.tips_kiss.setVisibility(View.VISIBLE);
			}else{
				holder.tips_kiss.setVisibility(View.INVISIBLE);
			}
			//精选
			if(flagOn.equals(item.getIs_choiceness())){
				holder.choiceness.setVisibility(View.VISIBLE);
			}else{
				holder.choiceness.setVisibility(View.INVISIBLE);
			}
		}
        
		DisplayImageOptions optionslist = BitmapHelper.getImageLoaderOptions(true,null);

		ImageLoader.getInstance().displayImage(CommonUtils.getItemImageUrl(item.getPhoto()),holder.imageView,optionslist);
		return convertView;
	}
}
