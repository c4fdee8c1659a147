/*
 * Dialog that records a voice greeting for one user and hands the recording to an upload
 * presenter. Arguments stored by newInstance are read in setupViews once the view exists.
 * setupViews gives the target to the presenter, wires the recorder callbacks and loads the avatar.
 * Restart and send start locked and unlock once a recording is ready, by enabled state or by
 * visibility depending on the app's dialog style. While the dialog is resumed, remote audio of the
 * shared engine is muted, and it is unmuted again on pause.
 */
package app.im.greeting

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.agora.AgoraEngineHolder
import app.call.common.ChannelUtil
import app.chat.session.AudioUploadPresenter
import app.im.chat.LayoutRes
import app.im.chat.StyleRes
import app.imageurl.BaseDialogFragment
import app.imageurl.BaseView
import app.imageurl.ImageOptionsProvider
import app.util.setClickInterval
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.im_dialog_greet_like.*
import me.zennerel.common.widget.GreetAudioRecordView

class GreetLikeDialog : BaseDialogFragment(), BaseView, ImageOptionsProvider {

  /**
   * Callback taking the target user, the recorded file, its content, its duration and the source.
   * Outside code can only set it through setOnSendGreet.
   */
  var sendListener: ((userId: Int, audioPath: String, audioContent: String, duration: Int, source: String?) -> Unit)? = null
    private set

  /**
   * NONE skips synchronization, so first access must stay on one thread. The presenter receives
   * this dialog as its view.
   */
  val presenter: AudioUploadPresenter by lazy(LazyThreadSafetyMode.NONE) {
    AudioUploadPresenter(this)
  }

  companion object {
    fun newInstance(userId: Int, avatar: String?, source: String?): GreetLikeDialog {
      val dialog = GreetLikeDialog()
      dialog.arguments = Bundle().also {
        it.putInt("userId", userId)
        it.putString("avatar", avatar)
        // Stored under originId, and setupViews reads the same key back as the presenter's source.
        it.putString("originId", source)
      }
      return dialog
    }
  }

  fun setOnSendGreet(listener: ((userId: Int, audioPath: String, audioContent: String, duration: Int, source: String?) -> Unit)?) {
    sendListener = listener
  }

  private fun setupViews() {
    var avatar: String? = null
    // With no arguments the presenter is never given a target.
    arguments?.let { arguments ->
      avatar = arguments.getString("avatar")
      val userId = arguments.getInt("userId")
      val id = arguments.getString("originId")
      presenter.setTarget(userId, id)
    }

    iv_close_dialog.setOnClickListener {
      dismissAllowingStateLoss()
    }

    irv_audio.setOnAudioRecordListener(object : GreetAudioRecordView.OnAudioRecordListener {
      override fun onRecordEnd(needSend: Boolean) {
        // A finished recording unlocks the controls only when the recorder reports it should be
        // sent.
        if (needSend) enableAudioControls()
      }

      override fun onPermissionRequired(permission: Int) {
        presenter.requestPermissionFor(permission)
      }

      override fun onRecordReady(path: String?, duration: Int) {
        enableAudioControls()
      }

      // A reset locks restart and send again until a new recording is ready.
      override fun onRecordReset() {
        disableAudioControls()
      }
    })

    tv_audio_restart.setClickInterval {
      irv_audio.restartRecord()
    }

    tv_audio_send.setClickInterval {
      // Sends the recorder's current file path, content and duration to the presenter.
      presenter.uploadAudio(irv_audio.recordFilePath, irv_audio.audioContent, irv_audio.duration)
    }

    // Skipped while detached. 64 is the size passed to the avatar URL builder.
    context?.let {
      Glide.with(it)
          .load(buildAvatarUrl(avatar, 64, it))
          .apply(createOptions())
          .into(crv_drawer_avatar)
    }
    // Controls start locked until onRecordReady or a sendable onRecordEnd unlocks them.
    disableAudioControls()
  }

  private fun disableAudioControls() {
    // Bottom style keeps the row visible but disabled, while the other style hides the row. The ?.
    // calls skip views that are no longer present.
    if (ChannelUtil.AppConfig.isBottomDialogStyle()) {
      ll_audio_restart_and_send?.isEnabled = false
      tv_audio_restart?.isEnabled = false
      tv_audio_send?.isEnabled = false
    } else {
      ll_audio_restart_and_send?.visibility = View.GONE
    }
  }

  private fun enableAudioControls() {
    if (ChannelUtil.AppConfig.isBottomDialogStyle()) {
      ll_audio_restart_and_send?.isEnabled = true
      tv_audio_restart?.isEnabled = true
      tv_audio_send?.isEnabled = true
    } else {
      ll_audio_restart_and_send?.visibility = View.VISIBLE
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The theme is set before the dialog is built and pairs with the layout chosen in onStart.
    if (ChannelUtil.AppConfig.isBottomDialogStyle()) {
      setStyle(STYLE_NORMAL, StyleRes.AppTheme_BottomDialog_Dim)
    } else {
      setStyle(STYLE_NORMAL, StyleRes.AnimDialogLoading)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(LayoutRes.im_dialog_greet_like, container, false)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Frees the recorder together with the view that holds it.
    irv_audio.release()
  }

  override fun onStart() {
    super.onStart()
    if (ChannelUtil.AppConfig.isBottomDialogStyle()) {
      dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      dialog?.window?.setGravity(Gravity.BOTTOM)

    } else {
      // The centered style takes 80% of the screen width, so a 1080 px screen gives an 864 px
      // dialog.
      val width = (resources.displayMetrics.widthPixels * 0.8).toInt()
      dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
    dialog?.setCanceledOnTouchOutside(true)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupViews()
  }

  override fun onPause() {
    super.onPause()
    // Stops recording while in the background and undoes the mute applied in onResume.
    irv_audio.pauseRecord()
    AgoraEngineHolder.instance.unmuteRemoteAudio()
  }

  override fun onResume() {
    super.onResume()
    AgoraEngineHolder.instance.muteRemoteAudio()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Passes permission results to the presenter, tagged "greeting".
    presenter.onPermissionsResult(activity, "greeting", requestCode, permissions, grantResults)
  }
}
