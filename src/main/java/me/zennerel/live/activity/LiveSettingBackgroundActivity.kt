/*
 * Lets the user change a live cover image and background, with LiveSettingBackgroundPresenter
 * doing the work and calling back into this activity to update views. The presenter is created on
 * first access, which is initialize() in onCreate after the content view is set, and it receives
 * each lifecycle callback shown: destroy, state save and restore, activity results, back presses
 * and clicks. A cover upload or background change disables its control and dims its image to half
 * alpha, and a matching method restores both. Two guides are inflated from ViewStubs on demand,
 * and a dialog lets the user save or discard changes.
 */
package me.zennerel.live.activity

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.view.ViewTreeObserver
import androidx.appcompat.app.AlertDialog
import app.download.CameraFileUtils
import app.imageurl.BaseActivity
import app.imageurl.ImageOptionsProvider
import app.live.core.DrawableIds
import app.live.core.LayoutIds
import app.live.core.LiveIds
import app.live.core.LiveRes
import app.live.core.StringIds
import app.live.presenter.LiveSettingBackgroundPresenter
import app.util.dip
import app.util.layoutFullScreen
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.live_activity_setting_background.*
import kotlinx.android.synthetic.main.live_guide_background.*
import kotlinx.android.synthetic.main.live_guide_cover.*

class LiveSettingBackgroundActivity : BaseActivity() {

    // NONE mode skips locking; each access shown is from a lifecycle callback, click or dialog
    // button, which all run on the main thread.
    val presenterLazy by lazy(LazyThreadSafetyMode.NONE) {
        LiveSettingBackgroundPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full-screen layout is applied before the content view is set.
        layoutFullScreen(this, LiveRes.live_status_bar_alpha)
        setContentView(LayoutIds.live_activity_setting_background)
        presenterLazy.initialize()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenterLazy.release()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenterLazy.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        presenterLazy.restoreState(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenterLazy.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back is ignored only while a background change runs with no cover upload: changing and
        // not uploading stays put, changing and uploading exits. super.onBackPressed is never
        // called, so leaving rests on exitPage.
        if (!(presenterLazy.isBackgroundChanging() && !presenterLazy.isCoverUploading())) {
            presenterLazy.exitPage()
        }
    }

    override fun click(v: View?) {
        // A null view or an unlisted id does nothing.
        when (v?.id) {
            LiveIds.fl_live_cover -> presenterLazy.changeCover()
            LiveIds.iv_live_change_background -> presenterLazy.changeBackground()
            LiveIds.iv_back -> presenterLazy.exitPage()
        }
    }

    fun setDefaultCover() {
        iv_live_cover.setImageResource(DrawableIds.live_cover_default)
    }

    fun loadCoverImage(coverUrl: String?) {
        Glide.with(this)
                .load(coverUrl)
                .apply(ImageOptionsProvider.Defaults.placeholderOptions(this))
                .into(iv_live_cover)
    }

    // Blocks taps, hides the state text, dims the cover and shows the progress bar;
    // onCoverUploaded undoes these steps in reverse order.
    fun showCoverUploading() {
        fl_live_cover.isEnabled = false
        tv_live_cover_state.visibility = View.GONE
        iv_live_cover.animate().alpha(0.5f).start()
        bar_upload_live_cover.visibility = View.VISIBLE
    }

    fun onCoverUploaded() {
        bar_upload_live_cover.visibility = View.GONE
        iv_live_cover.animate().alpha(1f).start()
        tv_live_cover_state.visibility = View.VISIBLE
        fl_live_cover.isEnabled = true
    }

    // Keeps the cover disabled and shows the review text; enableCover restores taps without
    // changing that text.
    fun showCoverReviewing() {
        fl_live_cover.isEnabled = false
        tv_live_cover_state.setText(StringIds.in_review)
    }

    fun enableCover() {
        fl_live_cover.isEnabled = true
    }

    fun showCoverGuide() {
        val vsCoverGuideMask = findViewById<ViewStub>(LiveIds.stub_guide_cover)
        // Call at most once: after inflating, the stub leaves the hierarchy, so a second
        // findViewById returns null.
        vsCoverGuideMask.inflate()
        guide_click_cover.y = dip(30).toFloat()
        fl_guide_cover.bringToFront()
        // The cover row is raised above the guide mask so it stays visible and tappable.
        ll_cover.bringToFront()
        guide_click_cover.start()
    }

    fun hideCoverGuide() {
        // Safe call because the guide view exists only after its stub is inflated.
        guide_click_cover?.stop()
    }

    fun loadBackgroundImage(backgroundUrl: String?) {
        Glide.with(this)
                .load(backgroundUrl)
                .into(iv_live_background)
    }

    fun disableBackgroundChange() {
        iv_live_change_background.isEnabled = false
        iv_live_background.animate().alpha(0.5f).start()
    }

    fun showBackgroundGuide() {
        // Hides the cover guide, if inflated, before showing this one 70dp above the background
        // row.
        fl_guide_cover?.visibility = View.GONE
        val vsBackgroundGuideMask = findViewById<ViewStub>(LiveIds.stub_guide_background)
        vsBackgroundGuideMask.inflate()
        guide_click_background.y = ll_background.y - dip(70)
        fl_guide_background.bringToFront()
        ll_background.bringToFront()
        guide_click_background.start()
    }

    fun hideBackgroundGuide() {
        guide_click_background?.stop()
        fl_guide_background?.visibility = View.GONE
        // After the guide closes, the back button fades between opaque and transparent without
        // end, 768 ms each way.
        val alpha = ObjectAnimator.ofFloat(iv_back, View.ALPHA, 1.0f, 0.0f).setDuration(768)
        alpha.repeatMode = ValueAnimator.REVERSE
        alpha.repeatCount = ValueAnimator.INFINITE
        alpha.start()
    }

    fun showSaveDialog() {
        // Cancel discards and confirm saves; closing the dialog any other way calls neither.
        AlertDialog.Builder(this)
                .setMessage(StringIds.live_cover_save_tips)
                .setNegativeButton(StringIds.cancel, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        presenterLazy.discardChanges()
                    }
                })
                .setPositiveButton(StringIds.confirm, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        presenterLazy.saveChanges()
                    }
                })
                .create()
                .show()
    }

    fun applyBackgroundWindow() {
        // Waits for layout so the image view's width and height are known, then removes itself so
        // this runs once.
        iv_live_background.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                iv_live_background.viewTreeObserver.removeOnGlobalLayoutListener(this)
                try {
                    val options = BitmapFactory.Options()
                    // The first decode reads only the bounds, which sets the sample size from the
                    // view's size; the second decodes the scaled bitmap. Any exception leaves the
                    // window background unchanged.
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeResource(resources, DrawableIds.live_create_bg_dark, options)
                    options.inSampleSize = CameraFileUtils.calculateInSampleSize(options, iv_live_background.width, iv_live_background.height)
                    options.inJustDecodeBounds = false
                    window.setBackgroundDrawable(BitmapDrawable(resources, BitmapFactory.decodeResource(resources, DrawableIds.live_create_bg_dark, options)))
                } catch (ignore: Exception) {
                }
            }
        })
    }

    fun restoreBackgroundView() {
        // Undoes disableBackgroundChange.
        iv_live_background.animate().alpha(1f).start()
        iv_live_change_background.isEnabled = true
    }

    companion object
}
