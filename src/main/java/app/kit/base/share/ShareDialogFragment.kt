/*
 * A bottom sheet of share channels. Each channel button calls the hosting WebViewActivity's
 * onChannelSelected and then closes the sheet, while cancel only closes it. onStart pins the
 * window to the bottom at full width, so it shows as a sheet instead of a centred dialog.
 */
package app.kit.base.share

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import app.constants.ShareChannel
import me.obvenia.obvenia.R
import me.zennerel.common.activity.WebViewActivity

/**
 * Bottom sheet of the share channels (微信, 朋友圈, 微博, QQ空间, QQ). The chosen channel goes to
 * the hosting WebViewActivity's onChannelSelected; the sheet then closes.
 */
class ShareDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.common_dialog_share, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindChannel(view, R.id.tv_share_wechat, ShareChannel.WECHAT)
        bindChannel(view, R.id.tv_share_pengyouquan, ShareChannel.PENYOUQUAN)
        bindChannel(view, R.id.tv_share_weibo, ShareChannel.WEIBO)
        bindChannel(view, R.id.tv_share_qzone, ShareChannel.QZONE)
        bindChannel(view, R.id.tv_share_qq, ShareChannel.QQ)
        view.findViewById<View>(R.id.tv_share_cancel).setOnClickListener { dismissAllowingStateLoss() }
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart, once the dialog is being shown with its window, so the bottom full-width
        // layout replaces the default one.
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun bindChannel(root: View, viewId: Int, channel: ShareChannel) {
        root.findViewById<View>(viewId).setOnClickListener {
            (activity as? WebViewActivity)?.onChannelSelected(channel)
            // dismissAllowingStateLoss does not throw when the host's state has already been
            // saved.
            dismissAllowingStateLoss()
        }
    }

    companion object {
        fun newInstance(): ShareDialogFragment = ShareDialogFragment()
    }
}
