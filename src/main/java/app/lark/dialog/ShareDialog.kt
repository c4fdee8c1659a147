/*
 * Bottom-anchored share sheet whose buttons hand each share target to a RankSharePresenter created
 * from this fragment. The presenter is built lazily on first use and is told to cancel sharing in
 * onDestroy. Only the copy-link button dismisses the sheet itself. newInstance packs title,
 * content, icon, url, room id and grade into the arguments.
 */
package app.lark.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.imageurl.BaseDialogFragment
import app.lark.R
import app.lark.game.RankSharePresenter
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX

class ShareDialog : BaseDialogFragment() {

    /**
     * NONE skips locking and relies on the presenter being used only from lifecycle and click
     * callbacks on the main thread; onDestroy creates it if no button was ever tapped.
     */
    private val presenter: RankSharePresenter by lazy(LazyThreadSafetyMode.NONE) {
        RankSharePresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_BottomDialog_Dim)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The dialog already exists when onCreateView runs, so its window can be pinned to the
        // bottom here.
        dialog?.window?.attributes?.gravity = Gravity.BOTTOM
        return inflater.inflate(R.layout.common_dialog_share_type, container, false)
    }

    override fun onDestroy() {
        presenter.cancelShare()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // getDimension returns pixels as a float, which toInt truncates, so 240.6 becomes 240; the
        // window also spans the full width.
        val height = resources.getDimension(R.dimen.lark_share_dialog_height).toInt()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The two scene constants choose between posting to the WeChat timeline and sending to a
        // chat session.
        view.findViewById<TextView>(R.id.tv_timeline).setOnClickListener { presenter.shareToWeChat(SendMessageToWX.Req.WXSceneTimeline) }
        view.findViewById<TextView>(R.id.tv_wechat).setOnClickListener { presenter.shareToWeChat(SendMessageToWX.Req.WXSceneSession) }
        view.findViewById<TextView>(R.id.tv_qzone).setOnClickListener { presenter.shareToQzone() }
        view.findViewById<TextView>(R.id.tv_weibo).setOnClickListener { presenter.shareToWeibo() }
        view.findViewById<TextView>(R.id.tv_qq).setOnClickListener { presenter.shareToQQ() }
        view.findViewById<TextView>(R.id.tv_link).setOnClickListener {
            presenter.copyLiveUrl()
            dismissAllowingStateLoss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        fun newInstance(title: String?, content: String?, icon: String?, url: String?, roomId: String?, grade: String?): ShareDialog {
            val fragment = ShareDialog()
            val arg = Bundle()
            arg.putString("share_title", title)
            arg.putString("share_content", content)
            arg.putString("share_icon", icon)
            arg.putString("share_url", url)
            arg.putString("room_id", roomId)
            arg.putString("grade", grade)
            fragment.arguments = arg

            return fragment
        }
    }
}
