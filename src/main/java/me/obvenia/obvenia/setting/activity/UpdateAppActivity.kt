/*
 * Shows a pending app update from an UpdateInfo parcel passed under "updateInfo" and starts the
 * APK download through SynchronizeService when the user taps download. A forced update cannot be
 * left by back press or an outside touch, and it hides the "wait" option. After a download tap it
 * stays open to show progress, while a normal update just closes. onCreate must fill downloadUrl
 * and forced before any click arrives. A clickable span in the agreement line opens the statement
 * page in WebViewActivity.
 */
package me.obvenia.obvenia.setting.activity

import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import app.imageurl.BaseActivity
import app.util.DefaultValues
import android.text.method.LinkMovementMethod
import app.net.api.WebUrlConfig
import kotlinx.android.synthetic.main.activity_update_app.*
import me.obvenia.obvenia.ObveniaApp
import me.obvenia.obvenia.R
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.core.service.SynchronizeService
import me.zennerel.model.data.setting.UpdateInfo

/**
 * 将要更新 app 时展示的界面
 */
class UpdateAppActivity : BaseActivity() {
    /**
     * This stays empty until onCreate copies the URL. onCreate finishes early when the URL is null
     * or empty, so a normal start never sends an empty URL to the service.
     */
    var downloadUrl: String = ""
    /**
     * Set once in onCreate from updateInfo.isForced. It decides whether back press and a download
     * tap may leave the screen.
     */
    var forced = false

    companion object {}

    override fun click(v: View?) {
        when (v?.id) {
            R.id.tv_now -> {
                startDownloadService()
                // 强制更新时留在界面上显示下载进度
                if (forced) {
                    showDownloading()
                } else {
                    finish()
                }
            }

            // This finishes without checking forced.
            R.id.iv_close -> {
                finish()
            }
        }
    }

    /**
     * When the update is forced, back press does nothing, because super is never called.
     */
    override fun onBackPressed() {
        if (!forced) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_app)

        val updateInfo = intent.getParcelableExtra<UpdateInfo>("updateInfo")

        // With no parcel or no URL there is nothing to download, so the screen closes before any
        // view is filled.
        if (updateInfo == null || updateInfo.url.isNullOrEmpty()){
            finish()
            return
        }

        downloadUrl = DefaultValues.orDefault(updateInfo.url)
        forced = updateInfo.isForced
        if (updateInfo.isForced) {
            tv_wait.visibility = View.GONE
            // This stops a touch outside the window from finishing the activity.
            setFinishOnTouchOutside(false)
        }
        tv_title.text = updateInfo.title
        tv_content.text = updateInfo.content

        val span = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent: Intent = Intent(this@UpdateAppActivity, WebViewActivity::class.java)
                intent.putExtra("url", WebUrlConfig.statementUrl)
                startActivity(intent)
            }

            override fun updateDrawState(textPaint: TextPaint) {
                textPaint.color = ObveniaApp.getInstance().resources.getColor(R.color.red_ff3f6c)
                textPaint.isUnderlineText = false
            }
        }

        SpannableStringBuilder("「立刻下载」即同意《TWO使用声明》").run {
            // The range 9 to 18 (end exclusive) covers 《TWO使用声明》, including both marks, up to the
            // end of the 18-character string; if the text changes, these indices must change with
            // it.
            this.setSpan(span, 9, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            tv_two_protocol.text = this
            // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
            tv_two_protocol.movementMethod = LinkMovementMethod.getInstance()
        }

    }

    /**
     * This swaps the button row for the progress row.
     */
    private fun showDownloading() {
        ll_downloading.visibility = View.VISIBLE
        ll_action.visibility = View.GONE
    }

    private fun startDownloadService() {
        val intent = Intent(this, SynchronizeService::class.java)
        // The service gets the request through the action "action_download_apk", with the URL
        // under "apk_url".
        intent.action = "action_download_apk"
        intent.putExtra("apk_url", downloadUrl)
        startService(intent)
    }
}
