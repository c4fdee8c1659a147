/*
 * Runs the startup screen. onCreate first turns push data from the launch intent into a MainBundle
 * stored under the "mb" extra, then creates a LaunchPresenter and either starts its restore flow
 * or closes at once. The presenter drives the rest of the flow by calling back into showAd and the
 * four permission dialogs. Each dialog's buttons either finish the activity or hand control back
 * to the presenter. Activity results and permission results are also passed straight to the
 * presenter, and onDestroy stops the ad countdown before the presenter is destroyed.
 */
package me.obvenia.obvenia.main.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.imageurl.BaseActivity
import app.imageurl.ImageOptionsProvider
import app.conversation.presenter.LaunchPresenter
import app.util.layoutFullScreen
import app.util.setClickInterval
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_launch.*
import me.obvenia.obvenia.R
import me.zennerel.core.device.DeviceHelper
import me.zennerel.model.data.main.ADs
import me.zennerel.model.data.main.MainBundle
import org.json.JSONObject

class LaunchActivity : BaseActivity() {

    var presenter: LaunchPresenter? = null

    override fun needsInviteCheck() = false
    override fun isInCallScreen() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutFullScreen(android.R.color.transparent)
        setContentView(R.layout.activity_launch)

        // This runs before the presenter is built, so the intent already carries any "mb" extra by
        // the time restoreFromSettings starts.
        initPushExtras()

        presenter = LaunchPresenter(this)
        // Android sets FLAG_ACTIVITY_BROUGHT_TO_FRONT when an existing activity was brought
        // forward rather than started fresh; in that case the startup flow is skipped and this
        // screen closes itself.
        if ((intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
            presenter?.restoreFromSettings()
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        // The ad countdown is stopped before the presenter is destroyed.
        presenter?.disposeAdTimer()
        presenter?.destroy()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result, whatever its request code or result code, triggers
        // requestStoragePermissionOnce; for example, returning from the settings screen opened by
        // openAppSettings.
        presenter?.requestStoragePermissionOnce()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Results go to the presenter with an empty string as the second argument, and super is
        // not called here.
        presenter?.onPermissionsResult(this, "", requestCode, permissions, grantResults)
    }

    /**
     * Push data is rewritten only when both "pushType" and "pushMsg" are non-empty: it becomes the
     * JSON {"pushType":..,"pushMsg":..} held as MainBundle.extra under "mb". The first branch
     * reads intent extras on API 25 and up. If its DeviceHelper check fails, or the API is 24, the
     * second branch is tried, which needs API 24 and up. Otherwise the intent is left unchanged.
     */
    private fun initPushExtras() {
        val deviceHelper = DeviceHelper.usesBundlePushExtras()
        if (deviceHelper && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // With no extras the whole method returns and the intent is untouched.
            val bundle = intent.extras ?: return
            val type = bundle.getString("pushType", "")
            val pushMsg = bundle.getString("pushMsg", "")
            if (!type.isNullOrEmpty() && !pushMsg.isNullOrEmpty()) {
                val json = JSONObject()
                json.put("pushType", type)
                json.put("pushMsg", pushMsg)
                val mainBundle = MainBundle()
                mainBundle.extra = json.toString()
                intent.putExtra("mb", mainBundle)
            }
        } else if (DeviceHelper.usesIntentPushExtras() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // This local shadows the activity's intent property, so the "mb" extra is put on that
            // same intent object.
            val intent = intent ?: return
            val type = intent.getStringExtra("pushType")
            val pushMsg = intent.getStringExtra("pushMsg")
            if (!type.isNullOrEmpty() && !pushMsg.isNullOrEmpty()) {
                val json = JSONObject()
                json.put("pushType", type)
                json.put("pushMsg", pushMsg)
                val mainBundle = MainBundle()
                mainBundle.extra = json.toString()
                intent.putExtra("mb", mainBundle)
            }
        }
    }

    /**
     * 开屏广告
     */
    fun showAd(ad: ADs.AD?) {
        // A tap on the ad, throttled by setClickInterval with 1000, stops the countdown before
        // moving on; the ad passed on may be null.
        setClickInterval(iv_ad, 1000) {
            presenter?.disposeAdTimer()
            presenter?.goToNextPage(ad)
        }

        // Glide rejects a destroyed activity, so the image loads only while the activity is alive;
        // the countdown starts either way.
        if (isActivityAlive(this)) {
            Glide.with(this).load(ad?.image)
                .apply(ImageOptionsProvider.placeholderOptions(this)).into(iv_ad)
        }
        presenter?.startAdCountdown()
    }

    /**
     * 设备信息权限提示框
     */
    fun showDeviceInfoDialog() {
        // This dialog cannot be dismissed, so the user must either leave the app or let the
        // presenter check the phone permission.
        AlertDialog.Builder(this)
            .setTitle("开启权限以正常使用${getString(R.string.app_name)}")
            .setMessage("校验设备信息，以防止帐号被盗")
            .setNegativeButton("退出") { _, _ ->
                finish()
            }
            .setPositiveButton("开启") { _, _ ->
                presenter?.checkPhonePermission()
            }
            .setCancelable(false)
            .create().show()
    }

    /**
     * 电话权限提示框
     */
    fun showPhonePermissionDialog() {
        // This is the settings-screen step for the phone permission: "去设置" opens the app settings
        // through the presenter.
        AlertDialog.Builder(this)
            .setTitle("${getString(R.string.app_name)}希望访问你的电话权限")
            .setMessage("校验设备信息，以防止帐号被盗\n\n请在【设置】-【应用】-【${getString(R.string.app_name)}】-【权限】中开启电话权限")
            .setNegativeButton("退出") { _, _ ->
                finish()
            }
            .setPositiveButton("去设置") { _, _ ->
                presenter?.openAppSettings()
            }
            .setCancelable(false)
            .create().show()
    }

    /**
     * 存储权限提示框
     */
    fun showStorageRationaleDialog() {
        // This is the storage counterpart of the device-info dialog; each button dismisses the
        // dialog before finishing or rechecking.
        AlertDialog.Builder(this)
            .setTitle("开启权限以正常使用${getString(R.string.app_name)}")
            .setMessage("缓存图片和音频，以降低流量消耗")
            .setNegativeButton("退出") { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            .setPositiveButton("开启") { dialog, _ ->
                dialog.dismiss()
                presenter?.checkStoragePermission()
            }
            .setCancelable(false)
            .create().show()
    }

    /**
     * 存储权限设置提示框
     */
    fun showStoragePermissionDialog() {
        // Unlike the rationale dialog, the positive button here opens the app settings rather than
        // asking again.
        AlertDialog.Builder(this)
            .setTitle("${getString(R.string.app_name)}希望访问你的存储权限")
            .setMessage("缓存图片和音频，以降低流量消耗\n\n请在【设置】-【应用】-【${getString(R.string.app_name)}】-【权限】中开启存储权限")
            .setNegativeButton("退出") { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            .setPositiveButton("去设置") { dialog, _ ->
                dialog.dismiss()
                presenter?.openAppSettings()
            }
            .setCancelable(false)
            .create().show()
    }
}
