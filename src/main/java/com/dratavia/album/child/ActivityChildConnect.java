/*
 * Submits an invitation code for verification and acts on the status in the reply. On api_code_200
 * it stores the returned baby id and birthday before posting the success event, so subscribers,
 * this screen's onEvent included, see the new current baby. Status api_code_10003 hands the code
 * to ChildConnectTask. Any other status shows the server msg, and request failures are only
 * logged.
 */
package com.dratavia.album.child;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.util.UmengTouchEvent;
import com.dratavia.album.zbar.CaptureActivity;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links the user to an existing baby by invitation code. On success it saves that baby as current
 * and posts EVENTBUS_RELATE_BABY_SUCCESS, which closes this screen and any other screen that
 * finishes on it.
 */
public class ActivityChildConnect extends BaseActivity {

	private Button right_btn, connect_ok;
	private TextView title_tv;
	private EditText invitation_code;

	/**
	 * Neither field is set from an intent in this class. code is read from the input field on each
	 * connect, and relation is only sent when non-empty.
	 */
	private String relation, code;

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_child_connect;
	}

	@Override
	public void doInitSubViews(View view) {
		title_tv = (TextView) findViewById(R.id.title_tv);
		title_tv.setText(R.string.child_detail_connect_titile);
		// Made invisible, so the scan case in onClick cannot be reached through this button while
		// it stays hidden.
		right_btn = queryViewById(R.id.right_btn, true);
		right_btn.setBackgroundResource(R.drawable.nav_btn_scan);
		right_btn.setVisibility(View.INVISIBLE);
		invitation_code = (EditText) findViewById(R.id.invitation_code);
		connect_ok = (Button) findViewById(R.id.connect_ok);
		addOnClickListener(R.id.connect_ok, R.id.back_btn);

		// 注册事件
		EventBus.getDefault().register(this);
	}

	@Override
	public void doInitData() {

	}

	/**
	 * This screen posts EVENTBUS_RELATE_BABY_SUCCESS itself on success, so it also closes itself
	 * then.
	 */
	public void onEvent(BasePostEvent event) {
		switch (event.eventCode) {
			case DrataViaConstants.EVENTBUS_RELATE_BABY_SUCCESS:
				mActivity.finish();
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 注销事件
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.connect_ok :
				startConnectBaby();

				break;
			case R.id.back_btn :
				finish();
				break;
			case R.id.right_btn :
				ActivityHelper.startActivity(mActivity, CaptureActivity.class);

				break;
			default :
				break;
		}
	}

	private void startConnectBaby() {
		code = invitation_code.getText().toString();
		// An empty code returns before the analytics event and the request, so only real attempts
		// are counted.
		if (StringHelper.isEmpty(code)) {
			showToast("请输入邀请码");
			return;
		}

		MobclickAgent.onEvent(mContext, UmengTouchEvent.RELATE_BABY);

		HashMap<String, String> paramsMap = new HashMap<>();
		paramsMap.put("code", code);
		if (!StringHelper.isEmpty(relation)) {
			paramsMap.put("relationship", relation);
		}
		HttpRequestUtil.doHttpPostRequest(mActivity,
				"http://api.album.example/baby/baby/verifyInvitation", new RequestParams(
						HttpRequestUtil.buildHttpRequestParams(paramsMap)),
				true, new HttpRequestUtil.RequestResponseListener() {
					@Override
					public void success(int statuscode, String response) {
						try {
							JSONObject json = new JSONObject(response);
							String status = json.getString("status");
							// msg is read before the status check, so a reply without msg throws
							// and is swallowed with no toast.
							String msg = json.getString("msg");

							if (status.equals(HttpRequestUtil.ResponseCode.api_code_200)) {
								String data = json.getString("data");
								JSONObject json_data = new JSONObject(data);
								String baby_id = json_data.getString("baby_id");
								String baby_birthday = json_data.getString("birthday");

								BabyInfoUtil.saveCurBabyId(baby_id);
								BabyInfoUtil.saveCurBabyBirthday(baby_birthday);

								Bundle bundle = new Bundle();
								EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_RELATE_BABY_SUCCESS, bundle));
								Toast.makeText(mActivity, msg,
										Toast.LENGTH_LONG).show();
							} else if (status.equals(HttpRequestUtil.ResponseCode.api_code_10003)) {
								// Passes the code and an empty string. The new instance is not
								// stored.
								new ChildConnectTask(mActivity, code, "");
							} else {
								Toast.makeText(mActivity, msg,
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void failed(int statuscode, String response) {
						// The user gets no message on failure.
						Loger.d("response:::" + response);
					}
				});
	}
}
