/*
 * Shows the owner's blocked-keyword list as a dialog 82% of the screen wide, which a tap outside
 * closes. Its ChatPresenter is made and told to load in onViewCreated, and destroyed in
 * onDestroyView. setUpView attaches whatever adapter it is handed to the list. requestBanWords
 * pushes the LiveActivity's current words into the presenter's banWordFilter. setUpView throws
 * through requireView when no view exists, while requestBanWords does nothing until the presenter
 * has been made.
 */
package live.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.BaseDialogFragment
import app.live.R
import app.live.index.BanWordAdapter
import app.live.presenter.ChatPresenter
import me.zennerel.live.activity.LiveActivity

/**
 * The owner's list of blocked keywords (arguments liveId and banWords). A row's remove button
 * unblocks its word through ChatPresenter; the add entry opens BanwordInputDialog.
 */
class ChatFragment : BaseDialogFragment() {

    private var presenter: ChatPresenter? = null

    companion object {
        /**
         * The words and liveId travel only in the arguments bundle, so they come back with the
         * fragment when it is recreated; a null liveId is stored as is.
         */
        fun create(liveId: String?, banWords: ArrayList<String>): ChatFragment {
            val fragment = ChatFragment()
            fragment.arguments = Bundle().apply {
                putString("liveId", liveId)
                putStringArrayList("banWords", banWords)
            }
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AnimDialogLoading_LiveDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.live_dialog_ban_words, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the width follows the current screen width: e.g. 1080 px gives
        // 885 px, and the height wraps the list.
        dialog?.window?.setLayout((resources.displayMetrics.widthPixels * 0.82).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_add_ban_word).setOnClickListener {
            // Closes the list first, allowing state loss so the tap still works after the host
            // saved its state, then opens the input dialog; a host that is not LiveActivity only
            // closes the list.
            dismissAllowingStateLoss()
            (activity as? LiveActivity)?.showBanwordInputDialog()
        }
        presenter = ChatPresenter(this).also { it.loadFragmentData() }
    }

    fun setUpView(adapter: BanWordAdapter) {
        val list = requireView().findViewById<RecyclerView>(R.id.rv_ban_words)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
    }

    /** No words came with the arguments: the room's current list is shown. */
    fun requestBanWords() {
        // Returns quietly when the host is not LiveActivity or gives no list.
        val words = (activity as? LiveActivity)?.getBanWords() ?: return
        presenter?.banWordFilter?.setData(words)
    }

    override fun onDestroyView() {
        // The presenter stops before the view it feeds is torn down.
        presenter?.onDestroy()
        super.onDestroyView()
    }
}
