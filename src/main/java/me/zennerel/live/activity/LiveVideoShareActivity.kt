/*
 * Plays a muted, looping preview of a recorded live video under a share panel. `onCreate` reads
 * the intent extras and closes at once when `liveId` is missing or empty. Otherwise it builds a
 * presenter from the extras and starts playback of the local path. Share taps go to that
 * presenter. Back and the close button both fade the panel out before finishing, and every finish
 * clears the presenter's temp files and suppresses the exit transition. `onRestart` resets the
 * player and restarts playback from the presenter's `videoPath`.
 */
package me.zennerel.live.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.yqritc.scalablevideoview.ScalableVideoView
import app.imageurl.BaseActivity
import app.live.core.LayoutIds
import app.live.core.LiveIds
import app.live.presenter.LiveVideoSharePresenter
import timber.log.Timber

class LiveVideoShareActivity : BaseActivity() {

    private var sharePresenter: LiveVideoSharePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.live_activity_video_share)

        // A missing `liveId` becomes an empty string and ends the screen below; the other string
        // extras may stay null and are passed on as they are.
        val liveId = intent?.getStringExtra("liveId") ?: ""
        val isOwner = intent?.getBooleanExtra("isOwner", false) ?: false
        val ownerName = intent?.getStringExtra("ownerName")
        val ownerAvatar = intent?.getStringExtra("ownerAvatar")
        val localPath = intent?.getStringExtra("videoPath")
        val videoFile = intent?.getStringExtra("mp4Path")

        if (liveId.isEmpty()) {
            // Returning right after `finish` leaves `sharePresenter` null, which is why every
            // later use goes through `?.`.
            finish()
            return
        }

        sharePresenter = LiveVideoSharePresenter(this, liveId, isOwner, ownerName, ownerAvatar, localPath, videoFile)

        setUpView(localPath)
    }

    override fun finish() {
        // Temp files are cleared on every path that ends the screen, since back, close and
        // playback errors all call `finish`.
        sharePresenter?.clearTempFiles()
        super.finish()
        // Called after `super.finish()` with zero resources, so the activity closes with no exit
        // animation.
        overridePendingTransition(0, 0)
    }

    override fun onRestart() {
        super.onRestart()
        // Any exception from resetting the player is swallowed so that playback setup still runs.
        try {
            findViewById<ScalableVideoView>(LiveIds.video_view)?.reset()
        } catch (e: Exception) {
        }
        setUpView(sharePresenter?.videoPath)
    }

    fun setUpView(localPath: String?) {
        // A null or empty path leaves the player untouched.
        if (localPath.isNullOrEmpty()) return

        try {
            // Sets the source, mutes, loops, then prepares asynchronously. Playback starts only in
            // the prepared callback. Any exception here is logged and closes the screen.
            findViewById<ScalableVideoView>(LiveIds.video_view).setDataSource(localPath)
            findViewById<ScalableVideoView>(LiveIds.video_view).setVolume(0f, 0f)
            findViewById<ScalableVideoView>(LiveIds.video_view).setLooping(true)
            findViewById<ScalableVideoView>(LiveIds.video_view).prepareAsync(MediaPlayer.OnPreparedListener { mediaPlayer ->
                findViewById<ScalableVideoView>(LiveIds.video_view).start()
            })
        } catch (e: Exception) {
            Timber.e(e.message)
            finish()
        }

    }

    override fun click(view: View?) {
        when (view?.id) {
            LiveIds.v_pw_weibo_share -> sharePresenter?.shareToWeibo2()
            LiveIds.v_wx_post_share -> sharePresenter?.shareToWechatTimeline()
            LiveIds.v_wx_friend_share -> sharePresenter?.shareToWechatSession()
            LiveIds.v_pw_qqzone_share -> sharePresenter?.shareToQZone()
            LiveIds.v_qq_share -> sharePresenter?.shareToQq()
            LiveIds.v_share_close -> hideSharePanel()
        }
    }

    override fun onBackPressed() {
        hideSharePanel()
    }

    /**
     * The close button shrinks to nothing while the panel fades to transparent. `finish` runs only
     * when the fade ends, so closing waits for the animation.
     */
    fun hideSharePanel() {
        findViewById<ImageView>(LiveIds.v_share_close).animate().scaleX(0f).scaleY(0f).start()
        findViewById<FrameLayout>(LiveIds.v_share_panel).animate().alpha(0f).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                finish()
            }
        }).start()
    }

    override fun hasToolbar(): Boolean {
        return false
    }

    companion object {

    }
}
