/*
 * Screen that inflates its layout, looks up the login button and a flipping image layout, and
 * hands that layout a fixed list of remote image addresses to show once the subviews are set up.
 */
package com.dratavia.album;

import android.view.View;

import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.main.view.FlipImageViewLayout;

public class MainActivity extends BaseActivity {
    @Override
    public int doGetContentViewId() {
        return R.layout.activity_main;
    }

    private FlipImageViewLayout fl_root;

    @Override
    public void doInitSubViews(View root) {
        queryViewById(R.id.btn_login, true);
        fl_root = queryViewById(R.id.fl_root);
        // Seven hard-coded addresses, passed as one array in this order; nothing here checks that
        // they load.
        String[] imageUrls = {  "http://pic1.nipic.com/2008-12-15/20081215211851562_2.jpg", "http://pic.nipic.com/2008-04-01/20084113367207_2.jpg","http://image.tianjimedia.com/uploadImages/2012/236/5UADNJV31013.jpg","http://pic29.nipic.com/20130424/11921802_221046126000_2.jpg", "http://pic5.nipic.com/20091228/2588536_142951087553_2.jpg","http://pic27.nipic.com/20130227/4131239_232632474002_2.jpg", "http://pic.58pic.com/58pic/11/10/80/20X58PICzs8.jpg" };
        fl_root.setImageUrls(imageUrls);
    }

    @Override
    public void doInitData() {

    }

    @Override
    public void onClick(View v) {
        // The switch has no cases, so a click, including one on the login button, has no effect
        // here.
        switch (v.getId()) {

        }
    }

}
