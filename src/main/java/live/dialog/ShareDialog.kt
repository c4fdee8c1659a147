/*
 * Shows a bottom dialog of share targets for a live session. Each target view forwards its click
 * to a lazily built presenter, and only the copy-link and record entries also close the dialog.
 * The presenter takes the same four factory arguments as the record dialog's presenter and is told
 * to cancel sharing when the fragment is destroyed. The window height is either wrap-content or a
 * fixed dimension, chosen by a configuration switch.
 */
package live.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.call.common.ChannelUtil
import app.live.core.LayoutIds
import app.live.core.LiveDimenIds
import app.live.core.LiveIds
import app.live.core.StyleIds
import app.live.presenter.LiveScreenSharePresenter

class ShareDialog : DialogFragment() {

    companion object Factory {
        /**
         * Stores the arguments under the keys the presenter's lazy block reads back, so they
         * survive fragment recreation.
         */
        fun newInstance(
            liveId: String?,
            isOwner: Boolean,
            ownerName: String?,
            ownerAvatar: String?
        ): ShareDialog {
            val fragment = ShareDialog()
            val args = Bundle()
            args.putString("liveId", liveId)
            args.putBoolean("isOwner", isOwner)
            args.putString("ownerName", ownerName)
            args.putString("ownerAvatar", ownerAvatar)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Built on first access, with a non-owner and the fallback id when arguments are missing. It
     * relies on main-thread use only, since NONE does no locking.
     */
    val presenter: LiveScreenSharePresenter by lazy(LazyThreadSafetyMode.NONE) {
        val liveId = arguments?.getString("liveId") ?: ""
        val isOwner = arguments?.getBoolean("isOwner") ?: false
        val ownerName = arguments?.getString("ownerName")
        val ownerAvatar = arguments?.getString("ownerAvatar")
        LiveScreenSharePresenter(this, liveId, isOwner, ownerName, ownerAvatar)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, StyleIds.AppTheme_BottomDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val window = dialog?.window
        val params = window?.attributes
        // The dialog exists before onCreateView, so its window can be anchored to the bottom edge
        // here.
        params?.gravity = android.view.Gravity.BOTTOM
        return inflater.inflate(LayoutIds.live_dialog_share, container, false)
    }

    override fun onDestroy() {
        // Called before super.onDestroy. If no target was ever tapped, this access is what builds
        // the presenter.
        presenter.cancelShare()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Reads the dimension in pixels and truncates it toward zero. The value is only used when
        // the switch below is false.
        val height = resources.getDimension(LiveDimenIds.live_share_dialog_height).toInt()
        // When true, the height follows the layout content; otherwise it is fixed to the dimension
        // above. The width is full in both cases.
        if (ChannelUtil.AppConfig.useWrapContent()) {
            dialog?.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        } else {
            dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height)
        }
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The five share targets leave the dialog open after forwarding their click.
        requireView().findViewById<TextView>(LiveIds.tv_timeline)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    presenter.shareToWechatTimeline()
                }
            })
        requireView().findViewById<TextView>(LiveIds.tv_wechat)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    presenter.shareToWechatSession()
                }
            })
        requireView().findViewById<TextView>(LiveIds.tv_qzone)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    presenter.shareToQzone()
                }
            })
        requireView().findViewById<TextView>(LiveIds.tv_weibo)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    presenter.shareToWeibo()
                }
            })
        requireView().findViewById<TextView>(LiveIds.tv_qq)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    presenter.shareToQq()
                }
            })
        requireView().findViewById<TextView>(LiveIds.tv_link)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    presenter.copyLiveUrl()
                    // Dismisses right after copying; this dismiss variant does not throw if state
                    // was already saved.
                    dismissAllowingStateLoss()
                }
            })
        requireView().findViewById<TextView>(LiveIds.tv_record)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    presenter.startScreenRecordShare()
                    // Closes the share dialog once the record share has been handed to the
                    // presenter.
                    dismissAllowingStateLoss()
                }
            })
    }
}
