/*
 * Confirmation dialog for LarkMatchActivity with two modes: quitting the room or kicking one
 * player. The mode depends on the out_room argument, and each factory overload produces one mode.
 * Confirming dismisses the dialog and then calls quitRoom or kickPlayer(position) on the host,
 * while cancelling only dismisses. Because the host is cast directly, the dialog must be shown
 * from a LarkMatchActivity.
 */
package app.lark.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.lark.R
import me.zennerel.larkmodule.activity.LarkMatchActivity

/**
 * 提示弹窗
 */
class LarkKickDialog: DialogFragment() {

    /**
     * Defaults to false, so the name-and-position factory, which never sets it, always yields the
     * kick mode.
     */
    private var outRoom: Boolean = false
    private var playerName: String? = null
    /**
     * Slot index passed back to kickPlayer; it defaults to 0 in quit mode, where it is not used.
     */
    private var position: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.outRoom = arguments?.getBoolean("out_room") ?: false
        this.playerName = arguments?.getString("name")
        this.position = arguments?.getInt("position") ?: 0
        setStyle(androidx.fragment.app.DialogFragment.STYLE_NORMAL, R.style.AnimDialogLoading)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.lark_dialog_match_kick, container, false)
        return view
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setWindowAnimations(0)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The icon and prompt are picked by mode; only the kick prompt includes the player name.
        if (outRoom) {
            requireView().findViewById<ImageView>(R.id.iv_lark_match_dialog).setImageResource(R.drawable.lark_match_dialog_quit)
            requireView().findViewById<TextView>(R.id.tv_lark_match_dialog).text = "确定要退出吗？"
        } else {
            requireView().findViewById<ImageView>(R.id.iv_lark_match_dialog).setImageResource(R.drawable.lark_match_dialog_kick)
            requireView().findViewById<TextView>(R.id.tv_lark_match_dialog).text = "确定要将 " + playerName + " 踢出房间吗？"
        }
        requireView().findViewById<TextView>(R.id.tv_lark_match_dialog_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }
        // The unchecked cast throws if the dialog is hosted by any other activity.
        requireView().findViewById<TextView>(R.id.tv_lark_match_dialog_sure).setOnClickListener {
            dismissAllowingStateLoss()
            if (outRoom) {
                (activity as LarkMatchActivity).quitRoom()
            } else {
                (activity as LarkMatchActivity).kickPlayer(position)
            }
        }
    }

    companion object Factory {
        fun newInstance(name: String, position: Int): LarkKickDialog {
            val dialog = LarkKickDialog()
            val args = Bundle()
            args.putString("name", name)
            args.putInt("position", position)
            dialog.arguments = args
            return dialog
        }

        /**
         * Passing false here also gives the kick mode, but with no name or position set.
         */
        fun newInstance(outRoom: Boolean): LarkKickDialog {
            val dialog = LarkKickDialog()
            val args = Bundle()
            args.putBoolean("out_room", outRoom)
            dialog.arguments = args
            return dialog
        }
    }
}
