/*
 * A stateless DialogFragment that only inflates call_dialog_calling. newInstance takes no
 * arguments, so showing and dismissing it are up to the code placing the call.
 */
package app.common.call.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import me.obvenia.obvenia.R

/**
 * The "正在呼叫…" spinner shown while an outgoing call asks the server for the callee's price and
 * the caller's balance.
 */
class CallingDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.call_dialog_calling, container, false)
    }

    companion object {
        fun newInstance(): CallingDialog = CallingDialog()
    }
}
