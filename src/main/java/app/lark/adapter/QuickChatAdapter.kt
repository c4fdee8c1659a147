/*
 * Shows quick chat phrases read as a JSON string array from TeamRepository, one text row each, and
 * hands the tapped phrase to onQuickChatClick. The list starts empty and is filled only by
 * loadQuickChats, so the adapter reports no rows until that call succeeds. Parsing uses Gson with
 * QuickChatListToken, and each bind attaches a QuickChatClickListener that carries the row's text.
 */
package app.lark.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.lark.R
import app.lark.data.TeamRepository
import com.google.gson.Gson
import kotlinx.android.synthetic.main.lark_item_quick_chat.view.*

class QuickChatAdapter(val context: Context, val onQuickChatClick: (String) -> Unit) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Filled only by loadQuickChats, and always replaced as a whole.
    private var quickChatList = arrayListOf<String>()
    private var inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = inflater.inflate(R.layout.lark_item_quick_chat, parent, false)
        return QuickChatViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only QuickChatViewHolder is ever created, so no other holder type reaches this.
        when (holder) {
            is QuickChatViewHolder -> {
                holder.bindMessage(quickChatList[position], onQuickChatClick)
            }
        }
    }

    override fun getItemCount(): Int {
        return quickChatList.size
    }

    fun loadQuickChats() {
        val quickChats = TeamRepository.quickChatJson()
        // Malformed or missing JSON keeps the current list untouched
        val jsonList = try {
            val type = QuickChatListToken().type
            // A null result is handled the same as a thrown exception: the list stays as it was.
            Gson().fromJson<List<String>>(quickChats, type)
        } catch (e: Exception) {
            null
        }
        if (jsonList != null) {
            // Clear then addAll replaces the contents, so ["hi","ok"] gives exactly two rows, and
            // an empty JSON array clears the list.
            quickChatList.clear()
            quickChatList.addAll(jsonList)
            notifyDataSetChanged()
        }
    }

    class QuickChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindMessage(message: String, block: (String) -> Unit) {
            itemView.tv_content.text = message
            // A new listener is made on each bind, so a recycled row sends its current text.
            itemView.setOnClickListener(QuickChatClickListener(block, message))
        }
    }
}
