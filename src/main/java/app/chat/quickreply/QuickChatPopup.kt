/*
 * Shows a full-width popup of quick-chat messages. The constructor inflates the layout, binds the
 * dismiss button and list, and attaches the adapter. Picking an item passes its content to
 * onMessageSelected and then closes the popup. showAtBottom shows the window before asking the
 * adapter to load entries.
 */
package app.chat.quickreply

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.chat.R
import app.lark.adapter.QuickChatAdapter

@SuppressLint("InflateParams")
class QuickChatPopup(private val context: Context, val onMessageSelected: (content: String) -> Unit) :
    PopupWindow() {
    private var recyclerView: RecyclerView? = null

    /**
     * The adapter reports a tapped message here; the popup forwards it and then dismisses itself,
     * so one selection closes the window.
     */
    private val adapter = QuickChatAdapter(context) { content ->
        onMessageSelected(content)
        dismiss()
    }


    init {
        // If no inflater is returned, the popup has no content view and recyclerView stays null.
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        if (inflater != null) {
            val root = inflater.inflate(R.layout.lark_pop_quick_chat, null)
            contentView = root
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            // A fully transparent drawable, so only the inflated layout is visible.
            setBackgroundDrawable(ColorDrawable(0x00000000))

            // Being focusable and outside-touchable lets a touch outside the window dismiss it.
            isFocusable = true
            isOutsideTouchable = true

            bindViews(root)
            update()
        }


    }


    fun showAtBottom(anchor: View) {
        showAtLocation(anchor, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
        // Loading starts after the window is shown, each time it opens.
        adapter.loadQuickChats()
    }

    /**
     * Safe calls make this a no-op while recyclerView is null.
     */
    fun setupView(quickChatAdapter: QuickChatAdapter) {
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = quickChatAdapter
    }

    fun bindViews(root: View) {
        root.findViewById<TextView>(R.id.tv_dismiss_pop).setOnClickListener { dismiss() }
        recyclerView = root.findViewById(R.id.rcv_quick_chat)
        setupView(adapter)

    }

}
