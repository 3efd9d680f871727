/*
 * Handles SMS_RECEIVED broadcasts: each message is rebuilt from its PDUs, and a body containing a
 * fixed marker text is passed to the listener before the ordered broadcast is aborted. The
 * listener is a static field, so all instances share it and the last setter wins;
 * ActivityInputVCode sets it right after registering the receiver.
 */
package com.dratavia.album.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.dratavia.album.util.Loger;

/**
 * 短信广播监听器
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

    public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Static, so shared by every instance; it must be set before a matching message arrives.
     */
    private static MessageListener mMessageListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(SMS_RECEIVED_ACTION)) {
            // The "pdus" extra holds one byte array per PDU; each is turned into its own
            // SmsMessage and checked separately.
            Object[] pdus = (Object[]) intent.getExtras().get("pdus");
            for (Object pdu : pdus) {
                Loger.d("receive code message");
                SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdu);
                String content = smsMessage.getDisplayMessageBody();
                // Only bodies containing the marker are forwarded; abortBroadcast stops
                // lower-priority receivers from getting this ordered broadcast.
                if(content.contains("示例公司")){
                    mMessageListener.onReceived(content);
                    abortBroadcast();
                }
            }
        }
    }

    public void setOnReceivedMessageListener(MessageListener messageListener) {
        mMessageListener = messageListener;
    }

    public interface MessageListener {

        public void onReceived(String message);

    }

}
