/*
 * Screen for setting up a live room that acts as a passive view. Every click, resume, activity
 * result and finish is forwarded to a lazily built KTCreateLiveRoomPresenter. The presenter calls
 * back into the icon, visibility and background methods here to change what is shown. Layout views
 * are reached through synthetic properties, so setContentView must run before any listener or view
 * method is used.
 */
package me.obvenia.obvenia.activity.kt

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewTreeObserver
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_create_live_room.*
import me.obvenia.obvenia.R
import me.obvenia.obvenia.statusbar.StatusBarUtil
import me.obvenia.obvenia.presenter.kt.KTCreateLiveRoomPresenter
import me.obvenia.obvenia.presenter.kt.ShareHelper
import me.obvenia.obvenia.util.ImageUtils

class KTCreateLiveRoomActivity : BaseActivity() {

    /**
     * Built on first access, which is setupListeners in onCreate. NONE mode takes no lock, and
     * every access shown comes from lifecycle or click callbacks on the main thread.
     */
    val presenter: KTCreateLiveRoomPresenter by lazy(LazyThreadSafetyMode.NONE) {
        KTCreateLiveRoomPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtil.setStatusBarColor(this, R.color.alpha)
        setContentView(R.layout.activity_create_live_room)
        setupListeners()
    }

    /**
     * Clicks are bound before presenter.start(), so anything start() shows can already be tapped.
     * The four share icons all route to onShareClick and differ only in the platform they pass.
     */
    fun setupListeners() {
        iv_close.setOnClickListener { presenter.onCloseClick() }
        tv_change_bg.setOnClickListener { presenter.onChangeBackgroundClick() }
        btn_start_live.setOnClickListener { presenter.onStartLiveClick() }
        iv_share_weibo.setOnClickListener { presenter.onShareClick(ShareHelper.Platform.WEIBO) }
        iv_share_wechat.setOnClickListener { presenter.onShareClick(ShareHelper.Platform.WECHAT) }
        iv_share_pengyouquan.setOnClickListener { presenter.onShareClick(ShareHelper.Platform.PENYOUQUAN) }
        iv_share_qzone.setOnClickListener { presenter.onShareClick(ShareHelper.Platform.QZONE) }
        presenter.start()
    }

    /**
     * Waits for the first layout pass, because iv_background reports width and height 0 until
     * then, and those sizes feed the sample-size calculation.
     */
    fun applyWindowBackground() {
        iv_background.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed on its first call, so the decode runs once even though global layout
                // fires again on later layout changes.
                iv_background.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                try {
                    val options = BitmapFactory.Options()
                    // The bounds-only pass fills outWidth and outHeight without allocating pixels,
                    // giving the source size before a scale is chosen.
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeResource(resources, R.drawable.shape_create_live_bg_dark, options)
                    // inSampleSize divides each side by that factor: with 2, a 1080x1920 source
                    // decodes as 540x960.
                    options.inSampleSize = ImageUtils.calculateInSampleSize(options, iv_background.getWidth(), iv_background.getHeight())
                    options.inJustDecodeBounds = false
                    getWindow().setBackgroundDrawable(BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.shape_create_live_bg_dark, options)))
                } catch (e: Exception) {
                    // Any decode failure is dropped and leaves the window background unchanged.
                    return
                }

            }
        })
    }

    /**
     * Each share target has a selected and a normal icon. The presenter picks which to show, since
     * this class keeps no selection state.
     */
    fun showWeiboSelected() {
        iv_share_weibo.setImageResource(R.drawable.icon_weibo_selected)
    }

    fun showWeiboNormal() {
        iv_share_weibo.setImageResource(R.drawable.icon_weibo_normal)
    }

    fun showWechatSelected() {
        iv_share_wechat.setImageResource(R.drawable.icon_wechat_selected)
    }

    fun showWechatNormal() {
        iv_share_wechat.setImageResource(R.drawable.icon_wechat_normal)
    }

    fun showPengyouquanSelected() {
        iv_share_pengyouquan.setImageResource(R.drawable.icon_pengyouquan_selected)
    }

    fun showPengyouquanNormal() {
        iv_share_pengyouquan.setImageResource(R.drawable.icon_pengyouquan_normal)
    }

    fun showQzoneSelected() {
        iv_share_qzone.setImageResource(R.drawable.icon_qzone_selected)
    }

    fun showQzoneNormal() {
        iv_share_qzone.setImageResource(R.drawable.icon_qzone_normal)
    }

    /*---- UI动画命令 ----*/


    fun dimBackground() {
        iv_background.animate().alpha(0.5f).start()
    }

    fun restoreBackground() {
        iv_background.animate().alpha(1.0f).start()
    }

    fun showUploadProgress() {
        bar_upload_background.visibility = View.VISIBLE
    }

    fun hideUploadProgress() {
        bar_upload_background.visibility = View.GONE
    }



    fun hideChangeBgButton() {
        tv_change_bg.visibility = View.GONE
    }

    fun showChangeBgButton() {
        tv_change_bg.visibility = View.VISIBLE
    }

    fun loadBackgroundImage(string: String?) {
        // Glide.with(this) ties the request to this activity's lifecycle, so a load still pending
        // at destroy is dropped.
        Glide.with(this).load(string).into(iv_background)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    fun showBackgroundPicker() {
        // Only item 0 reaches the presenter. Tapping the second item just dismisses the list
        // dialog.
        AlertDialog.Builder(this)
                .setTitle("选择直播间背景图")
                .setItems(arrayOf("相册", "取消")) { dialog, which -> if (which == 0) presenter.openAlbum() }
                .create()
                .show()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun finish() {
        // Presenter teardown runs before the activity finishes, and only on the finish() path. An
        // activity destroyed without finish() never reaches it.
        presenter.destroy()
        super.finish()
    }
}
