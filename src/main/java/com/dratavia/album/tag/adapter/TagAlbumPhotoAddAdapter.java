/*
 * Binds a sticky-header grid for choosing photos to add to a tag. Items are grouped by their
 * section number: each header shows the section's date, or "今天" (today) when the date matches the
 * current day, plus a select-all / deselect-all button. The button's tag holds the section number,
 * so a single listener set from outside can tell which section was clicked. Photos that can take
 * the tag show a selection check; the others show an add-flag overlay.
 */
package com.dratavia.album.tag.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.R;
import com.dratavia.album.base.PtBaseAdapter;
import com.dratavia.album.tag.bean.TagAlbumPhotoItem;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.util.CommonUtils;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TagAlbumPhotoAddAdapter extends PtBaseAdapter<TagAlbumPhotoItem> implements StickyGridHeadersSimpleAdapter {

    private GridView mGridView;

    private LayoutInflater mInflater;

    DisplayImageOptions options;

    public TagAlbumPhotoAddAdapter(Context context, List<TagAlbumPhotoItem> datalist, GridView gridView) {
        super(context, datalist);

        mInflater = LayoutInflater.from(context);
        mGridView = gridView;
    }

    @Override
    public long getHeaderId(int position) {
        // The grid groups positions that return the same id under one header, so the section
        // number alone decides the grouping.
        return mDatalist.get(position).section;
    }


    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder headerHolder;
        if (convertView == null) {
            headerHolder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.activity_tag_album_photo_add_header, parent, false);
            headerHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            headerHolder.tv_button = (TextView) convertView.findViewById(R.id.tv_button);
            convertView.setTag(headerHolder);
        } else {
            headerHolder = (HeaderViewHolder) convertView.getTag();
        }

        //年月日
        TagAlbumPhotoItem item = mDatalist.get(position);
        String date_str = item.photo_datetime;
        if (!StringHelper.isEmpty(date_str)) {
            // Today is formatted as yyyy-MM-dd in the default time zone and matched as a prefix,
            // so photo_datetime must start in that form; any other value is shown unchanged.
            String curdate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));

            if(date_str.startsWith(curdate)){
                headerHolder.tv_title.setText("今天");
            }
            else{
                headerHolder.tv_title.setText(date_str);
            }
        } else {
            headerHolder.tv_title.setText("");
        }

        // The section is stored as a string tag so the click listener can read which section's
        // button was pressed.
        headerHolder.tv_button.setTag("" + item.section);
        // The text follows section_selected: "取消全选" (deselect all) when the section is selected,
        // otherwise "全选" (select all).
        headerHolder.tv_button.setText(item.section_selected ? "取消全选" : "全选");

        // The listener is attached only while binding, so a listener set later reaches only
        // headers bound after that.
        if (mOnHeaderSelectButtonClickedListener != null)
            headerHolder.tv_button.setOnClickListener(mOnHeaderSelectButtonClickedListener);

        return convertView;
    }


    private OnHeaderSelectButtonClickedListener mOnHeaderSelectButtonClickedListener;

    public void setOnHeaderSelectButtonClickedListener(OnHeaderSelectButtonClickedListener listener) {
        this.mOnHeaderSelectButtonClickedListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.activity_tag_album_photo_add_item, null);

            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            viewHolder.btn_select_icon = (ImageView) convertView.findViewById(R.id.btn_select_icon);
            viewHolder.frame_add_flag = (FrameLayout) convertView.findViewById(R.id.frame_add_flag);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        TagAlbumPhotoItem item = getItem(position);

        if (!StringHelper.isEmpty(item.image_url)) {
            // Options are built again on each bind from BitmapHelper rather than taken from the
            // options field.
            DisplayImageOptions options = BitmapHelper.getImageLoaderOptions(true, null);
            ImageLoader.getInstance().displayImage(CommonUtils.getItemImageUrl(item.image_url), viewHolder.imageView, options);
        }


        // Both overlays are reset before the item's state is applied, because cells are recycled.
        viewHolder.btn_select_icon.setVisibility(View.GONE);
        viewHolder.frame_add_flag.setVisibility(View.INVISIBLE);
        if (item.canAddTag) {
            viewHolder.btn_select_icon.setVisibility(View.VISIBLE);

            if (item.selected) {
                viewHolder.btn_select_icon.setBackgroundResource(R.drawable.album_button_choose);
            } else {
                // An unselected photo that can take the tag keeps the icon visible but with a
                // transparent background, so no check shows.
                viewHolder.btn_select_icon.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
            }

        } else {
            // Photos that cannot take the tag show frame_add_flag and no selection icon.
            viewHolder.frame_add_flag.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    class HeaderViewHolder {
        public TextView tv_title;
        public TextView tv_button;
    }

    class ViewHolder {
        public ImageView imageView;
        public ImageView btn_select_icon;
        public FrameLayout frame_add_flag;
    }

    /**
     * A plain click listener; the handler finds the section from the clicked view's tag.
     */
    public interface OnHeaderSelectButtonClickedListener extends View.OnClickListener {
    }
}
