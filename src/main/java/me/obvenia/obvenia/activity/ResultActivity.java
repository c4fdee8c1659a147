/*
 * Handles an incoming intent without showing any UI. Unless the app reports a live call as owner
 * or guest, each of the three recognised actions is handed to the shared MessageRouter. The
 * activity then finishes itself.
 */
package me.obvenia.obvenia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import me.obvenia.obvenia.ObveniaApp;
import me.obvenia.obvenia.model.agora.CallType;
import me.obvenia.obvenia.util.MessageRouter;

public class ResultActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("notification",  "ResultActivity");
		CallType ct = ((ObveniaApp)getApplicationContext()).getCallType();
		// No routing while a live call is active
		if (ct == CallType.CALL_LIVE_OWNER || ct == CallType.CALL_LIVE_GUEST) {
			finish();
			return;
		}
		
		Intent i = getIntent();
		if (i != null) {
			String action = i.getAction();
			// All three actions make the same call, and the router receives the activity rather
			// than the action string.
			if ("me.obvenia.obvenia.ACTION_MAIN_WILD".equals(i.getAction())) {
				MessageRouter.getInstance().dispatch(this);
			} else if ("me.obvenia.obvenia.ACTION_MAIN".equals(i.getAction())) {
				MessageRouter.getInstance().dispatch(this);
			} else if ("me.obvenia.obvenia.ACTION_NOTICATION".equals(action)) {
				MessageRouter.getInstance().dispatch(this);
			}
		}
    	// This is also reached for unrecognised actions and a null intent, so every path ends in
    	// finish.
    	finish();
	}

}
