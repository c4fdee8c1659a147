/*
 * Receives results returned by the WeChat SDK for share and login requests and passes them to the
 * rest of the app. The intent that launched the activity, or a later one, is handed to the SDK,
 * which calls onReq or onResp. onResp shows a toast for share results, sends a broadcast limited
 * to this app's package, posts a ShareEvent on AppEventBus and then finishes the activity. For a
 * successful login the broadcast carries the authorization code in the wxcode extra.
 */
package me.obvenia.obvenia.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import me.obvenia.obvenia.AppEventBus;
import me.obvenia.obvenia.R;
import me.obvenia.obvenia.model.ShareEvent;
import me.obvenia.obvenia.widget.ToastUtil;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The app id passed here and to registerApp should be the same value.
		api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER", true);
		api.registerApp("WECHAT_APP_ID_PLACEHOLDER");
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the latest intent delivered to this already-running
		// activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		default:
			// Every request type just closes the activity.
			finish();
			break;
		}
	}

	@Override
	public void onResp(BaseResp arg) {
		//发送结果回调监听，逻辑入口
		switch (arg.errCode) {
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			if(arg instanceof SendMessageToWX.Resp){
				ToastUtil.show(WXEntryActivity.this, R.string.toast_social_share_cancel, Toast.LENGTH_SHORT);
			}
			// On cancel, a broadcast with the SUCCESS action and an empty wxcode is sent, and a
			// ShareEvent with -1 is posted.
			Intent wxcfailedIntent = new Intent("me.obvenia.obvenia.ACTION_WXSHARE.SUCCESS");
			wxcfailedIntent.putExtra("wxcode", "");
			wxcfailedIntent.setPackage(getPackageName());
			sendBroadcast(wxcfailedIntent);
			AppEventBus.getInstance().post(new ShareEvent(-1));
			break;
		case BaseResp.ErrCode.ERR_OK:
			// A successful share sends "0" as the code; a successful SendAuth sends the
			// authorization code the SDK returned.
			String code = "0";
			if (arg instanceof SendMessageToWX.Resp) {
				code = String.valueOf(0);
				ToastUtil.show(WXEntryActivity.this, R.string.toast_social_share_success, Toast.LENGTH_SHORT);
			} else if (arg instanceof SendAuth.Resp) {
				SendAuth.Resp resp = (SendAuth.Resp) arg;
				code = resp.code;
			}
			Intent wxcIntent = new Intent("me.obvenia.obvenia.ACTION_WXSHARE.SUCCESS");
			wxcIntent.putExtra("wxcode", code);
			wxcIntent.setPackage(getPackageName());
			sendBroadcast(wxcIntent);
			
			//分享结果回调
			ShareEvent shareEvent = new ShareEvent();
			shareEvent.result = 0;
			String trans = arg.transaction;
			if(trans==null){
				trans = "";
			}
			// A null transaction is treated as empty, so it counts as a share to a friend
			// (category 0); only transactions containing "timeline" get category 1.
			if(trans.contains("timeline")){
				//分享到朋友圈
				shareEvent.category = 1;
			}else{
				//好友分享
				shareEvent.category = 0;
			}
			// Logs an analytics event for each successful result, whether share or login.
			MobclickAgent.onEvent(this, "umeShareSuccess");
			AppEventBus.getInstance().post(shareEvent);
			break;
		default:
			// Any other error code shows a toast for shares only, then broadcasts the FAILED
			// action and posts a ShareEvent with 1.
			if(arg instanceof SendMessageToWX.Resp){
				ToastUtil.show(WXEntryActivity.this, R.string.toast_social_share_failed, Toast.LENGTH_SHORT);
			}
			Intent wxcfailedIntent1 = new Intent("me.obvenia.obvenia.ACTION_WXSHARE.FAILED");
			wxcfailedIntent1.setPackage(getPackageName());
			sendBroadcast(wxcfailedIntent1);
			AppEventBus.getInstance().post(new ShareEvent(1));
		}
		// Reached for every result code, so the activity never stays open after a response.
		finish();
	}

}
