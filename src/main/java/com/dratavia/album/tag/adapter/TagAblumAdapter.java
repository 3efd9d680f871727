/*
 * Binds a list of tag albums, one row per TagAlbumItem. A NORMAL item shows the album name, a
 * count capped at "999+" and a cover image; any other type shows an "add new" entry with a
 * stroke-line background. getView reuses or inflates the row and picks its background, then
 * setData fills the ViewHolder. ViewHolder also holds a slide animation that swaps two image views
 * in a loop, drawing random URLs from its urls array. The animation measures its slide from the
 * adapter's itemWidth, so setItemWidth has to be called before it runs.
 */
package com.dratavia.album.tag.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dratavia.album.R;
import com.dratavia.album.base.PtBaseAdapter;
import com.dratavia.album.tag.bean.TagAlbumItem;
import com.dratavia.album.tag.view.TopRoundedBitmapDisplayer;
import com.dratavia.album.util.CommonUtils;
import com.dratavia.album.util.StringHelper;

import java.util.List;

public class TagAblumAdapter extends PtBaseAdapter<TagAlbumItem> {

    private int itemWidth = 0;

    public TagAblumAdapter(Context context, List<TagAlbumItem> datalist) {
        super(context, datalist);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // A recycled view is reused only if it carries a ViewHolder tag; otherwise a fresh row is
        // inflated and tagged.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_tag_album_item, null);
            viewHolder = new ViewHolder();

            viewHolder.iv_left = (ImageView) convertView.findViewById(R.id.iv_left);
            viewHolder.iv_right = (ImageView) convertView.findViewById(R.id.iv_right);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        TagAlbumItem item = getItem(position);
        // The background is set on every bind because a recycled row may have shown the other item
        // type.
        convertView.setBackgroundResource(item.Type == TagAlbumItem.DataType.NORMAL ? R.drawable.tag_album_item_bg_photo : R.drawable.tag_album_stroke_line_bg);
        setData(viewHolder, item);
        return convertView;
    }


    private void setData(ViewHolder viewHolder, TagAlbumItem item) {
        if (item.Type == TagAlbumItem.DataType.NORMAL) {
            viewHolder.tv_name.setText(item.album_name);

            int count = 0;
            // count stays 0 when the string is empty; "1500" parses to 1500 and shows "999+",
            // while "42" is shown as is. A non-numeric string makes Integer.valueOf throw
            // NumberFormatException.
            if (!StringHelper.isEmpty(item.count))
                count = Integer.valueOf(item.count);

            viewHolder.tv_count.setText(count > 999 ? "999+" : item.count);

            // The cover is fetched only for a positive count, so an album with count 0 shows the
            // placeholder even when cover_url is set.
            if (count > 0) {
                if (!StringHelper.isEmpty(item.cover_url))
                    ImageLoader.getInstance().displayImage(CommonUtils.getItemImageUrl(item.cover_url), viewHolder.iv_right, options);
                else
                    viewHolder.iv_right.setImageResource(R.drawable.baby_icon_nophoto2);
            } else {
                // The placeholder is set explicitly so a recycled row does not keep the previous
                // album's image.
                viewHolder.iv_right.setImageResource(R.drawable.baby_icon_nophoto2);
            }

        } else {
            viewHolder.tv_name.setText(R.string.tag_add_new_title);
            viewHolder.tv_count.setText("");
            viewHolder.iv_right.setImageResource(R.drawable.tips_photo_tag22);
        }
    }

    /**
     * Shared by the cover loads and the animator: honours EXIF orientation, caches in memory and
     * on disc, and rounds the top corners with a radius of 12.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .considerExifParams(true)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .displayer(new TopRoundedBitmapDisplayer(12))
            .build();

    class ViewHolder {
        public ImageView iv_left;
        public ImageView iv_right;
        public TextView tv_name;
        public TextView tv_count;

        /**
         * URL pool for execAnimator; it must hold at least one entry before the loop reaches its
         * load step.
         */
        private String[] urls;

        public void setImagesUrl(String[] urls) {
            this.urls = urls;
        }

        void execAnimator(final ImageView out, final ImageView in) {
            // Math.random() * 5000 lies in [0, 5000), so after the cast and the +2000 the delay is
            // 2000 to 6999 ms, which staggers the rows.
            int randomSec = (int) (Math.random() * 5 * 1000) + 2000;

            in.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // out slides right by itemWidth while in slides in from -itemWidth to 0, both
                    // over 1000 ms; with itemWidth 0 neither view moves.
                    final TranslateAnimation animationOut = new TranslateAnimation(0, itemWidth, 0, 0);
                    animationOut.setDuration(1000);
                    out.startAnimation(animationOut);

                    TranslateAnimation animationIn = new TranslateAnimation(-itemWidth, 0, 0, 0);
                    animationIn.setDuration(1000);
                    in.startAnimation(animationIn);

                    animationIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The index is floor(random * length), always in [0, length). The new
                            // image goes into the view that just slid out. On a successful load
                            // execAnimator runs again with the roles swapped, so a failed or
                            // cancelled load ends the loop.
                            ImageLoader.getInstance().displayImage(urls[(int) (Math.random() * urls.length)],
                                    out, options,
                                    new ImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {

                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                        }

                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            execAnimator(in, out);
                                        }

                                        @Override
                                        public void onLoadingCancelled(String imageUri, View view) {

                                        }
                                    });

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            }, randomSec);
        }
    }

    /**
     * Sets the slide distance, in pixels, used by execAnimator.
     */
    public void setItemWidth(int width) {
        this.itemWidth = width;
    }

    public int getItemWidth() {
        return this.itemWidth;
    }


}
