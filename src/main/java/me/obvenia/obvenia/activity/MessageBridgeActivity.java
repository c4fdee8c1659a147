/*
 * Entry point for notification taps, routing them by app state. If the app's call type is live
 * owner or live guest, it brings LiveActivity forward. If not, a logged-in user is routed by
 * MessageRouter from this activity's intent, and anyone else gets LaunchActivity in a fresh task.
 */
package me.obvenia.obvenia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import me.obvenia.obvenia.ObveniaApp;
import me.obvenia.obvenia.activity.kt.LaunchActivity;
import me.obvenia.obvenia.activity.kt.LiveActivity;
import me.obvenia.obvenia.model.agora.CallType;
import me.obvenia.obvenia.util.MessageRouter;

public class MessageBridgeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("notification", "MessageBridgeActivity");

		ObveniaApp app = (ObveniaApp)getApplicationContext();
		// 只判断CALL_LIVE
		CallType callType = app.getCallType();
		if (callType == CallType.CALL_LIVE_OWNER || callType == CallType.CALL_LIVE_GUEST) {
			Intent intent = new Intent(this, LiveActivity.class);
			// Reorder-to-front brings an existing LiveActivity instance to the top instead of
			// stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		} else {
			if (app.isLoggedIn()) {
                MessageRouter.getInstance()
                        .route(MessageRouter.parseIntent(getIntent()))
                        .start(this);
			} else {
				Intent intent = new Intent(this, LaunchActivity.class);
				// New-task plus clear-task starts the launch screen in an emptied task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		}
	}

}
