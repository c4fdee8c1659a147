package me.zennerel.discovery.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import me.obvenia.obvenia.R
import me.zennerel.model.data.media.Image

/**
 * One discovery card: the user's photos, live and "fresh" badges, gender, name, age and
 * constellation, a like button and the voice bar. The voice bar has three states: idle (shows the
 * length), loading (while the clip downloads) and playing (counts down).
 */
class SwipeCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.discovery_view_swipe_card, this, true)
    }

    val ll_card: LinearLayout = findViewById<LinearLayout>(R.id.ll_card)!!
    val iv_avatar: AlbumView = findViewById<AlbumView>(R.id.iv_avatar)!!
    val tv_album: TextView = findViewById<TextView>(R.id.tv_album)!!
    val tv_living: TextView = findViewById<TextView>(R.id.tv_living)!!
    val tv_mengxin: TextView = findViewById<TextView>(R.id.tv_mengxin)!!
    val iv_gender: ImageView = findViewById<ImageView>(R.id.iv_gender)!!
    val tv_user_name: TextView = findViewById<TextView>(R.id.tv_user_name)!!
    val tv_birthday: TextView = findViewById<TextView>(R.id.tv_birthday)!!
    val iv_like: ImageView = findViewById<ImageView>(R.id.iv_like)!!
    val fl_audio: FrameLayout = findViewById<FrameLayout>(R.id.fl_audio)!!
    val tv_duration: TextView = findViewById<TextView>(R.id.tv_duration)!!
    private val pb_audio: ProgressBar = findViewById<ProgressBar>(R.id.pb_audio)!!
    private val iv_audio_state: ImageView = findViewById<ImageView>(R.id.iv_audio_state)!!

    /** The clip is downloading. */
    fun showLoading() {
        pb_audio.visibility = View.VISIBLE
        iv_audio_state.visibility = View.INVISIBLE
    }

    /** The clip started; the countdown follows through updateCountdown. */
    fun startPlaying() {
        pb_audio.visibility = View.GONE
        iv_audio_state.visibility = View.VISIBLE
        iv_audio_state.setImageResource(R.drawable.discovery_audio_playing)
    }

    fun updateCountdown(text: String) {
        tv_duration.text = text
    }

    /** Playback ended or was stopped: back to idle, showing [text] (the clip length). */
    fun stopCountdown(text: String) {
        resetCard()
        tv_duration.text = text
    }

    /** Back to idle after a failed download or playback. */
    fun resetCard() {
        pb_audio.visibility = View.GONE
        iv_audio_state.visibility = View.VISIBLE
        iv_audio_state.setImageResource(R.drawable.discovery_audio_idle)
    }

    /**
     * The card's photos. A tap on the left third shows the previous photo, on the right third the
     * next one (the card's tv_album shows "n/total"); a tap in the middle runs the click callback.
     */
    class AlbumView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
            AppCompatImageView(context, attrs, defStyleAttr) {
        private var photos: List<Image> = emptyList()
        private var index = 0
        private var card: SwipeCardView? = null
        private var onClick: (() -> Unit)? = null
        private var downX = 0f

        init {
            scaleType = ScaleType.CENTER_CROP
            isClickable = true
        }

        fun setData(photos: List<Image>?, card: SwipeCardView, onClick: () -> Unit) {
            this.photos = photos ?: emptyList()
            this.card = card
            this.onClick = onClick
            this.index = 0
            show()
        }

        private fun show() {
            card?.tv_album?.text = if (photos.isEmpty()) "" else "${index + 1}/${photos.size}"
            val photo = photos.getOrNull(index) ?: return Glide.with(context).clear(this)
            Glide.with(context).load(photo.imageUrl ?: photo.thumbnailUrl).into(this)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                downX = event.x
            }
            return super.onTouchEvent(event)
        }

        override fun performClick(): Boolean {
            super.performClick()
            val third = width / 3f
            when {
                width > 0 && downX < third && index > 0 -> {
                    index--
                    show()
                }
                width > 0 && downX > width - third && index < photos.size - 1 -> {
                    index++
                    show()
                }
                else -> onClick?.invoke()
            }
            return true
        }
    }
}
