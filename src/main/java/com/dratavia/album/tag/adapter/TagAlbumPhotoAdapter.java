/*
 * Binds a grid of photos in a tag album. Each bind first resets the cell: it hides the badge,
 * cancels any pending load and shows the no-photo bitmap. A NORMAL item then loads its image,
 * shows a selection badge in delete mode when the photo can be removed, and shows a praise badge
 * that overrides the selection badge. setDeleteMode only changes the flag, so cells already on
 * screen keep their old look until they are bound again.
 */
package com.dratavia.album.tag.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.R;
import com.dratavia.album.base.PtBaseAdapter;
import com.dratavia.album.tag.bean.TagAlbumPhotoItem;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.util.CommonUtils;
import com.dratavia.album.util.ResourcesHelper;
import com.dratavia.album.util.StringHelper;

import java.util.List;

public class TagAlbumPhotoAdapter extends PtBaseAdapter<TagAlbumPhotoItem> {

    private boolean mDeleteMode = false;

    /**
     * A single builder is shared by all binds and changed before each build, so its options carry
     * over between cells.
     */
    DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder()
            .considerExifParams(true)
            .cacheInMemory(true)
            .cacheOnDisc(true);

    public TagAlbumPhotoAdapter(Context context, List<TagAlbumPhotoItem> datalist) {
        super(context, datalist);
    }

    /**
     * Decoded once, when the adapter is created, and reused as the reset image for every cell.
     */
    private Bitmap baby_icon_nophoto = ResourcesHelper.getBitmapDrawable(R.drawable.baby_icon_nophoto2).getBitmap();

    public void setDeleteMode(boolean mDeleteMode) {
        this.mDeleteMode = mDeleteMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_tag_album_photo_item, null);
            viewHolder = new ViewHolder();

            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            viewHolder.btn_select_icon = (ImageView) convertView.findViewById(R.id.btn_select_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        TagAlbumPhotoItem item = getItem(position);
        viewHolder.btn_select_icon.setVisibility(View.GONE);
        // Cancelling stops a slow load for the cell's previous item from landing on the recycled
        // view.
        ImageLoader.getInstance().cancelDisplayTask(viewHolder.imageView);
        viewHolder.imageView.setImageBitmap(baby_icon_nophoto);
        if (item.Type == TagAlbumPhotoItem.DataType.NORMAL) {
            if (mDeleteMode && item.canRemove)
                viewHolder.btn_select_icon.setVisibility(View.VISIBLE);

            if (!StringHelper.isEmpty(item.image_url)) {


                // Each bind sets the loading drawable again before building options for the load.
                optionsBuilder.showImageOnLoading(BitmapHelper.getLoadingDrawable());
                ImageLoader.getInstance().displayImage(CommonUtils.getItemImageUrl(item.image_url), viewHolder.imageView, optionsBuilder.build());
            }

            // A selected item uses album_button_choose and an unselected one album_button_choose2;
            // the icon shows only if the delete-mode check above made it visible.
            viewHolder.btn_select_icon.setBackgroundResource(item.selected ? R.drawable.album_button_choose : R.drawable.album_button_choose2);


            // A praised photo always shows the kiss badge, even outside delete mode, and in delete
            // mode this hides its selection state.
            if (item.is_praise){
                viewHolder.btn_select_icon.setVisibility(View.VISIBLE);
                viewHolder.btn_select_icon.setBackgroundResource(R.drawable.album_tips_kiss);
            }

        } else {
            // Non-NORMAL cells keep the placeholder image and show no badge.
            viewHolder.btn_select_icon.setVisibility(View.GONE);
        }

        return convertView;
    }

    class ViewHolder {
        public ImageView imageView;
        public ImageView btn_select_icon;
    }
}
