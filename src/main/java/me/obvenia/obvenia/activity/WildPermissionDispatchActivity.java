/*
 * Checks whether a wild call may start, and sends the user to the next screen. onCreate first
 * makes sure audio recording is allowed. It then stops if the app reports a call in progress or no
 * network, and otherwise sends a permission request to the API. A response with permission 1
 * starts AgoraWildCallActivity, while API error codes choose between a toast, a recharge dialog
 * and the pay-phone screen. Every path ends in finish(), which also unsubscribes the pending
 * request.
 */
package me.obvenia.obvenia.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

import me.obvenia.obvenia.ObveniaApp;
import me.obvenia.obvenia.R;
import me.obvenia.obvenia.model.agora.CallType;
import me.obvenia.obvenia.net.ApiClient;
import me.obvenia.obvenia.net.ApiException;
import me.obvenia.obvenia.util.DensityUtil;
import me.obvenia.obvenia.util.PermissionUtil;
import me.obvenia.obvenia.widget.ActionDialog;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class WildPermissionDispatchActivity extends BaseActivity2 {
    private CompositeSubscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ObveniaApp app = ObveniaApp.getInstance();
        // Request code 3 is also used by the rationale dialog, and it is the only code
        // onRequestPermissionsResult handles. The activity stays open on this branch until the
        // permission result arrives.
        if (!PermissionUtil.hasPermissions(this, new String[]{"android.permission.RECORD_AUDIO"})) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"}, 3);
        } else if (app.isInCall() && app.getCallType() == CallType.CALL_LIVE_OWNER) {
            showToast(this, "电台互动中，无法拨打电话。");
            finish();
        } else if (app.isInCall() && app.getCallType() == CallType.CALL_LIVE_GUEST) {
            showToast(this, "正在收听电台，无法拨打电话。");
            finish();
        } else if (app.isInCall()) {
            showToast(this, "您当前正在通话中");
            finish();
        } else if (app.getNetworkType() == 0) {
            showToast(this, "网络连接失败");
            finish();
        } else {
            // The subscription is only created on this branch, so finish() has to allow for it
            // being null.
            this.subscription = new CompositeSubscription();
            // Sends an empty parameter list to the v1.0/userinfo/wildcat_permission endpoint, and
            // keeps the subscription so finish() can cancel it.
            this.subscription.a(ApiClient.request(this, new ArrayList<NameValuePair>(), "v1.0/userinfo/wildcat_permission").a(AndroidSchedulers.mainThread()).b(new Subscriber<JSONObject>() {

                @Override
                public void a(JSONObject json) {
                    WildPermissionDispatchActivity.this.dismissProgress();
                    // Any other value, including a missing field (optInt gives 0), closes the
                    // screen without starting the call.
                    if (json.optInt("permission") == 1) {
                        DensityUtil.launch(WildPermissionDispatchActivity.this, new Intent(WildPermissionDispatchActivity.this, AgoraWildCallActivity.class));
                    }
                    WildPermissionDispatchActivity.this.finish();
                }

                @Override
                public void m_() {
                }

                @Override
                public void a(Throwable e) {
                    WildPermissionDispatchActivity.this.dismissProgress();
                    // The ApiException path returns without finishing, because showRequestError
                    // decides what happens next; for code 20020 the activity stays open behind the
                    // seal dialog.
                    if (e instanceof ApiException) {
                        WildPermissionDispatchActivity.this.showRequestError((ApiException) e);
                        return;
                    }
                    // Any other failure gets a generic toast and closes the screen.
                    WildPermissionDispatchActivity.this.showToast(WildPermissionDispatchActivity.this, "请求失败");
                    WildPermissionDispatchActivity.this.finish();
                }

                @Override
                public void b() {
                    WildPermissionDispatchActivity.this.showProgress("", false, false, false);
                }
            }));
        }
    }

    // The error code of the permission request decides the follow-up screen
    private void showRequestError(ApiException e) {
        String errMsg = e.getErrorMessage();
        // Code 20021 opens AgoraPayPhoneActivity. Code 20022 and all unknown codes only toast the
        // server's message and close, so those two branches behave the same.
        if (e.code == 20020) {
            showSealDialog(errMsg);
        } else if (e.code == 20021) {
            startActivity(new Intent(this, AgoraPayPhoneActivity.class));
            finish();
        } else if (e.code == 20022) {
            showToast(this, errMsg);
            finish();
        } else {
            showToast(this, errMsg);
            finish();
        }
    }

    private void showSealDialog(String errMsg) {
        // The dialog's body is errMsg; the positive button opens recharge and the negative button
        // closes the activity.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).a("封印提示").b(errMsg).b("充值解封", this::openRecharge).a("忽略", this::closeOnCancel);
        dialog.a(false);
        dialog.b().show();
        dialog.a((DialogInterface.OnDismissListener) this::onSealDialogDismiss);
    }

    final void openRecharge(DialogInterface dialogInterface, int i) {
        // Starts ChargeNewActivity without finishing this activity.
        startActivity(new Intent(this, ChargeNewActivity.class));
    }

    final void closeOnCancel(DialogInterface dialogInterface, int i) {
        finish();
    }

    final void onSealDialogDismiss(DialogInterface dialogInterface) {
        finish();
    }

    @Override
    public void finish() {
        // Unsubscribing before super.finish() keeps the request callbacks from calling
        // dismissProgress or finish on an activity that is already closing.
        if (this.subscription != null) {
            this.subscription.unsubscribe();
        }
        super.finish();
    }

    private void showRecordPermissionDialog() {
        // Shown after RECORD_AUDIO is denied; each button either asks again, opens the system
        // settings or finishes.
        ActionDialog confirmDialogFragment = ActionDialog.builder().title(getString(R.string.permission_dialog_title)).message(getString(R.string.permission_record_rationale), 3).positiveText(getString(R.string.permission_dialog_confirm)).negativeText(getString(R.string.cancel)).build();
        confirmDialogFragment.setOnClickListener(new ActionDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm(boolean checked) {
                // Ask again while a rationale can be shown, otherwise open the app settings
                if (PermissionUtil.shouldShowRationale(WildPermissionDispatchActivity.this, new String[]{"android.permission.RECORD_AUDIO"})) {
                    ActivityCompat.requestPermissions(WildPermissionDispatchActivity.this, new String[]{"android.permission.RECORD_AUDIO"}, 3);
                    return;
                }
                // The package: URI opens the system details page for this app's own package.
                Uri uri = Uri.parse("package:" + WildPermissionDispatchActivity.this.getPackageName());
                WildPermissionDispatchActivity.this.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri));
                WildPermissionDispatchActivity.this.finish();
            }

            @Override
            public void onCancel(boolean checked) {
                WildPermissionDispatchActivity.this.finish();
            }
        });
        confirmDialogFragment.b(false);
        FragmentTransaction ft = getSupportFragmentManager().a();
        ft.a(confirmDialogFragment, "RecordSettingDialog");
        ft.c();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored.
        if (requestCode != 3) {
            return;
        }
        // A non-zero result (anything but PERMISSION_GRANTED) brings up the rationale dialog. A
        // grant only finishes, so the call checks in onCreate are not repeated in this instance.
        if (grantResults[0] != 0) {
            showRecordPermissionDialog();
        } else {
            finish();
        }
    }
}
