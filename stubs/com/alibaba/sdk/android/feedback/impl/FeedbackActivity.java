/*
 * Stand-in for the feedback screen of Alibaba's feedback SDK (not served; the real one talks to the
 * maker's server): a text box and a send button. A sent text goes to FeedbackAPI, which keeps and
 * prints it.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import me.obvenia.obvenia.R;

public class FeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("意见反馈");
        setContentView(R.layout.feedback_activity);
        FeedbackAPI.activity = this;
        findViewById(R.id.btn_feedback_send).setOnClickListener(v -> {
            FeedbackAPI.send(((EditText) findViewById(R.id.et_feedback)).getText().toString());
            Toast.makeText(this, "反馈已发送", Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        if (FeedbackAPI.activity == this) {
            FeedbackAPI.activity = null;
        }
        super.onDestroy();
    }
}
