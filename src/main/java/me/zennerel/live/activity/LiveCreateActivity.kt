/*
 * Hosts the screen for setting up a live broadcast, as the view for a LiveCreatePresenter. The
 * presenter drives the UI through small setters for share icons, location state, label, topic and
 * background, and the activity forwards clicks, lifecycle events, activity results, permission
 * results and saved state back to it. A first-run guide moves through ViewStubs in order: label,
 * topic, typing demo, cover, start. Each step stops the previous GuideClickView, hides its
 * container and inflates the next stub.
 */
package me.zennerel.live.activity

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.imageurl.BaseActivity
import app.imageurl.ImageOptionsProvider
import app.util.layoutFullScreen
import app.util.setClickInterval
import app.download.CameraFileUtils
import app.constants.ShareChannel
import app.module.live.R
import app.module.live.presenter.LiveCreatePresenter
import com.bumptech.glide.Glide
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import me.zennerel.live.widget.GuideClickView
import java.util.concurrent.TimeUnit

class LiveCreateActivity : BaseActivity() {
    /**
     * The presenter is built on first access without synchronization, so it must only be touched
     * from the main thread.
     */
    val presenter: LiveCreatePresenter by lazy(LazyThreadSafetyMode.NONE) { LiveCreatePresenter(this) }
    /**
     * Kept so startRandomTopicAnimation reuses one animator instead of stacking new ones.
     */
    var animator: ObjectAnimator? = null

    fun setWechatSelected() {
        findViewById<ImageView>(R.id.iv_share_wechat)!!.setImageResource(R.drawable.live_create_wechat_selected)
    }

    fun setWeiboDefault() {
        findViewById<ImageView>(R.id.iv_share_weibo)!!.setImageResource(R.drawable.live_create_weibo_default)
    }

    fun setWeiboSelected() {
        findViewById<ImageView>(R.id.iv_share_weibo)!!.setImageResource(R.drawable.live_create_weibo_selected)

    }

    fun loadBackgroundImage() {
        val imageView = findViewById<ImageView>(R.id.iv_background)!!
        // Waits for layout so iv_background has a real width and height to size the decode
        // against.
        imageView.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {

                    override fun onGlobalLayout() {
                        val bgImageView = findViewById<ImageView>(R.id.iv_background)!!
                        // The listener is removed first, so the decode runs only once even if
                        // layout passes repeat.
                        bgImageView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                        try {
                            val options = BitmapFactory.Options()
                            // 设置为true,表示解析Bitmap对象，该对象不占内存
                            options.inJustDecodeBounds = true
                            BitmapFactory.decodeResource(resources, R.drawable.live_create_bg_dark, options)
                            // 计算inSampleSize值
                            options.inSampleSize = CameraFileUtils.calculateInSampleSize(options,
                                    findViewById<ImageView>(R.id.iv_background)!!.width,
                                    findViewById<ImageView>(R.id.iv_background)!!.height)
                            // 使用获取到的inSampleSize值再次解析图片
                            options.inJustDecodeBounds = false
                            // Load and decode the background bitmap from Drawable.
                            window.setBackgroundDrawable(
                                    BitmapDrawable(resources, BitmapFactory.decodeResource(resources,
                                            R.drawable.live_create_bg_dark, options)))
                        } catch (e: Exception) {
                        }

                    }
                })
    }

    fun setLocationOpen() {
        findViewById<TextView>(R.id.tv_location)!!.isSelected = true
        findViewById<TextView>(R.id.tv_location)!!.setTextColor(Color.WHITE)
        findViewById<TextView>(R.id.tv_location)!!.setText(R.string.live_location_open)
    }

    fun showCoverGuide() {
        findViewById<FrameLayout>(R.id.fl_guide_topic)?.visibility = View.GONE
        findViewById<ViewStub>(R.id.stub_guide_coverbg)?.inflate()
        findViewById<GuideClickView>(R.id.guide_click_coverbg)?.start()

    }

    /**
     * The guide's random-topic button is disabled here so this sequence cannot be started twice.
     */
    fun playTopicTypingGuide() {
        findViewById<GuideClickView>(R.id.guide_click_topic)?.stop()
        findViewById<GuideClickView>(R.id.guide_click_topic)?.visibility = View.GONE
        findViewById<TextView>(R.id.tv_guide_random_topic)?.isEnabled = false

        // interval emits 0,1,2 at 500 ms steps, first at 500 ms, and take(7) stops after 6. Ticks
        // 0 to 4 type the topic one character at a time (500 ms to 2500 ms). Tick 5 has no branch
        // and acts as a pause. Tick 6 at 3500 ms moves to the cover guide. The subscription is
        // registered with the presenter.
        presenter.addDisposable(
                Observable.interval(500, TimeUnit.MILLISECONDS)
                        .take(7)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<Long> {
                            when {
                                it == 0L -> findViewById<EditText>(R.id.et_guide_live_topic)!!.setText("初")
                                it == 1L -> findViewById<EditText>(R.id.et_guide_live_topic)!!.setText("初次")
                                it == 2L -> findViewById<EditText>(R.id.et_guide_live_topic)!!.setText("初次见")
                                it == 3L -> findViewById<EditText>(R.id.et_guide_live_topic)!!.setText("初次见面")
                                it == 4L -> findViewById<EditText>(R.id.et_guide_live_topic)!!.setText("初次见面。")
                                it == 6L -> showCoverGuide()
                            }
                            Unit
                        }))
    }

    fun showLabelGuide() {
        // Once inflated, a ViewStub leaves the hierarchy, so a repeat call finds no stub and the
        // safe call skips re-inflation.
        findViewById<ViewStub>(R.id.stub_guide_label)?.inflate()
        findViewById<TextView>(R.id.tv_guide_live_label)?.text = findViewById<TextView>(R.id.tv_live_label)!!.text
        findViewById<GuideClickView>(R.id.guide_click_label)?.start()
    }


    /**
     * Fades the random-topic text from 0 to 1 alpha over 768 ms and reverses. A repeatCount of 6
     * gives 7 passes (about 5.4 s), ending at full alpha. A tap while it runs is ignored; after it
     * ends, the same animator is restarted.
     */
    fun startRandomTopicAnimation() {
        if (animator == null) {
            animator = ObjectAnimator.ofFloat(findViewById<TextView>(R.id.tv_random_topic),
                    View.ALPHA, 0f, 1f)
            animator?.duration = 768.toLong()
            animator?.repeatMode = ValueAnimator.REVERSE
            animator?.repeatCount = 6
            animator?.start()
        } else if (animator != null && !animator!!.isRunning) {
            animator?.start()
        }
    }

    fun showStartGuide() {
        findViewById<GuideClickView>(R.id.guide_click_coverbg)?.stop()
        findViewById<FrameLayout>(R.id.fl_guide_coverbg)?.visibility = View.GONE
        findViewById<ViewStub>(R.id.stub_guide_start)?.inflate()

        // When the inflated guide has no start button, the guide is skipped and the live starts at
        // once. Otherwise starting waits for that button's click.
        if (findViewById<TextView>(R.id.tv_guide_start_live) == null) {
            hideStartGuideTips()
            presenter.startLive()
        } else {
            findViewById<TextView>(R.id.tv_guide_start_live)!!.setClickInterval {
                hideStartGuideTips()
                presenter.startLive()
            }
            findViewById<GuideClickView>(R.id.guide_click_start)?.start()
        }
    }

    fun showTopicGuide() {
        findViewById<GuideClickView>(R.id.guide_click_label)?.stop()
        findViewById<FrameLayout>(R.id.fl_guide_label)?.visibility = View.GONE
        findViewById<ViewStub>(R.id.stub_guide_topic)?.inflate()
        findViewById<GuideClickView>(R.id.guide_click_topic)?.start()
    }

    fun hideStartGuideTips() {
        findViewById<ImageView>(R.id.guide_click_start_tips)?.visibility = View.GONE

        findViewById<GuideClickView>(R.id.guide_click_start)?.stop()
        findViewById<GuideClickView>(R.id.guide_click_start)?.visibility = View.GONE

    }

    /**
     * Guide views reuse the presenter actions of the real controls. The guide random-topic view
     * instead plays the local typing demo.
     */
    override fun click(v: View?) {
        when {
            v?.id == R.id.iv_close -> presenter.onCloseClick()
            v?.id == R.id.iv_share_weibo -> presenter.share(ShareChannel.WEIBO)
            v?.id == R.id.iv_share_wechat -> presenter.share(ShareChannel.WECHAT)
            v?.id == R.id.iv_share_pengyouquan -> presenter.share(ShareChannel.PENYOUQUAN)
            v?.id == R.id.iv_share_qzone -> presenter.share(ShareChannel.QZONE)
            v?.id == R.id.tv_location -> presenter.toggleLocation()
            v?.id == R.id.tv_live_label -> presenter.editLabel()
            v?.id == R.id.tv_live_coverbg -> presenter.editCover()
            v?.id == R.id.tv_random_topic -> presenter.randomTopic()
            v?.id == R.id.tv_guide_live_label -> presenter.editLabel()
            v?.id == R.id.tv_guide_random_topic -> playTopicTypingGuide()
            v?.id == R.id.tv_guide_live_coverbg -> presenter.editCover()
        }
    }

    fun loadBackground(url: String?) {
        // Glide loads the URL into iv_background with the shared placeholder options.
        Glide.with(this).load(url).apply(ImageOptionsProvider.Defaults.placeholderOptions(this)).into(findViewById<ImageView>(R.id.iv_background))
    }

    fun setLabel(label: String) {
        val tvLiveLabel = findViewById<TextView>(R.id.tv_live_label)!!
        tvLiveLabel.text = label
    }

    fun setTopic(topic: String) {
        findViewById<EditText>(R.id.et_live_topic)!!.setText(topic)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        if (presenter.handleBackPressed()) return
        super.onBackPressed()
    }

    /**
     * layoutFullScreen runs before setContentView. presenter.init runs after it, so the setters
     * the presenter calls can find their views.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        layoutFullScreen(this, R.color.live_status_bar_alpha)
        setContentView(R.layout.live_activity_create)
        presenter.init()
        // The topic is read from et_live_topic at click time, not at setup.
        findViewById<TextView>(R.id.tv_start_live)!!.setClickInterval { v -> presenter.createLive(findViewById<EditText>(R.id.et_live_topic)!!.text.toString()) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is released after super.onDestroy.
        presenter.release()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Permission results go only to the presenter, tagged with the "my_live" string.
        presenter.handlePermissionsResult(this, "my_live", requestCode, permissions, grantResults)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Presenter state is restored after the framework restores the view hierarchy.
        presenter.restoreState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        presenter.resume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The presenter's state is added to the same bundle that super has already filled.
        presenter.saveState(outState)
    }

    fun setLocationClosed() {
        // Mirrors setLocationOpen: unselected state, grey text and the closed label.
        findViewById<TextView>(R.id.tv_location)!!.isSelected = false
        findViewById<TextView>(R.id.tv_location)!!.setTextColor(Color.parseColor("#b4b4b4"))
        findViewById<TextView>(R.id.tv_location)!!.setText(R.string.live_location_closed)
    }

    fun setTimelineDefault() {
        findViewById<ImageView>(R.id.iv_share_pengyouquan)!!.setImageResource(R.drawable.live_create_timeline_default)
    }

    fun setTimelineSelected() {
        findViewById<ImageView>(R.id.iv_share_pengyouquan)!!.setImageResource(R.drawable.live_create_timeline_selected)
    }

    fun setQzoneDefault() {
        findViewById<ImageView>(R.id.iv_share_qzone)!!.setImageResource(R.drawable.live_create_qzone_default)
    }

    fun setQzoneSelected() {
        findViewById<ImageView>(R.id.iv_share_qzone)!!.setImageResource(R.drawable.live_create_qzone_selected)
    }

    fun setWechatDefault() {
        findViewById<ImageView>(R.id.iv_share_wechat)!!.setImageResource(R.drawable.live_create_wechat_default)
    }

    companion object
}
