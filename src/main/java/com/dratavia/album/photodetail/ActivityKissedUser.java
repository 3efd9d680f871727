/*
 * Shows who kissed a photo. doInitData reads a list of PraiseUserItem from the launching intent,
 * puts its size in the title, for example "3人亲过", and hands the list to a row adapter. The list is
 * read once and never reloaded, so the screen shows only what the caller passed.
 */
package com.dratavia.album.photodetail;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.base.PtBaseAdapter;
import com.dratavia.album.child.bean.RelationItem;
import com.dratavia.album.photodetail.bean.PhotoViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the users who kissed a photo. The list comes in the "userList" extra, as the photo detail
 * screen got it from getPhotoPraiseUser / photoDetail.
 */
public class ActivityKissedUser extends BaseActivity {

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_kissed_user;
    }

    @Override
    public void doInitSubViews(View view) {
        queryViewById(R.id.back_btn, true);
        // INVISIBLE rather than GONE keeps the right button's space in the title bar layout.
        findViewById(R.id.right_btn).setVisibility(View.INVISIBLE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void doInitData() {
        // getSerializableExtra returns Serializable, so a cast is needed. Only the ArrayList type
        // is checked at run time; the element type is not checked.
        ArrayList<PhotoViewItem.PraiseUserItem> userList =
                (ArrayList<PhotoViewItem.PraiseUserItem>) getIntent().getSerializableExtra("userList");
        // A missing extra becomes an empty list, so the title reads "0人亲过" and the adapter gets a
        // non-null list.
        if (userList == null) {
            userList = new ArrayList<PhotoViewItem.PraiseUserItem>();
        }
        ((TextView) findViewById(R.id.title_tv)).setText(userList.size() + "人亲过");
        ListView list_view = queryViewById(R.id.list_view);
        list_view.setAdapter(new KissedUserAdapter(mContext, userList));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    /**
     * Static nested, so it holds no implicit reference to the activity; the context comes in
     * through the constructor.
     */
    private static class KissedUserAdapter extends PtBaseAdapter<PhotoViewItem.PraiseUserItem> {

        KissedUserAdapter(Context context, List<PhotoViewItem.PraiseUserItem> datalist) {
            super(context, datalist);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated only when no recycled view is offered. Inflating with a null
                // parent ignores the layout params of the row root.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_kissed_user_item, null);
            }
            PhotoViewItem.PraiseUserItem item = getItem(position);
            // An empty avatar shows the icon of the relation.
            int relationIcon = RelationItem.Tag.getResIdByTag(item.getRelationship_tag());
            // Options are built per row because the placeholder and failure image depend on each
            // item's relation tag. RGB_565 drops alpha to halve the bitmap memory of ARGB_8888.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(relationIcon).showImageOnFail(relationIcon)
                    .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
            // The avatar loads asynchronously, while the relation text below is set at once.
            ImageLoader.getInstance().displayImage(item.getAvatar(),
                    (ImageView) convertView.findViewById(R.id.image_icon), options);
            ((TextView) convertView.findViewById(R.id.tv_relation)).setText(item.getRelationship());
            return convertView;
        }
    }
}
