// Stands in for the Umeng feedback SDK: keeps the texts it is sent, in memory, and reports them as sent.
package com.umeng.fb;

import java.util.ArrayList;
import java.util.List;

public class FeedbackAgent {

    public static final List<String> SENT = new ArrayList<String>();

    public void sendFeedback(String text, SendListener listener) {
        SENT.add(text);
        listener.onSent();
    }

    public interface SendListener {
        void onSent();
    }
}
