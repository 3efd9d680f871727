/*
 * Shows the user agreement: doInitSubViews hides the title bar's right button, sets the title and
 * gives the back button a close icon, and doInitData renders the asset protocal.txt as HTML into
 * the text view; the back button finishes the screen.
 */
package com.dratavia.album.user;

import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.util.ResourcesHelper;

public class ActivityUserProtocal extends BaseActivity {


    private Button back_btn;

    private TextView tv_protocal;
    private TextView tv_title;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_user_protocal;
    }

    @Override
    public void doInitSubViews(View view) {
        queryViewById(R.id.right_btn).setVisibility(View.GONE);
        back_btn = queryViewById(R.id.back_btn,true);
        tv_protocal = queryViewById(R.id.tv_protocal);

        tv_title = queryViewById(R.id.title_tv);
        tv_title.setText(R.string.page_title_user_protocal);
        back_btn.setBackgroundResource(R.drawable.all_button_close);

    }

    @Override
    public void doInitData() {
        tv_protocal.setText(Html.fromHtml(getProtocalText()));

    }

    String getProtocalText(){
        // The file's content is passed through Html.fromHtml, so it is treated as HTML markup.
        return ResourcesHelper.getAssetTextFile("protocal.txt");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                finish();
                break;


        }
    }
}
