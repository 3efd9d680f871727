/*
 * Collects a feedback text and sends it through the Umeng FeedbackAgent. A length filter caps the
 * input, and a TextWatcher keeps the counter label in step with it. The right title button sends,
 * and the screen closes only after the agent reports the send. doInitSubViews must run before
 * doInitData, because updateCountLimit uses both fields assigned there.
 */
package com.dratavia.album.setting;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dratavia.album.R;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.util.StringHelper;
import com.umeng.fb.FeedbackAgent;

/**
 * 意见反馈: a text of at most MAX_COUNT characters, sent through the feedback agent.
 */
public class ActivityFeedback extends BaseActivity {

    /**
     * Used both by the input filter and by the counter label, so the label never exceeds
     * "200/200".
     */
    private static final int MAX_COUNT = 200;

    private EditText reply_content;
    private TextView tv_count_limit;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_feedback;
    }

    @Override
    public void doInitSubViews(View view) {
        queryViewById(R.id.back_btn, true);
        ((TextView) findViewById(R.id.title_tv)).setText("意见反馈");
        Button right_btn = queryViewById(R.id.right_btn, true);
        right_btn.setBackgroundColor(Color.TRANSPARENT);
        right_btn.setText("发送");
        tv_count_limit = queryViewById(R.id.tv_count_limit);
        reply_content = queryViewById(R.id.reply_content);
        // LengthFilter also truncates pasted text, cutting it to the first 200 characters.
        reply_content.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_COUNT)});
        reply_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including filtered pastes, so the label shows for example
                // "37/200".
                updateCountLimit();
            }
        });
    }

    @Override
    public void doInitData() {
        // Sets the label before any typing, so it does not wait for the first edit.
        updateCountLimit();
    }

    private void updateCountLimit() {
        tv_count_limit.setText(reply_content.length() + "/" + MAX_COUNT);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.right_btn:
                // Trimming makes whitespace-only input count as empty, and the trimmed text is
                // what gets sent.
                String content = reply_content.getText().toString().trim();
                if (StringHelper.isEmpty(content)) {
                    showToast("请输入您的意见或建议");
                    return;
                }
                // The screen stays open until onSent, which shows the thanks toast and then
                // finishes.
                new FeedbackAgent().sendFeedback(content, new FeedbackAgent.SendListener() {
                    @Override
                    public void onSent() {
                        showToast("感谢您的反馈");
                        finish();
                    }
                });
                break;
        }
    }
}
