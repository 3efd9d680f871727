/*
 * Password screen shared by three flows chosen by an int extra: login, registration and password
 * reset, each for the mobile number passed in the same bundle. The button label and the
 * forget-password link depend on the flow, typing enables or disables the next button, and the eye
 * button toggles plain or masked text. On next, the password goes to the matching passport
 * request. A 200 reply has its data saved through UserUtil, a login-success event posted on
 * EventBus, and the home album screen started.
 */
package com.dratavia.album.user;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.main.ActivityAlbumHome;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.util.UmengTouchEvent;
import com.dratavia.album.util.UserUtil;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInputPassword extends BaseActivity {
	
	Button btn_back,btn_next,btn_show_pwd,btn_forget_pwd;
	private EditText etx_pwd;
	private TextView txt_mobile_display;
	
	private String telnum;
	private String mPassword;
	boolean mShowPwd = false;
	/**
	 * Defaults to 0 when the extra is missing; next() acts only for the three FlowType constants
	 * it switches on, so any other value makes the button do nothing past the empty-password
	 * check.
	 */
	private int mflowtype = 0;
	

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_input_password;
	}

	@Override
	public void doInitSubViews(View view) {
		txt_mobile_display = queryViewById(R.id.txt_mobile_display);
		btn_next = queryViewById(R.id.btn_next);
		btn_show_pwd = queryViewById(R.id.btn_show_pwd);
		etx_pwd = queryViewById(R.id.etx_pwd);
		btn_forget_pwd = queryViewById(R.id.btn_forget_pwd);
		btn_back = queryViewById(R.id.btn_back);
		addOnClickListener(btn_next,btn_show_pwd,btn_forget_pwd,btn_back);
		
		// Runs before the watcher is attached, so the field starts masked, since mShowPwd is
		// false, with the cursor at the end.
		displayPassword();
		etx_pwd.addTextChangedListener(mPwdTextWatch);
	}

	@Override
	public void doInitData() {
		
		if(getIntent() != null){
			Bundle receiveBundle = getIntent().getExtras();
			
			if(receiveBundle != null){
				telnum = receiveBundle.getString(FlowType.flag_mobile);
				mflowtype = receiveBundle.getInt(FlowType.flag_flowtype,0);
			}
		}
		
		txt_mobile_display.setText(telnum);
		
		// Login shows the login label; registration and reset both show the finished label.
		btn_next.setText(getResources().getString(mflowtype == FlowType.flow_login?R.string.user_login:R.string.finished));
		
		btn_forget_pwd.setVisibility(mflowtype == FlowType.flow_login?View.VISIBLE:View.GONE);
		
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_show_pwd:
			// The state is flipped first, then displayPassword applies it to both the icon and the
			// text transformation.
			mShowPwd = !mShowPwd;
			displayPassword();
			break;
		case R.id.btn_next:
			next();
			break;
		case R.id.btn_forget_pwd:
			MobclickAgent.onEvent(mContext, UmengTouchEvent.CLICK_PASSWORD);
			Bundle bundle = new Bundle();
			// Starts the verification-code screen with the same number and the reset flow flag,
			// then closes this screen.
			bundle.putString(FlowType.flag_mobile, telnum);
			bundle.putInt(FlowType.flag_flowtype,FlowType.flow_modify_pwd);
			ActivityHelper.startActivity(mActivity, ActivityInputVCode.class,bundle);
			finish();
			break;

		default:
			break;
		}
	}
	
	private void hideSoftInput(){
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		// Hides the keyboard only while the input method is active, using the window token of the
		// focused view.
		if (imm.isActive()) {      
			//隐藏软键盘
			imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);        
		}  
		
	}
	
	void next(){
		
		mPassword = etx_pwd.getText().toString();
		
		// This check covers all three flows; the 6 to 18 length limits apply only to registration.
		if(StringHelper.isEmpty(mPassword)){
			showToast("请输入密码");
			return;
		}
		
		switch(mflowtype){
		case FlowType.flow_login: //登陆接口
			// The request is asynchronous, so the keyboard is hidden while the reply is still
			// pending.
			login();
			
			hideSoftInput();
			
			break;
		case FlowType.flow_register://注册接口
			register();
			break;
		case FlowType.flow_modify_pwd://重置密码
			modifypwd();
			hideSoftInput();
			break;
		}
	}
	
	void register(){
		
		// Example: a 5-character password stops here with a toast, an 18-character one passes both
		// checks, and a 19-character one stops at the second.
		if(mPassword.length()<6){
			showToast("密码不能少于6位");
			return;
		}
		if(mPassword.length()>18){
			showToast("密码不能多于18位");
			return;
		}
		
		hideSoftInput();
		
		MobclickAgent.onEvent(mContext, UmengTouchEvent.CLICK_REGISTER);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", telnum);
		params.put("password", mPassword);
		// The same text is sent as both password and confirmation, since this screen has a single
		// field.
		params.put("confirmpassword",mPassword);
		params.put("nickname", "");
		HttpRequestUtil.doHttpPostRequest(mContext, "https://passport.example/passport/user/nosdkRegister", new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)),
				new HttpRequestUtil.RequestResponseListener() {

					@Override
					public void success(int statuscode, String response) {
						// An empty body is ignored with no message; a non-200 code shows the
						// server's error text.
						if(!StringHelper.isEmpty(response)){
							if(HttpRequestUtil.getResponseCode(response).equals(HttpRequestUtil.ResponseCode.api_code_200)){
								doAnalysisSuccessResponse(response);
							}else{
								showToast(HttpRequestUtil.getResponseErrorMsg(response));
							}
						}
					}

					@Override
					public void failed(int statuscode, String response) {
						Loger.d("response:::" + response);
						showConnectErro();
					}

				});
	}
	
	/**
	 * Besides the toast, re-enables the next button at full opacity, the same state the text
	 * watcher sets for non-empty input.
	 */
	private void showConnectErro(){
		showToast("网络连接失败!");
		btn_next.setEnabled(true);
		btn_next.setAlpha(1f);
	}
	
	void login(){
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", telnum);
		params.put("password", mPassword);
		
		// Login sends only username and password, with no confirmation field.
		HttpRequestUtil.doHttpPostRequest(mContext, "https://passport.example/passport/user/nosdkLogin", new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)),
				new HttpRequestUtil.RequestResponseListener() {

					@Override
					public void success(int statuscode, String response) {
						if(!StringHelper.isEmpty(response)){
							if(HttpRequestUtil.getResponseCode(response).equals(HttpRequestUtil.ResponseCode.api_code_200)){
								doAnalysisSuccessResponse(response);
							}else{
								showToast(HttpRequestUtil.getResponseErrorMsg(response));
							}
						}
			
					}

					@Override
					public void failed(int statuscode, String response) {
						Loger.d("response:::" + response);
						showConnectErro();
					}

				});
	}
	
	/**
	 * Unlike register, reset applies no length limits before sending.
	 */
	void modifypwd(){
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", telnum);
		params.put("password", mPassword);
		params.put("confirmpassword", mPassword);
		
		HttpRequestUtil.doHttpPostRequest(mContext, "https://passport.example/passport/user/nosdkResetPassword", new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)),
				new HttpRequestUtil.RequestResponseListener() {

					@Override
					public void success(int statuscode, String response) {
						if(!StringHelper.isEmpty(response)){
							if(HttpRequestUtil.getResponseCode(response).equals(HttpRequestUtil.ResponseCode.api_code_200)){
								doAnalysisSuccessResponse(response);
							}else{
								showToast(HttpRequestUtil.getResponseErrorMsg(response));
							}
						}
		                
					}

					@Override
					public void failed(int statuscode, String response) {
						Loger.d("response:::" + response);
						showConnectErro();
					}

				});
	}
	
	/**
	 * Shared by all three flows: when the reply parses and has a data object, saves the user,
	 * posts the login-success event and finishes this screen.
	 */
	void doAnalysisSuccessResponse(String response){

		try {
			
			JSONObject json = new JSONObject(response);
			if(json != null){
				
				
				JSONObject data = json.getJSONObject("data");
				
				if(data != null){
					
					saveUserInfo(data);
					
					// Posted after saveUserInfo has been called; finish() then closes this screen.
					EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_LOGIN_SUCCESS));
					
					finish();
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ActivityHelper.startActivity(mActivity, ActivityAlbumHome.class);
		
	}
	
	private void saveUserInfo(JSONObject data){
		
		// optString does not throw on missing keys, so absent fields are still stored.
		String token = data.optString("token");
		String uid = data.optString("uid");
		String nickname = data.optString("nickname");
		
		UserUtil.setUserId(uid);
		
		// The mobile number and password come from this screen, not from the reply.
		UserUtil.setUserMobile(telnum);
		
		UserUtil.setUserNickName(nickname);
		
		UserUtil.setUserToken(token);
		
		UserUtil.setUserPassword(mPassword);
		
	}
	
	void displayPassword(){
		btn_show_pwd.setBackgroundResource(mShowPwd?R.drawable.btn_show_pwd:R.drawable.btn_hide_pwd);
		etx_pwd.setTransformationMethod(mShowPwd?HideReturnsTransformationMethod.getInstance():PasswordTransformationMethod.getInstance());
		// Changing the transformation resets the cursor, so it is put back at the end of the text.
		etx_pwd.setSelection(etx_pwd.getText().toString().length());
	}
	
	TextWatcher mPwdTextWatch = new TextWatcher(){

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			
			String pwd = etx_pwd.getText().toString();
			
			// Enabled state and alpha change together: alpha 1 when there is text, 0.5 when the
			// field is empty.
			if(!StringHelper.isEmpty(pwd)){
				btn_next.setEnabled(true);
				btn_next.setAlpha(1f);
			}else{
				btn_next.setEnabled(false);
				btn_next.setAlpha(0.5f);
			}
			
		}};
}
