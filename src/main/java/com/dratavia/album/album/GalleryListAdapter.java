/*
 * Binds GalleryEntity items to list rows, reusing recycled rows through a ViewHolder kept in each
 * row's tag. Covers load asynchronously through the shared Universal Image Loader instance.
 */
package com.dratavia.album.album;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.R;
import com.dratavia.album.album.bean.GalleryEntity;
import com.dratavia.album.base.PtBaseAdapter;
import com.dratavia.album.util.BitmapHelper;

import java.util.List;

/**
 * Rows of the bucket list in the photo picker: the newest photo as cover, the name and count.
 */
public class GalleryListAdapter extends PtBaseAdapter<GalleryEntity> {

    public GalleryListAdapter(Context context, List<GalleryEntity> datalist) {
        super(context, datalist);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Views are inflated and looked up only for new rows; a recycled row already carries its
        // holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_album_select_gallery_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.gallery_image = (ImageView) convertView.findViewById(R.id.gallery_image);
            viewHolder.gallery_name = (TextView) convertView.findViewById(R.id.gallery_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        GalleryEntity item = getItem(position);
        ImageLoader.getInstance().displayImage("file://" + item.getImage_path(), viewHolder.gallery_image,
                BitmapHelper.getImageLoaderOptions(false, null));
        // For example, bucket "Camera" holding 12 photos shows "Camera (12)".
        viewHolder.gallery_name.setText(item.getBucket_name() + " (" + item.getCount() + ")");
        return convertView;
    }

    /**
     * Caches the row's views so findViewById runs once per inflated row.
     */
    class ViewHolder {
        public ImageView gallery_image;
        public TextView gallery_name;
    }
}
