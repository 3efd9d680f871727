/*
 * Builds a one-button notice dialog from dialog_pt_message_layout with its own window animation.
 * The message, an icon resource and a message type are kept in this class's fields. doInitSubView
 * uses the type to decide whether the icon shows and how the text is split between the title and
 * subtitle views. The confirm button only dismisses the dialog.
 */
package com.dratavia.album.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratavia.album.R;
import com.dratavia.album.message.InMessageUtil;
import com.dratavia.album.util.ViewHelper;

public class MessageDialogBuilder extends DialogBuilder {

    private int mIconId;
    /**
     * Holds the text set through this class's setMessage; the inherited message field is not read
     * here.
     */
    private String mMessage;
    private Context context;
    /**
     * Compared against InMessageUtil type constants; without setMessageType it stays 0.
     */
    private int type;

    public MessageDialogBuilder(Context context) {
        super(context);
       this.context = context;
    }

    @Override
    public MessageDialogBuilder setMessage(String message) {
        this.mMessage = message;
        return this;
    }
    public MessageDialogBuilder setMessageType(int type) {
        this.type = type;
        return this;
    }

    public MessageDialogBuilder setMessageImageIcon(int resId) {
        this.mIconId = resId;
        return this;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.dialog_pt_message_layout;
    }

    @Override
    protected void doInitSubView(View initialView) {
        Button btn_confirm = ViewHelper.queryViewById(initialView, R.id.btn_confirm);

        if (btn_confirm != null) {
            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });
        }

        ImageView tips_image = ViewHelper.queryViewById(initialView, R.id.tips_image);
        if (tips_image != null) {
            // Only a positive resource id replaces the layout's image.
            if (mIconId > 0) {
                tips_image.setImageResource(mIconId);
            }
            // TYPE_ROLE_MANAGER hides the icon. TYPE_HAS_INVITATION_LETTER shares its text handling
            // but keeps the icon.
            if(type==InMessageUtil.TYPE_ROLE_MANAGER){
            	tips_image.setVisibility(View.GONE);
            }
        }

        TextView textView = ViewHelper.queryViewById(initialView, R.id.tv_message);
        TextView tv_sub_title = ViewHelper.queryViewById(initialView, R.id.tv_sub_title);
        // Only TYPE_FRIENDS_JOIN, TYPE_ROLE_MANAGER and TYPE_HAS_INVITATION_LETTER write the
        // message. Any other type leaves tv_message as in the layout.
        if (!TextUtils.isEmpty(mMessage) && textView != null) {
        	//以"_"分隔的两段文字填入格式化文本
        	if(type==InMessageUtil.TYPE_FRIENDS_JOIN){
        		// For "A_B", A and B fill the first two arguments of dialog_message_text and the
        		// result is parsed as HTML; parts after the second are ignored, and a message
        		// without "_" leaves the view unchanged.
        		String[] strings = mMessage.split("_");
				String format = context.getString(R.string.dialog_message_text);
				if(!TextUtils.isEmpty(format)&&strings.length>1){
					textView.setText(Html.fromHtml(String.format(format, strings[0],strings[1])));
				}
        	}else if(type==InMessageUtil.TYPE_ROLE_MANAGER || type == InMessageUtil.TYPE_HAS_INVITATION_LETTER){
        		//以逗号分隔：第一段为标题，第二段为二级标题
        		String[] strings = mMessage.split("\uff0c");
        		// A message containing a full-width comma splits into title and subtitle; without
        		// one the whole message becomes the title and the subtitle keeps its layout text.
        		if(strings.length>1){
        			textView.setText(strings[0]);
        			if(tv_sub_title!=null)
        				tv_sub_title.setText(strings[1]);
        		}else{
        			textView.setText(mMessage);
        		}
        	}
        }

    }

    @Override
    protected void doSetupData() {
    }
    
    @Override
    protected void setWindowAnim(Dialog dialog) {
    	// Create() calls this before setting content, applying dialog_message_style as the
    	// window's animation style.
    	dialog.getWindow().setWindowAnimations(R.style.dialog_message_style);
    }
}
