/*
 * Shows end-of-broadcast statistics and lets them be shared as an image. `onCreate` hides the
 * share row when `ChannelUtil.AppConfig.isHorseRaceInstalled()` is false, then has a lazily built
 * presenter read the intent. The text setters fill in owner name and counts. `loadBackground`
 * loads the backdrop and then a blurred copy of it, calling `setBitmapReady(true)` on success or
 * failure. `captureShareBitmap` draws the capture frame and a QR code into a bitmap. The share
 * buttons route through `click` to the matching presenter method.
 */
package me.zennerel.live.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import app.imageurl.BaseActivity
import app.util.layoutFullScreen
import app.call.common.ChannelUtil
import app.live.core.DrawableIds
import app.live.core.LayoutIds
import app.live.core.LiveIds
import app.live.presenter.LiveStatisticSharePresenter
import app.imageurl.ImageOptionsProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import jp.wasabeef.glide.transformations.BlurTransformation

class LiveStatisticActivity : BaseActivity() {

    /**
     * Created on first access with no locking, so it is only safe from the main thread. `onCreate`
     * touches it first through `loadIntentData`.
     */
    private val presenterLazy: Lazy<LiveStatisticSharePresenter> = lazy(LazyThreadSafetyMode.NONE) { LiveStatisticSharePresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutFullScreen(this, android.R.color.transparent)
        setContentView(LayoutIds.live_activity_statistic)

        if (!ChannelUtil.AppConfig.isHorseRaceInstalled()) {
            findViewById<LinearLayout>(LiveIds.ll_share).visibility = View.GONE
        }

        // Runs after `setContentView`, so the views that the presenter's data fills in are already
        // inflated.
        getPresenter().loadIntentData()
    }

    override fun onDestroy() {
        super.onDestroy()

        getPresenter().onDestroy()
    }

    /**
     * Maps a tapped view's id to closing or to one presenter share call; a null view or any other
     * id does nothing.
     */
    override fun click(view: View?) {
        when (view?.id) {
            LiveIds.btn_close -> finish()
            LiveIds.iv_share_weibo -> getPresenter().shareToWeibo()
            LiveIds.iv_share_wechat -> getPresenter().shareToWechatSession()
            LiveIds.iv_share_pengyouquan -> getPresenter().shareToWechatTimeline()
            LiveIds.iv_share_qzone -> getPresenter().shareToQzone()
        }
    }

    fun getPresenter(): LiveStatisticSharePresenter {
        return presenterLazy.value
    }

    fun setOwnerName(name: String?) {
        (findViewById<TextView>(LiveIds.tv_statistic_owner_name) ).text = name
    }

    fun setGuestCount(count: String?) {
        (findViewById<TextView>(LiveIds.tv_guest_count) ).text = count
    }

    fun setKouliangCount(count: String?) {
        (findViewById<TextView>(LiveIds.tv_kouliang_count) ).text = count
    }

    fun setLightCount(count: String?) {
        (findViewById<TextView>(LiveIds.tv_light_count) ).text = count
    }

    fun setDurationCount(count: String?) {
        (findViewById<TextView>(LiveIds.tv_duration_count) ).text = count
    }

    // Loads the background image, then a blurred copy of it into the blur layer.
    fun loadBackground(url: String?) {
        // `asDrawable` keeps the result as a `Drawable`, so the same object can be shown and then
        // fed into the blur request below.
        Glide.with(this)
                .asDrawable()
                .load(url)
                .apply(ImageOptionsProvider.placeholderOptions(this))
                .listener(object : RequestListener<Drawable> {
                    // Returning true marks the failure as handled, so Glide's own error handling
                    // on the target is skipped. Readiness is still flagged, even though no image
                    // arrived.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        getPresenter().setBitmapReady(true)
                        return true
                    }

                    // Returning true stops Glide from setting the drawable on the target, which is
                    // why the next line sets it by hand.
                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        findViewById<ImageView>(LiveIds.iv_live_background).setImageDrawable(resource)

                        // Blurs the already loaded drawable instead of fetching the URL again.
                        // `thumbnail(0.1f)` first shows a copy at one tenth size while the full
                        // one is processed, and the result cross-fades in.
                        Glide.with(this@LiveStatisticActivity)
                                .load(resource)
                                .apply(ImageOptionsProvider.placeholderOptions(this@LiveStatisticActivity))
                                .thumbnail(0.1f)
                                .apply(RequestOptions.bitmapTransform(BlurTransformation(50)))
                                .transition(DrawableTransitionOptions().crossFade())
                                .listener(object : RequestListener<Drawable> {
                                    // A failed blur still flags readiness, so either outcome of
                                    // the chain ends with `setBitmapReady(true)`.
                                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                        getPresenter().setBitmapReady(true)
                                        return true
                                    }

                                    // Readiness is flagged only here or in a failure callback, so
                                    // it comes after the plain background has been shown.
                                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                        getPresenter().setBitmapReady(true)
                                        findViewById<ImageView>(LiveIds.iv_blur_background).setImageDrawable(resource)
                                        return true
                                    }
                                })
                                .into(findViewById<ImageView>(LiveIds.iv_blur_background))
                        return true
                    }
                })
                .into(findViewById<ImageView>(LiveIds.iv_live_background))
    }

    /**
     * Needs `fl_capture` to be laid out: a zero width or height makes `Bitmap.createBitmap` throw.
     * `RGB_565` keeps no alpha, at two bytes per pixel.
     */
    fun captureShareBitmap(): Bitmap {
        val captureViewBitmap = Bitmap.createBitmap(findViewById<FrameLayout>(LiveIds.fl_capture).width, findViewById<FrameLayout>(LiveIds.fl_capture).height, Bitmap.Config.RGB_565)

        val canvas = Canvas(captureViewBitmap)
        // Renders the frame's current view tree, with its text and both backgrounds, into the new
        // bitmap.
        findViewById<FrameLayout>(LiveIds.fl_capture).draw(canvas)

        // The QR code is scaled to the height of its placeholder space and centred horizontally.
        val qrcode = BitmapFactory.decodeResource(resources, DrawableIds.live_share_qrcode ,null)
        // Keeps the QR aspect ratio at the placeholder's height, multiplying before the integer
        // division. Example: a 300×300 QR, a 120-pixel-high space and a 720-wide frame give width
        // 300*120/300 = 120 and left (720-120)/2 = 300.
        val newWidth = qrcode.width * findViewById<Space>(LiveIds.space_qrcode).height / qrcode.height
        val left = ((findViewById<FrameLayout>(LiveIds.fl_capture).width - newWidth) / 2)
        val src = Rect(left, findViewById<Space>(LiveIds.space_qrcode).top, left + newWidth, findViewById<Space>(LiveIds.space_qrcode).bottom)
        // With a null source rect the whole QR bitmap is scaled into the target rectangle.
        canvas.drawBitmap(qrcode, null, src, null)
        // The decoded QR pixels are no longer needed once drawn, since only the composite bitmap
        // is returned.
        qrcode.recycle()

        return captureViewBitmap
    }
}
