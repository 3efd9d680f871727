/*
 * Screen where the user requests and enters an SMS verification code for a phone number passed in
 * the launching intent's extras, in the register or modify-password flow. doInitData reads the
 * number and flow type and, except in the modify-password flow, requests a code at once.
 * requestVCode posts to the server and starts a 60-second countdown thread that later re-enables
 * the resend button. An SMS receiver registered in onStart and unregistered in onStop fills the
 * code field from incoming messages, and the text watcher enables Next only while that field is
 * non-empty. Next validates the code with the server and on success opens ActivityInputPassword
 * with the same number and flow type, while a login-success event on EventBus closes the screen.
 */
package com.dratavia.album.user;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.util.UmengTouchEvent;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class ActivityInputVCode extends BaseActivity {

    /**
     * Same action string as SMSBroadcastReceiver.SMS_RECEIVED_ACTION; the receiver compares the
     * intent action against its own copy, so the two must stay equal.
     */
    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

    private Button btn_back;
    private Button btn_next;
    private Button btn_request_vcode;

    private Button btn_edit_mobile;

    private EditText etx_vcode;
    private EditText txt_mobile_display;

    private Button btn_delete_vcode;

    /**
     * Flow code from FlowType, read from the intent; it stays 0 when the extra is absent, and 0
     * matches no flow constant, so no "action" parameter is sent.
     */
    private int mflowtype = 0;

    /**
     * Number used in requests; checkTelNum overwrites it from the display field before every
     * request, so an edited number replaces the one passed in.
     */
    private String telnum;
    private SMSBroadcastReceiver mSMSBroadcastReceiver;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_input_vcode;
    }

    @Override
    public void doInitSubViews(View view) {
        etx_vcode = queryViewById(R.id.etx_vcode);
        txt_mobile_display = queryViewById(R.id.txt_mobile_display);
        btn_request_vcode = queryViewById(R.id.btn_request_vcode);


        btn_next = queryViewById(R.id.btn_next);
        btn_back = queryViewById(R.id.btn_back);

        btn_edit_mobile = queryViewById(R.id.btn_edit_mobile);
        btn_delete_vcode = queryViewById(R.id.btn_delete_vcode);

        addOnClickListener(btn_next, btn_request_vcode, btn_back, btn_edit_mobile, btn_delete_vcode);
        etx_vcode.addTextChangedListener(mVcodeTextWatch);

        // Registered here and unregistered in onDestroy, so onEvent can close this screen once
        // login succeeds anywhere in the app.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so each start creates a fresh receiver and
        // autofill only happens while the screen is visible.
        registerSMSBroadcast();
    }

    private void registerSMSBroadcast(){
         mSMSBroadcastReceiver = new SMSBroadcastReceiver();
        IntentFilter intentFilter = new  IntentFilter(ACTION);
        // Highest priority so this receiver gets the ordered SMS broadcast early; the receiver
        // aborts it after handling a matching message.
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mSMSBroadcastReceiver,intentFilter);
        mSMSBroadcastReceiver.setOnReceivedMessageListener(new SMSBroadcastReceiver.MessageListener() {
            @Override
            public void onReceived(String message) {
                if(!StringHelper.isEmpty(message)){
                    // The code is the text between the first full-width colon and the next
                    // full-width comma; for "X：1234，Y" start_index is 1, end_index is 6, and
                    // substring(2, 6) gives "1234".
                    int start_index = firstIndexOf(message,'：');
                    // The code ends at the first full-width comma after the colon.
                    int end_index = message.indexOf('，', start_index);
                    // start_index > 0 rejects a missing colon (-1) and a colon at position 0;
                    // end_index > 0 rejects a missing comma. Setting the text fires the text
                    // watcher, which enables Next.
                    if(start_index>0&&end_index>0){
                        String code = message.substring(start_index + 1, end_index);
                        etx_vcode.setText(code);
                    }
                }
            }
        });
    }

    /**
     * Linear scan giving the index of the first matching char, or -1 when absent, the same result
     * as String.indexOf(char).
     */
    int firstIndexOf(String text,char target){
        char[] chars = text.toCharArray();
        int index = -1;
        for(int i=0;i<text.length();i++){
            if(target==chars[i]){
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public void doInitData() {
        if (getIntent() != null) {
            Bundle receiveBundle = getIntent().getExtras();
            if (receiveBundle != null) {
                // Missing keys leave the number null and the flow type 0.
                telnum = receiveBundle.getString(FlowType.flag_mobile);
                mflowtype = receiveBundle.getInt(FlowType.flag_flowtype, 0);
            }
        }

        txt_mobile_display.setText(telnum);
        // Only the modify-password flow shows the button that lets the user edit the number.
        if (mflowtype == FlowType.flow_modify_pwd) {
            btn_edit_mobile.setVisibility(View.VISIBLE);
        }
        // The code is requested automatically only when a number was passed and the flow is not
        // modify-password; in that flow the user must tap the request button.
        if (!StringHelper.isEmpty(telnum)) {
            if (mflowtype != FlowType.flow_modify_pwd) {
                requestVCode();
            }
        }
    }

    /**
     * EventBus delivers BasePostEvent to this method by name; only EVENTBUS_LOGIN_SUCCESS is
     * handled and other codes are ignored.
     */
    public void onEvent(BasePostEvent event) {
        switch (event.eventCode) {
            case DrataViaConstants.EVENTBUS_LOGIN_SUCCESS:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Balances registerSMSBroadcast in onStart; the field keeps the unregistered receiver
        // until the next onStart replaces it.
        unregisterReceiver(mSMSBroadcastReceiver);
    }

    TextWatcher mVcodeTextWatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


        }

        @Override
        public void afterTextChanged(Editable s) {


            // Non-empty text enables Next at full opacity and shows the clear button; empty text
            // disables Next, dims it to 0.5 and hides the clear button.
            String tex = etx_vcode.getText().toString();
            if (!StringHelper.isEmpty(tex)) {
                btn_delete_vcode.setVisibility(View.VISIBLE);
                btn_next.setEnabled(true);
                btn_next.setAlpha(1f);
            } else {
                btn_delete_vcode.setVisibility(View.GONE);
                btn_next.setEnabled(false);
                btn_next.setAlpha(0.5f);
            }


        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_next:
                doValidationCode();
                break;
            case R.id.btn_edit_mobile:
                // Makes the number field editable with the cursor at its end; checkTelNum picks up
                // the new number on the next request.
                txt_mobile_display.setEnabled(true);
                txt_mobile_display.setSelection(txt_mobile_display.getText().length());
                txt_mobile_display.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_vcode_tel_edit_bg));
                btn_edit_mobile.setVisibility(View.GONE);
                break;
            case R.id.btn_delete_vcode:
                etx_vcode.setText("");
                break;
            case R.id.btn_request_vcode:
                requestVCode();
                break;

        }
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            // Uses the focused view's window token, and hides the keyboard only when the input
            // method is active.
            imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
        }
    }


    /**
     * Steps run in order: check the number, require a non-empty code, hide the keyboard, then post
     * mobile, vcode and the flow action.
     */
    void doValidationCode() {
        if (!checkTelNum()) return;

        String vcode = etx_vcode.getText().toString();

        if (StringHelper.isEmpty(vcode)) {
            showToast("请输入验证码");
            return;
        }

        hideSoftInput();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile", telnum);
        params.put("vcode", vcode);
        if (mflowtype == FlowType.flow_register) {
            params.put("action", "reg");
        } else if (mflowtype == FlowType.flow_modify_pwd) {
            params.put("action", "edit_pwd");
        }

        HttpRequestUtil.doHttpPostRequest(mContext, "https://passport.app.example/passport/mobile/bind", new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), new HttpRequestUtil.RequestResponseListener() {
            @Override
            public void success(int statuscode, String response) {
                // A 200 result code opens the password screen with the same number and flow type;
                // other codes show the server's error message, and an empty response does nothing.
                if (!StringHelper.isEmpty(response)) {
                    String result_code = HttpRequestUtil.getResponseCode(response);
                    if (result_code.equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FlowType.flag_mobile, telnum);
                        bundle.putInt(FlowType.flag_flowtype, mflowtype);

                        ActivityHelper.startActivity(mActivity, ActivityInputPassword.class, bundle);
                    } else {
                        showToast(HttpRequestUtil.getResponseErrorMsg(response));
                    }
                }

            }

            @Override
            public void failed(int statuscode, String response) {
                Loger.d("response:::" + response);
                // On failure the raw response text is shown as the toast.
                showToast(response);
            }
        });

    }

    /**
     * Re-reads the number from the display field into telnum on each call, so requests always use
     * what is on screen; an invalid format shows a toast and returns false.
     */
    boolean checkTelNum() {
        telnum = txt_mobile_display.getText().toString();
        boolean isValid = true;
        if (!StringHelper.checkMobileFormat(telnum)) {
            showToast("这不是手机号码哦，再试一下吧");
            isValid = false;
        }
        return isValid;
    }

    void requestVCode() {
        if (!checkTelNum()) return;
        MobclickAgent.onEvent(mContext, UmengTouchEvent.CLICK_CAPTCHA);
        // The button is disabled before the request and is not restored if the request fails; only
        // the countdown thread re-enables it.
        btn_request_vcode.setEnabled(false);
        new RequestCodeWaitTask().start(); //进入倒计时
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile", telnum);
        // Flow type maps to "action": register gives "reg", modify password gives "edit_pwd"; the
        // login flow and 0 send no action.
        if (mflowtype == FlowType.flow_register) {
            params.put("action", "reg");
        } else if (mflowtype == FlowType.flow_modify_pwd) {
            params.put("action", "edit_pwd");
        }
        HttpRequestUtil.doHttpPostRequest(mContext, "https://passport.app.example/passport/mobile/vcode", new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), new HttpRequestUtil.RequestResponseListener() {
            @Override
            public void success(int statuscode, String response) {
                Loger.d("response:" + response);
                if (!StringHelper.isEmpty(response)) {
                    String result_code = HttpRequestUtil.getResponseCode(response);
                    if (result_code.equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                        showToast("验证码已发送，请注意查收！");
                    } else {
                        showToast(HttpRequestUtil.getResponseErrorMsg(response));
                    }

                }
            }

            @Override
            public void failed(int statuscode, String response) {
                showToast(response);
            }
        });
    }

    /**
     * Background thread counting down from 60 once per second; each tick posts a UI update through
     * runOnUiThread that shows the resend label with the count in the main color.
     */
    public class RequestCodeWaitTask extends Thread {
        int count = 60;

        @Override
        public void run() {
            super.run();
            // Runs for count 60 down to 0, so 61 ticks about a second apart; the posted Runnable
            // reads count when it runs on the UI thread, possibly after the decrement, so the
            // shown number can be one lower.
            while (count > -1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        String send_string = getResources().getString(R.string.btn_resend_vcode);
                        String countString = "<font color='" + getResources().getColor(R.color.color_main) + "'>" + count + "</font> ";
                        btn_request_vcode.setTextColor(getResources().getColor(R.color.color_middle_grey));
                        btn_request_vcode.setText(Html.fromHtml(send_string + " " + countString));
                        // At zero the countdown text just set is replaced by the send label and
                        // the button is enabled again.
                        if (count <= 0) {
                            btn_request_vcode.setEnabled(true);
                            btn_request_vcode.setTextColor(getResources().getColor(R.color.color_main));
                            btn_request_vcode.setText(getResources().getString(R.string.btn_send_vcode));
                        }
                    }
                });

                count--;
                try {
                    // An interrupt is only printed, and the loop keeps going until count drops
                    // below 0.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
