/*
 * Entry screen where the user types a phone number and Next decides between registering and
 * logging in. After format checks it asks the server whether the number is registered: result code
 * 200 opens ActivityInputVCode in the register flow, and any other code opens
 * ActivityInputPassword in the login flow, both carrying the number. The text watcher enables Next
 * and shows the clear button only for a non-empty field, the protocol link opens
 * ActivityUserProtocal, and a login-success EventBus event closes the screen.
 */
package com.dratavia.album.user;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.StringHelper;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class ActivityLoginRegister extends BaseActivity {

    private Button btn_next;
    private EditText etx_mobile;
    private Button btn_delete_tel;
    private TextView tv_protocal;

    /**
     * Captured from the field when Next is pressed and read later in the async callback to build
     * the bundle.
     */
    private String telnum;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_login_register;
    }

    @Override
    public void doInitSubViews(View view) {

        btn_next = queryViewById(R.id.btn_next);

        tv_protocal = queryViewById(R.id.tv_protocal);
        etx_mobile = queryViewById(R.id.etx_mobile);
        btn_delete_tel = queryViewById(R.id.btn_delete_tel);

        addOnClickListener(btn_next, tv_protocal, btn_delete_tel);
        // The string resource is rendered as HTML markup.
        tv_protocal.setText(Html.fromHtml(getResources().getString(R.string.btn_protocol_text)));
        etx_mobile.addTextChangedListener(mTelTextWatch);
        // Paired with the unregister in onDestroy so onEvent can finish this screen after login.
        EventBus.getDefault().register(this);

    }

    @Override
    public void doInitData() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    TextWatcher mTelTextWatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Same rule as the code screen: non-empty enables Next at full opacity and shows the
            // clear button, empty disables and dims it.
            String mobile = etx_mobile.getText().toString();
            if(!StringHelper.isEmpty(mobile)){
                btn_next.setEnabled(true);
                btn_next.setAlpha(1f);
                btn_delete_tel.setVisibility(View.VISIBLE);
            }else{
                btn_next.setEnabled(false);
                btn_next.setAlpha(0.5f);
                btn_delete_tel.setVisibility(View.GONE);
            }

        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                checkMobileRegistered();
                break;
            case R.id.btn_delete_tel:
                etx_mobile.setText("");
                break;
            case R.id.tv_protocal:
                ActivityHelper.startActivity(mActivity, ActivityUserProtocal.class);
                break;
        }
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
        }
    }


    /**
     * Empty input and bad format each show their own toast and send nothing; a valid number
     * disables Next until a callback runs, so repeated taps can't send duplicate checks.
     */
    void checkMobileRegistered() {
        telnum = etx_mobile.getText().toString();
        if (StringHelper.isEmpty(telnum)) {
            showToast("请输入手机号");
        } else if (!StringHelper.checkMobileFormat(telnum)) {
            showToast("这不是手机号码哦，再试一下吧");
        } else {
            hideSoftInput();
            btn_next.setEnabled(false);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("mobile", telnum);
            HttpRequestUtil.doHttpPostRequest(mContext, "https://passport.app.example/passport/mobile/checkMobile",
                    new RequestParams(
                            HttpRequestUtil.buildHttpRequestParams(params)), true,
                    new HttpRequestUtil.RequestResponseListener() {
                        @Override
                        public void success(int statuscode, String response) {
                            // An empty response opens no screen, but Next is still re-enabled
                            // below.
                            if (!StringHelper.isEmpty(response)) {
                                Bundle bundle = new Bundle();
                                bundle.putString(FlowType.flag_mobile, telnum);
                                String result_code = HttpRequestUtil.getResponseCode(response);
                                // Every result code other than 200 is treated as registered and
                                // goes to the login flow.
                                if (result_code.equals(HttpRequestUtil.ResponseCode.api_code_200)) { //未注册
                                    bundle.putInt(FlowType.flag_flowtype, FlowType.flow_register);
                                    ActivityHelper.startActivity(mActivity, ActivityInputVCode.class, bundle);
                                } else{ //已注册
                                    bundle.putInt(FlowType.flag_flowtype, FlowType.flow_login);
                                    //回到ActivityInputPassword去登录
                                    ActivityHelper.startActivity(mActivity, ActivityInputPassword.class, bundle);
                                }
                            }
                            btn_next.setEnabled(true);


                        }

                        @Override
                        public void failed(int statuscode, String response) {
                            Loger.d("response:::" + response);
                            // Failure shows a fixed network-error text rather than the server
                            // response, then re-enables Next.
                            showToast("网络连接失败!");
                            btn_next.setEnabled(true);
                        }
                    });
        }

    }

    /**
     * Only EVENTBUS_LOGIN_SUCCESS is handled; it finishes this screen.
     */
    public void onEvent(BasePostEvent event){
        switch (event.eventCode){
            case DrataViaConstants.EVENTBUS_LOGIN_SUCCESS:
                finish();
                break;
        }
    }

}
