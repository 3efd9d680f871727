/*
 * Adapter that fills each grid cell from a CollectionItem. It resolves the photo to a URL with
 * CommonUtils.getItemImageUrl, loads it through the shared image loader, and toggles the kiss
 * marker from is_praise. Cell views are reused through a ViewHolder stored as the view's tag.
 */
package com.dratavia.album.collection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.R;
import com.dratavia.album.base.PtBaseAdapter;
import com.dratavia.album.collection.bean.CollectionItem;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.util.CommonUtils;
import com.dratavia.album.util.StringHelper;

import java.util.List;

/**
 * Grid of the collected (choiceness) photos; kissed ones show the kiss marker.
 */
public class CollectionAdapter extends PtBaseAdapter<CollectionItem> {

    public CollectionAdapter(Context context, List<CollectionItem> datalist) {
        super(context, datalist);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_collection_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            viewHolder.tips_kiss = (ImageView) convertView.findViewById(R.id.tips_kiss);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CollectionItem item = getItem(position);
        // Only photo values that StringHelper.isEmpty does not reject are resolved to a URL and
        // loaded.
        if (!StringHelper.isEmpty(item.getPhoto())) {
            ImageLoader.getInstance().displayImage(CommonUtils.getItemImageUrl(item.getPhoto()), viewHolder.imageView,
                    BitmapHelper.getImageLoaderOptions(true, null));
        }
        // Only the string "1" shows the marker; for any other status, null included, GONE removes
        // the marker and frees its space.
        viewHolder.tips_kiss.setVisibility("1".equals(item.getIs_praise()) ? View.VISIBLE : View.GONE);
        return convertView;
    }

    class ViewHolder {
        public ImageView imageView;
        public ImageView tips_kiss;
    }
}
