/*
 * Dialog fragment that lets the user record a voice clip and submit it through
 * MomentVoicePresenter, which also rotates the tip text and handles permission requests. The
 * recorder view's callbacks enable or disable the commit button. The commit click uploads the
 * recording's file path, content and duration. Lifecycle hooks tie in shared state: remote audio
 * in AgoraEngineHolder is unmuted while the dialog is resumed and muted when it pauses, and every
 * dismiss clears AppState.ready.
 */
package app.discovery.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.agora.AgoraEngineHolder
import app.call.common.AppState
import app.discovery.voice.MomentVoicePresenter
import app.imageurl.BaseDialogFragment
import app.imageurl.BaseView
import app.res.R
import app.util.setClickInterval
import kotlinx.android.synthetic.main.discovery_dialog_guide_moments.*
import me.zennerel.discovery.widget.ExploreAudioRecordView
import me.zennerel.discovery.widget.GradientTextView

interface OnFeedCompleteListener {
    fun onFeedGuideClosed()
    fun onShowPendingGuide()
}

class DiscoveryGuideDialog : BaseDialogFragment(), BaseView {

    companion object {
        /**
         * Packs the tips into the fragment's arguments under "guide_tips", so they survive
         * re-creation of the fragment.
         */
        fun newInstance(tips: ArrayList<String>): DiscoveryGuideDialog {
            return DiscoveryGuideDialog().apply {
                arguments = Bundle().apply {
                    putStringArrayList("guide_tips", tips)
                }
            }
        }
    }

    /**
     * Created on first use without synchronization, so it must be touched from one thread only;
     * here that is the main thread, through lifecycle and click callbacks.
     */
    val presenter: MomentVoicePresenter by lazy(LazyThreadSafetyMode.NONE) { MomentVoicePresenter(this) }
    var onFeedCompleteListener: OnFeedCompleteListener? = null
    /**
     * Unless this is set to true before dismissal, onDismiss reports the close as a "bounce".
     */
    var closedManually: Boolean = false
    private fun createTextView(): TextView? {
        // Returns null when the fragment has no context, so the factory then yields no view.
        context ?: return null
        return GradientTextView(context!!).apply {
            setColor(Color.parseColor("#4AA5E9"), Color.parseColor("#9EA4F4"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
        }
    }

    fun setupShareSwitcher() {
        // Views inside tv_online_audio_share come from createTextView, so each one gets gradient,
        // single-line, centered text.
        tv_online_audio_share.setFactory { createTextView() }
    }

    private fun setupListeners() {
        // The commit button is enabled once a recording finishes or a result arrives, and disabled
        // again on cancel; errors pass their code to the presenter's permission request.
        online_audio_record.setOnAudioRecordListener(object : ExploreAudioRecordView.OnAudioRecordListener {
            override fun onRecordStart() {
            }

            override fun onRecordFinish(audioContent: String, duration: Int) {
                tv_online_audio_commit?.isEnabled = true
            }

            override fun onResultReceived(hasResult: Boolean) {
                if (hasResult) {
                    tv_online_audio_commit?.isEnabled = true
                }
            }

            override fun onError(code: Int) {
                presenter.requestPermission(code)
            }

            override fun onRecordCancel() {
                tv_online_audio_commit?.isEnabled = false
            }
        })
        // Dismissing with state loss allowed avoids an exception when the close click lands after
        // the state has been saved.
        iv_online_audio_close.setClickInterval {
            dismissAllowingStateLoss()
        }
        tv_online_audio_commit.setClickInterval {
            presenter.uploadAudio(online_audio_record.getRecordFilePath(), online_audio_record.getAudioContent(), online_audio_record.getDuration())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Style 0 is STYLE_NORMAL, so only the theme changes.
        setStyle(0, R.style.AnimDialogLoading)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.discovery_dialog_guide_moments, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listeners need the synthetic view references, which exist only after onCreateView
        // has inflated the layout.
        setupListeners()
        presenter.startTipRotation()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Tears down the presenter and releases the recorder together with the view hierarchy.
        presenter.destroy()
        online_audio_record.release()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (!closedManually) {
            // Tracks the close with empty strings, zero and the "bounce" label.
            presenter.trackExpressFeed("", "", 0, "bounce")
        }
        // Cleared on every dismiss, whether manual or not.
        AppState.ready = false
    }

    override fun onStart() {
        super.onStart()
        val width: Int = resources.displayMetrics.widthPixels
        // The dialog takes 80% of the screen width and wraps its content height; for example, 1080
        // px gives 864 px.
        val dialogWidth: Int = (width * 0.8).toInt()
        dialog?.window?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the results to the presenter together with the string "explore".
        presenter.onPermissionResult(activity, "explore", requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // Remote audio plays only while this dialog is resumed; onPause mutes it again.
        AgoraEngineHolder.unmuteRemoteAudio()
    }

    override fun onPause() {
        super.onPause()
        AgoraEngineHolder.muteRemoteAudio()
    }

    /**
     * Disables the commit button and shows the busy label; showCommitIdle below puts back the idle
     * label and enables the button again.
     */
    fun showCommitting() {
        tv_online_audio_commit.text = "提交中..."
        tv_online_audio_commit.isEnabled = false
    }

    fun showCommitIdle() {
        tv_online_audio_commit.text = "提交"
        tv_online_audio_commit.isEnabled = true
    }

    fun setShareText(text: String?) {
        // Null is passed straight to setText.
        this.tv_online_audio_share.setText(text)
    }
}
