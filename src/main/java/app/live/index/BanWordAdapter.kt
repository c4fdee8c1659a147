/*
 * Shows a list of blocked keywords, each row with the word and a remove control. The adapter keeps
 * its own copy of the words: setData replaces it, removeBanWord drops one entry, and both redraw
 * every row. Tapping a row's remove control only hands the word to blockListener, so the owner has
 * to call removeBanWord for the row to go away.
 */
package app.live.index

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.live.R

class BanWordAdapter(private val context: Context, val blockListener: (String) -> Unit) : RecyclerView.Adapter<BanWordAdapter.BanWordHolder>() {
    private val banWords = ArrayList<String>()

    fun removeBanWord(banWord: String) {
        // remove drops only the first equal entry, so a word listed twice keeps its other copy on
        // screen.
        banWords.remove(banWord)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return banWords.size
    }

    fun setData(blockedKeyWords: List<String>) {
        this.banWords.clear()
        if (!blockedKeyWords.isEmpty()) {
            this.banWords.addAll(blockedKeyWords)
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BanWordHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.live_item_banword, parent, false)
        return BanWordHolder(view)
    }

    override fun onBindViewHolder(holder: BanWordHolder, position: Int) {
        holder.bind(banWords[position])
    }

    inner class BanWordHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(word: String?) {
            this.itemView.findViewById<TextView>(R.id.tv_blocked_keyword).text = word
            this.itemView.findViewById<FrameLayout>(R.id.fl_remove_blocked_keyword).setOnClickListener { word?.let { blockListener.invoke(it) } }
        }
    }
}
