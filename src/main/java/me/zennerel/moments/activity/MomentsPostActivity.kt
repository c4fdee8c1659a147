/*
 * Drives the screen for composing a moment: text of up to 240 characters, a photo grid, an
 * optional voice clip, a topic, a location and an anonymous toggle. The activity wires views and
 * forwards lifecycle callbacks, permission results, activity results and user actions to a
 * MomentsPostPresenter. The presenter calls back into the public view methods here, such as
 * setVoiceRecorded, showLocating and setUpPhoto, to update the UI. The publish button is rechecked
 * after every text edit and after a voice clip is set. Back, up navigation and the cancel button
 * all lead to the same exit dialog.
 */
package me.zennerel.moments.activity

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager

import kotlinx.android.synthetic.main.moments_activity_post.*

import app.imageurl.BaseActivity
import app.moments.R
import app.moments.delivery.PhotoGridAdapter
import app.moments.messagebox.MomentsPostPresenter
import app.ui.recording.RecordingDialog
import app.util.setClickInterval

import me.zennerel.common.widget.RecordAudioView
import me.zennerel.model.data.user.UserGender

class MomentsPostActivity: BaseActivity() {
    /**
     * Built on first access without locking. The first access is the updatePublishState call at
     * the end of initViews, so the presenter exists before start() runs.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) { MomentsPostPresenter(this) }

    override fun showsHomeButton() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.moments_activity_post)
        // Runs after setContentView because the synthetic view properties resolve against the
        // inflated layout, and before presenter.start(), so every listener is in place first.
        initViews()
        presenter.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    fun updatePublishState() {
        // Both conditions must hold. For example, 241 characters keeps the button disabled even
        // when the presenter's canPublish returns true.
        val enabled = presenter.canPublish(et_moment_content.text.toString()) && et_moment_content.length() <= 240
        tv_publish.isEnabled = enabled
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results go straight to the presenter along with a fixed tag string. The superclass
        // method is not called.
        presenter.onRequestPermissionsResult(this, "express_feed", requestCode, permissions, grantResults)
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    override fun onBackPressed() {
        // Back never closes the screen directly. Only the exit dialog's negative button calls
        // finish.
        showExitDialog()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    fun initViews() {
        setTitle(R.string.moments_post_title)

        tv_cancel.visibility = View.VISIBLE
        view_divider.visibility = View.VISIBLE
        tv_cancel.setClickInterval {
            showExitDialog()
        }
        tv_moment_topic.setClickInterval {
            presenter.selectTopic()
        }
        et_moment_content.addTextChangedListener(object:TextWatcher {
            @SuppressLint("SetTextI18n")
            override fun afterTextChanged(s: Editable) {
                // Past the limit the counter shows the overflow as a negative number in the c5
                // colour, so 250 characters shows -10. Otherwise it shows the count against the
                // limit, so 12 characters shows 12/240.
                if (s.length > 240) {
                    tv_content_length.text = (240 - s.length).toString()
                    tv_content_length.setTextColor(ContextCompat.getColor(this@MomentsPostActivity, R.color.zennerel_color_c5))
                } else {
                    tv_content_length.text = s.length.toString() + "/240"
                    tv_content_length.setTextColor(ContextCompat.getColor(this@MomentsPostActivity, R.color.zennerel_color_c2))
                }
                updatePublishState()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
        // Stops the parent from intercepting the gesture so the field can scroll its own text
        // inside a scrolling container. Returning false lets the EditText still handle the touch
        // normally.
        et_moment_content.setOnTouchListener { _, _ ->
            et_moment_content.parent.requestDisallowInterceptTouchEvent(true)
            false
        }
        tv_fetch_location.setClickInterval {
            presenter.fetchLocation()
        }
        iv_delete_location.setClickInterval {
            presenter.deleteLocation()
        }
        ll_moment_anonymous.setClickInterval {
            presenter.toggleAnonymous()
        }

        v_record_audio.validDuration = 3000
        v_record_audio.setIsSupportClickRecord(true)
        v_record_audio.recordButtonTip = "长按或点击录音"
        // A touch released over the record button while recording counts as a click on it
        v_record_audio.setOnDialogTouchListener(object: RecordingDialog.DialogTouchListener {
            override fun onDialogTouch(ev: MotionEvent) {
                if (ev.action == MotionEvent.ACTION_UP) {
                    val rect = Rect()
                    v_record_audio.getGlobalVisibleRect(rect)
                    if (rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                        if (v_record_audio.isRecording()) {
                            v_record_audio.performClick()
                        }
                    }
                }
            }
        })
        // Each recorder event is forwarded to the presenter. canRecord lets the presenter decide
        // whether recording is allowed.
        v_record_audio.setOnRecordListener(object: RecordAudioView.RecordListener {
            override fun onRecordStart() {
                presenter.startRecord()
            }

            override fun onRecordStop() {
                presenter.stopRecord()
            }

            override fun canRecord(): Boolean {
                return presenter.canRecord()
            }

            override fun onRecordCancel() {
                presenter.cancelRecord()
            }

            override fun onRecordTime(value: Int) {
                presenter.updateRecordTime(value)
            }
        })
        iv_play_moment_voice.setClickInterval {
            presenter.toggleVoicePlay()
        }
        ll_moment_voice.setClickInterval {
            presenter.toggleVoicePlay()
        }
        // Reverses setVoiceRecorded: hides the clip views and shows the recorder again before the
        // presenter drops the clip.
        iv_delete_moment_voice.setClickInterval {
            ll_moment_voice.visibility = View.GONE
            tv_moment_voice_content.visibility = View.GONE
            v_record_audio.visibility = View.VISIBLE
            presenter.deleteVoice()
        }
        tv_publish.setClickInterval {
            presenter.publish(et_moment_content.text.toString())
        }
        // Sets the initial button state for empty text.
        updatePublishState()
    }

    /**
     * Swaps the recorder for the clip bar and fills in duration and content, then rechecks the
     * publish state so the button reflects the new clip.
     */
    fun setVoiceRecorded(content: String, duration: String) {
        v_record_audio.visibility = View.GONE
        tv_moment_voice_duration.text = duration
        ll_moment_voice.visibility = View.VISIBLE
        tv_moment_voice_content.text = content
        if (presenter.currentGender() != UserGender.MALE.value) {
            ll_moment_voice_bar.setBackgroundResource(R.drawable.shape_audio_bar_male)
        } else {
            ll_moment_voice_bar.setBackgroundResource(R.drawable.shape_audio_bar_female)
        }
        tv_moment_voice_content.visibility = View.VISIBLE
        updatePublishState()
    }

    fun showExitDialog() {
        AlertDialog.Builder(this)
                .setMessage("退出此次编辑？")
                .setNegativeButton("退出", object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Records an exit event with the current text before finishing. The other
                        // button has no listener, so it only dismisses the dialog.
                        presenter.trackEvent("", getContent(), "bounce")
                        finish()
                    }
                })
                .setPositiveButton("取消", null)
                .create()
                .show()
    }

    fun setUpPhoto(adapter: PhotoGridAdapter) {
        // Three photos per row.
        val layoutManager = GridLayoutManager(this, 3)
        recycler_moment_photo.layoutManager = layoutManager
        recycler_moment_photo.adapter = adapter
        recycler_moment_photo.setHasFixedSize(true)
    }

    fun getContent(): String {
        return et_moment_content.text.toString()
    }

    fun startRecord() {
        // The safe call skips the call when the synthetic lookup returns null. stopRecord below
        // works the same way.
        v_record_audio?.startRecord()
    }

    fun stopRecord() {
        v_record_audio?.stopRecord()
    }

    /**
     * Hides the fetch prompt and shows the location row with a placeholder until setLocationText
     * fills in the result. resetLocation reverses this.
     */
    fun showLocating() {
        tv_moment_location.text = "正在定位..."
        tv_fetch_location.visibility = View.GONE
        ll_moment_location.visibility = View.VISIBLE
    }

    fun setLocationText(location: String) {
        tv_moment_location.text = location
    }

    fun resetLocation() {
        tv_fetch_location.text = "你在哪里？"
        ll_moment_location.visibility = View.GONE
        tv_fetch_location.visibility = View.VISIBLE
    }

    fun setTopicText(s: String?) {
        // A null topic is formatted as the text null, giving "# null".
        tv_moment_topic.text = String.format("# %s", s)
    }

    fun setAnonymousDefault() {
        tv_moment_anonymous.setTextColor(ContextCompat.getColor(this@MomentsPostActivity, R.color.moments_post_anonymous_default))
        iv_moment_anonymous.setImageResource(R.drawable.moments_anonymous_default)
    }

    fun setVoiceDuration(progress: String) {
        tv_moment_voice_duration.text = progress
    }

    fun setAnonymousSelected() {
        tv_moment_anonymous.setTextColor(ContextCompat.getColor(this@MomentsPostActivity, R.color.moments_post_anonymous_selected))
        iv_moment_anonymous.setImageResource(R.drawable.moments_anonymous_selected)
    }

    fun startVoicePlayAnimation() {
        // A fresh animation drawable is loaded before starting. The cast assumes this resource
        // inflates to an AnimationDrawable.
        iv_play_moment_voice.setImageResource(R.drawable.audio_play_animation)
        (iv_play_moment_voice.drawable as AnimationDrawable).start()
    }

    fun stopVoicePlayAnimation() {
        // Reloads the animation and stops it, then swaps in a single still frame so the icon rests
        // on a static image.
        iv_play_moment_voice.setImageResource(R.drawable.audio_play_animation)
        (iv_play_moment_voice.drawable as AnimationDrawable).stop()
        iv_play_moment_voice.setImageResource(R.drawable.audio_play_frame_2)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The presenter writes its own state into the same bundle after the views have saved
        // theirs. onRestoreInstanceState reads it back in the same order.
        presenter.saveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        presenter.restoreInstanceState(savedInstanceState)
    }

    override fun navigateUp() {
        // Up navigation also goes through the exit dialog, consistent with back and cancel.
        showExitDialog()
    }
}
