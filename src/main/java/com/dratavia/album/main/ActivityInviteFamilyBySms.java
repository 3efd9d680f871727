/*
 * Reads the relationship from the launch extras, takes a typed or picked phone number, and on send
 * checks the number's format before posting the invitation with the current baby id. A 200
 * response shows a toast, posts EVENTBUS_RELATE_BABY_SUCCESS and finishes; any other status shows
 * the server's msg.
 */
package com.dratavia.album.main;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.contact.ActivityInviteFamilySelectPhoneNum;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.StringHelper;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sends an SMS invite to a number that is typed or picked from contacts. The picker screen returns
 * the number through EVENTBUS_PHONENUM_SELECTED.
 */
public class ActivityInviteFamilyBySms extends BaseActivity {
	private String relation;
	private TextView phone_num_tv;

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_invite_family_by_sms;
	}

	@Override
	public void doInitSubViews(View parentView) {
		queryViewById(R.id.back_btn, true);
		((TextView) findViewById(R.id.title_tv)).setText("通过短信邀请");
		findViewById(R.id.right_btn).setVisibility(View.INVISIBLE);
		phone_num_tv = queryViewById(R.id.phone_num_tv);
		queryViewById(R.id.phonebook, true);
		queryViewById(R.id.send, true);
		// Registered here and unregistered in onDetachedFromWindow, so a number picked on the
		// contacts screen reaches onEvent only while this screen is attached.
		EventBus.getDefault().register(this);
	}

	@Override
	public void doInitData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// relation becomes an empty string when the extra is absent and stays null when there
			// are no extras at all; it is sent as the relationship parameter.
			relation = bundle.getString("relation", "");
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.phonebook:
			ActivityHelper.startActivity(mActivity,
					ActivityInviteFamilySelectPhoneNum.class);
			break;

		case R.id.send:
			sendInvite();
			break;

		case R.id.back_btn:
			finish();
			break;
		}
	}

	public void onEvent(BasePostEvent event) {
		Bundle bundle = event.bundle;
		switch (event.eventCode) {
		case DrataViaConstants.EVENTBUS_PHONENUM_SELECTED:
			// The picked number comes under "phoneNum".
			String phoneNum = bundle.getString("phoneNum");
			// The picked number replaces any typed text; sendInvite reads the number back from
			// this view.
			phone_num_tv.setText(phoneNum);
			break;
		}
	}

	private void sendInvite() {
		String phoneNum = phone_num_tv.getText().toString();
		// A number failing checkMobileFormat only shows a toast and nothing is sent.
		if (StringHelper.checkMobileFormat(phoneNum)) {
			HashMap<String, String> params = new HashMap<String, String>();
			String baby_id = BabyInfoUtil.getCurBabyId();
			params.put("baby_id", baby_id);
			params.put("mobile", phoneNum);
			params.put("relationship", relation);

			RequestParams requestParams = new RequestParams(HttpRequestUtil.buildHttpRequestParams(params));
			HttpRequestUtil.doHttpPostRequest(mContext,
					"http://api.photo.example/baby/baby/sendInvitationMsg",
					requestParams, false,
					new HttpRequestUtil.RequestResponseListener() {
						@Override
						public void success(int statuscode, String response) {
							try {
								if (HttpRequestUtil.ResponseCode.api_code_200.equals(HttpRequestUtil.getResponseCode(response))) {
									showToast("邀请成功!");
									// EVENTBUS_RELATE_BABY_SUCCESS also makes
									// ActivityInviteFamilySelectPattern finish, so both invite
									// screens close on success.
									EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_RELATE_BABY_SUCCESS));
									finish();
								} else {
									// A non-200 reply is expected to carry a msg field; if it
									// lacks one or the body is not JSON, getString or the parser
									// throws and the catch only prints the trace, so no toast
									// appears.
									JSONObject jsonObject = new JSONObject(response);
									String msg = jsonObject.getString("msg");
									showToast(msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void failed(int statuscode, String response) {
						}
					});

		} else {
			showToast("请输入正确的手机号!");
		}
	}
}
