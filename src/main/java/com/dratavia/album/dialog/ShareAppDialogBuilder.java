/*
 * Builds a bottom-anchored share sheet from a layout with three tappable rows, one per share
 * channel. The base builder calls doInitSubView with the inflated view, which routes each row's
 * clicks back to this object and stretches the dialog window along the bottom of the screen.
 * onClick then maps the tapped row's id to a channel and passes the dialog and channel to the
 * registered listener, which decides what to share and whether to close the dialog.
 */
package com.dratavia.album.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dratavia.album.R;
import com.dratavia.album.util.ViewHelper;

public class ShareAppDialogBuilder extends DialogBuilder implements View.OnClickListener {
	/**
	 * Optional; when it is null, row taps do nothing.
	 */
	private onShareAppChannelListener mOnShareAppChannelListener ;
	
	public static enum ShareAppChannel {
		QQ,
		CHAT,
		SMS,
	}

	public ShareAppDialogBuilder setOnShareAppChannelListener(onShareAppChannelListener listener) {
		this.mOnShareAppChannelListener = listener;
		return this;
	}

	public static interface onShareAppChannelListener {
		public void onShare(Dialog dialog, ShareAppChannel type);
	}

	public ShareAppDialogBuilder(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected int getContentViewId() {
		return R.layout.dialog_pt_share_app_layout;
	}

	@Override
	protected void doInitSubView(View view) {
		LinearLayout ll_qq = ViewHelper.queryViewById(view, R.id.ll_qq);
		LinearLayout ll_chat = ViewHelper.queryViewById(view, R.id.ll_chat);
		LinearLayout ll_sms = ViewHelper.queryViewById(view, R.id.ll_sms);

		// A row missing from the layout is skipped, so a layout may leave out a channel without
		// crashing.
		if (ll_qq != null)
			ll_qq.setOnClickListener(this);
		if (ll_chat != null)
			ll_chat.setOnClickListener(this);
		if (ll_sms != null)
			ll_sms.setOnClickListener(this);

		/*
		 * 去除默认的内边距
		 */
		Window win = getDialog().getWindow();
		// Bottom gravity, MATCH_PARENT width and zeroed decor padding together make the sheet
		// touch both side edges and the bottom edge.
		win.setGravity(Gravity.BOTTOM);
		win.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		win.setAttributes(lp);
	}

	@Override
	protected void setWindowAnim(Dialog dialog) {
	}

	@Override
	protected void doSetupData() {
	}

	@Override
	public void onClick(View v) {
		ShareAppChannel type = null;
		switch (v.getId()) {
		case R.id.ll_sms:
			type = ShareAppChannel.SMS;
			break;
		case R.id.ll_chat:
			type = ShareAppChannel.CHAT;
			break;
		case R.id.ll_qq:
			type = ShareAppChannel.QQ;
			break;

		default:
			break;
		}
		// A view id other than the three rows leaves type null, and the listener is still called
		// with that null channel.
		if (mOnShareAppChannelListener != null)
			mOnShareAppChannelListener.onShare(getDialog(), type);

	}
}
