/*
 * Help screen for login problems, offering a phone call to support and a password reset. The call
 * needs the CALL_PHONE permission, which is requested under code 2 and placed in
 * onRequestPermissionsResult once granted. The reset opens FillPhonenoActivity under code 5001,
 * and its result is repackaged and handed back to whatever started this screen.
 */
package me.obvenia.obvenia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import butterknife.OnClick;

import me.obvenia.obvenia.ObveniaApp;
import me.obvenia.obvenia.R;
import me.obvenia.obvenia.util.PermissionUtil;
import me.obvenia.obvenia.util.PrefStore;

public class LogOnProblemActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_on_problem);
    }

    @OnClick(R.id.tv_call_kefu)
    void callKeFu(){
        // Request code 2 here must match the check in onRequestPermissionsResult, which places the
        // call after the user grants it.
        if (!PermissionUtil.hasPermissions((Context) this, new String[]{"android.permission.CALL_PHONE"})) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CALL_PHONE"}, 2);
        } else {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.CALL");
            intent.setData(Uri.parse(""));
            startActivity(intent);
        }
    }

    @OnClick(R.id.btn_forget_password)
    void forgetPassword(){
        startActivityForResult(new Intent(this, FillPhonenoActivity.class), 5001);
        
        PrefStore ps = PrefStore.getInstance();
        // The flag moves from 0 to 1 on the first reset tap by a new user, so the event is
        // reported once and later taps skip it.
        if (ps.isNewUser() && ps.getForgetPasswordFlag() == 0) {
            ps.setForgetPasswordFlag(1);
            ((ObveniaApp) getApplicationContext()).reportEvent("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result is handled: for code 5001 the three extras are copied and
        // socialtype 3 added, then this screen returns RESULT_OK and closes. Other codes and
        // cancellations fall through to super.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 5001:
                    Intent intent = new Intent();
                    String openId = data.getStringExtra("openid");
                    String openToken = data.getStringExtra("opentoken");
                    String phoneCode = data.getStringExtra("phone_code");
                    intent.putExtra("openid", openId);
                    intent.putExtra("opentoken", openToken);
                    intent.putExtra("phone_code", phoneCode);
                    intent.putExtra("socialtype", 3);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request is cancelled, so the length check comes before
        // reading index 0.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.CALL");
            intent.setData(Uri.parse(""));
            startActivity(intent);
        }
    }
}
