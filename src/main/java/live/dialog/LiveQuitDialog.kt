/*
 * Shows a full-screen confirmation dialog on a transparent background and passes its two action
 * taps back to the caller through quitClick and minimumClick. Its label and message depend on own.
 * The host sets own and the callbacks before the dialog starts, because onStart reads own and
 * attaches the listeners each time the dialog becomes visible. Views are found lazily through
 * findCachedView, and onDestroyView empties its map so a new view hierarchy does not get stale
 * children.
 */
package live.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.live.core.LayoutIds
import app.live.core.LiveIds
import app.live.LiveStyles
import app.live.core.StringIds
import app.imageurl.BaseDialogFragment

class LiveQuitDialog : BaseDialogFragment() {
    var own = false
    var quitClick: (() -> Unit)? = null
    var minimumClick: (() -> Unit)? = null
    private var viewCache: HashMap<Int, View?>? = null

    companion object Factory {
        fun create() = LiveQuitDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before DialogFragment builds the dialog, which happens after
        // onCreate, so this is the latest point where it takes effect.
        setStyle(DialogFragment.STYLE_NORMAL, LiveStyles.AnimDialogLoading_LiveDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.live_dialog_quit, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The window fills the screen with a transparent background, so the layout's own root
        // covers the whole area. Tapping that root (fl_root) dismisses the dialog, and so does the
        // close icon.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.setCanceledOnTouchOutside(true)

        (findCachedView(LiveIds.tv_end) as TextView).text = if (own) "结束" else "退出"
        (findCachedView(LiveIds.tv_content) as TextView).text = getString(if (own) StringIds.live_exit_dialog_own else StringIds.live_exit_dialog_tourist)
        (findCachedView(LiveIds.live_dialog_quit_close) as ImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog?.dismiss()
            }
        })
        (findCachedView(LiveIds.fl_root) as FrameLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog?.dismiss()
            }
        })
        (findCachedView(LiveIds.tv_end) as TextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The callback runs before the dialog is dismissed. If the callback is null, the
                // tap only closes the dialog.
                quitClick?.invoke()
                dialog?.dismiss()
            }
        })
        (findCachedView(LiveIds.tv_minimum) as TextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                minimumClick?.invoke()
                dialog?.dismiss()
            }
        })
    }

    // Looks a view up once and keeps it until the dialog's view is destroyed
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A stored null counts as a miss, so an id that was not found before is searched for again
        // on the next call.
        var cached = viewCache!![id]
        if (cached == null) {
            // Before onCreateView, or after the view is destroyed, there is no root, so the method
            // returns null and caches nothing.
            val root = view ?: return null
            cached = root.findViewById(id)
            viewCache!![id] = cached
        }
        return cached
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
