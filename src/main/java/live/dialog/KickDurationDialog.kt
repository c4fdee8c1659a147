/*
 * Offers kick-duration choices for one guest. The guest's id and name arrive in the arguments
 * bundle built by Factory.newInstance and are read back in onCreate. Each option passes a type
 * code and the guest to LiveActivity.onGuestOperation and then closes, while cancel only closes.
 */
package live.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.imageurl.BaseView
import app.live.core.LayoutIds
import app.live.core.LiveIds
import app.live.core.LiveStyleIds
import me.zennerel.live.activity.LiveActivity

/**
 * 踢人的时间Diaog
 */
public class KickDurationDialog : DialogFragment(), BaseView {

    var guestName: String = ""
    private var guestId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        guestId = arguments?.getInt("guestId") ?: 0
        // The name is stored under "selfName", so this read and newInstance must keep the same
        // keys; missing arguments give 0 and an empty name.
        guestName = arguments?.getString("selfName") ?: ""
        setStyle(STYLE_NORMAL, LiveStyleIds.AnimDialogLoading)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.live_fragment_kicking_people_duration, container, false)
    }


    /**
     * Runs after onCreateView, so requireView finds the inflated layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        bindDurationOptions()
    }

    private fun bindDurationOptions() {
        // The three options send type codes 1, 2 and 3, unchanged, in this order.
        requireView().findViewById<TextView>(LiveIds.five).setOnClickListener {
            applyDuration(1)
        }
        requireView().findViewById<TextView>(LiveIds.thirty).setOnClickListener {
            applyDuration(2)
        }
        requireView().findViewById<TextView>(LiveIds.all_time).setOnClickListener {
            applyDuration(3)
        }
        requireView().findViewById<TextView>(LiveIds.tv_cancel_diss).setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    private fun applyDuration(type: Int) {
        val activity = activity
        // If the host is not a LiveActivity nothing is sent, but the dialog still closes.
        if (activity is LiveActivity) {
            val liveActivity = activity
            liveActivity.onGuestOperation(type, guestId, guestName)
        }

        dismissAllowingStateLoss()
    }

    override fun onStart() {
        super.onStart()
        val screenWidth = resources!!.displayMetrics!!.widthPixels
        // A 1080 px wide screen gives 864 px, and the height follows the content.
        val magrWidth = (screenWidth * 0.8).toInt() // 对话框宽度为屏幕宽度的80%
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            window?.setLayout(magrWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        getDialog()?.setCanceledOnTouchOutside(true)
    }

    companion object Factory {
        fun newInstance(guestId: Int, guestName: String): KickDurationDialog {
            val fragment = KickDurationDialog()
            val bundle  = Bundle()
            bundle.putInt("guestId", guestId)
            bundle.putString("selfName", guestName)
            fragment.arguments = bundle
            return fragment
        }
    }
}
