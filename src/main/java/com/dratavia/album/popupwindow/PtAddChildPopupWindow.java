/*
 * Builds a full-screen popup with three entries: add a child, connect by code, and scan. Each
 * entry starts its activity from the owning activity and then closes the popup. Tapping the
 * background or pressing back while the root layout has key focus also closes it. Callers get the
 * PopupWindow itself from Create and show it themselves.
 */
package com.dratavia.album.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.dratavia.album.R;
import com.dratavia.album.child.ActivityChildAdd;
import com.dratavia.album.child.ActivityChildConnect;
import com.dratavia.album.share.ShareTools;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.zbar.CaptureActivity;

/**
 * Process-wide singleton. The PopupWindow and ShareTools are static and built again for each new
 * activity.
 */
public class PtAddChildPopupWindow implements View.OnClickListener {
    private static PopupWindow popupWindow = null;
    private static PtAddChildPopupWindow inst;
    /**
     * Replaced each time the window is rebuilt, so it always belongs to the most recent activity
     * that called Create.
     */
    public static ShareTools mShareTools;
    private Activity mActivity;
    private Context mContext;

    /**
     * Calls from the same activity get the same window. Another activity gets a new one, inflated
     * from it and starting activities from it.
     */
    public static PopupWindow Create(Activity activity) {
        // Compares by reference, so a recreated instance of the same activity class still gets a
        // new window.
        if (inst == null || inst.mActivity != activity) {
            inst = new PtAddChildPopupWindow();
            inst.mContext = activity;
            inst.mActivity = activity;
            inst.initPopuptWindow();
        }
        // Returns the shared static window, not the listener object that handles its clicks.
        return popupWindow;
    }


    protected void initPopuptWindow() {
        View popupWindow_view = LayoutInflater.from(mContext).inflate(R.layout.layout_home_page_add_child, null,
                false);
        RelativeLayout root_rl = (RelativeLayout) popupWindow_view.findViewById(R.id.root_rl);
        LinearLayout child_ll = (LinearLayout) popupWindow_view.findViewById(R.id.add_child_ll);
        LinearLayout code_ll = (LinearLayout) popupWindow_view.findViewById(R.id.code_ll);
        LinearLayout scan_ll = (LinearLayout) popupWindow_view.findViewById(R.id.scan_ll);
        //创建PopupWindow
        popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        //添加事件
        root_rl.setOnClickListener(this);
        child_ll.setOnClickListener(this);
        code_ll.setOnClickListener(this);
        scan_ll.setOnClickListener(this);

        // Built with the window's activity and shared through the static field.
        mShareTools = new ShareTools(mActivity);

        // Dismisses on the back key's down event. Returning false leaves the event unconsumed.
        root_rl.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        popupWindow.dismiss();
                    }

                }
                return false;
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Any other id is ignored. Every entry starts its activity before dismissing.
        switch (v.getId()) {
            case R.id.root_rl:
                popupWindow.dismiss();
                break;
            case R.id.add_child_ll:
                Bundle bundle = new Bundle();
                // Tells ActivityChildAdd it was opened from this popup, via the isSide flag.
                bundle.putBoolean("isSide",true);
                ActivityHelper.startActivity(mActivity, ActivityChildAdd.class,bundle);
                popupWindow.dismiss();
                break;
            case R.id.code_ll:
                ActivityHelper.startActivity(mActivity, ActivityChildConnect.class);
                popupWindow.dismiss();
                break;
            case R.id.scan_ll:
                ActivityHelper.startActivity(mActivity, CaptureActivity.class);
                popupWindow.dismiss();
                break;
        }
    }


}
