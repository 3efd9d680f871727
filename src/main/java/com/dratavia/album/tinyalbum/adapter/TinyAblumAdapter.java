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
public class TinyAblumAdapter extends PtBaseAdapter {
	
	private String defaultValue1 = "1";
	
	class ViewHolder {
		public ImageView imageView,choiceness,tips_kiss,choose;

	}

	public TinyAblumAdapter(Context context, List<AlbumItem> datalist) {
		super(context, datalist);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_tiny_album_item, null);
			mHolder = new ViewHolder();
			mHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			mHolder.choiceness = (ImageView) convertView.findViewById(R.id.choiceness);
			mHolder.tips_kiss = (ImageView) convertView.findViewById(R.id.tips_kiss);
			mHolder.choose = (ImageView) convertView.findViewById(R.id.choose);
			convertView.setTag(mHolder);

		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		AlbumItem item = (AlbumItem) getItem(position);
		if(item.isSelected()==true){
			mHolder.choose.setVisibility(View.VISIBLE);
			mHolder.choiceness.setVisibility(View.INVISIBLE);
			mHolder.tips_kiss.setVisibility(View.INVISIBLE);
		}else{
			mHolder.choose.setVisibility(View.INVISIBLE);
			//赞
			if(defaultValue1.equals(item.getIs_praise())){
				mHolder.tips_kiss.setVisibility(View.VISIBLE);
			}else{
				mHolder.tips_kiss.setVisibility(View.INVISIBLE);
			}
			//精选
			if(defaultValue1.equals(item.getIs_choiceness())){
				mHolder.choiceness.setVisibility(View.VISIBLE);
			}else{
				mHolder.choiceness.setVisibility(View.INVISIBLE);
			}
		}
        
		boolean isOverlyWidth = true;
		DisplayImageOptions optionslist = BitmapHelper.getImageLoaderOptions(isOverlyWidth,null);

		ImageLoader.getInstance().displayImage(CommonUtils.getItemImageUrl(item.getPhoto()),mHolder.imageView,optionslist);
		return convertView;
	}
}
