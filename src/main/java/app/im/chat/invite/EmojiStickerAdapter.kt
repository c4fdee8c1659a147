/*
 * Shows a fixed list of emoji stickers as images from their resource ids and passes a tapped
 * sticker to onStickerClick as a BaseSticker. The list comes from the constructor, and this
 * adapter never changes it or reports changes.
 */
package app.im.chat.invite

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.im.chat.R
import kotlinx.android.synthetic.main.im_item_sticker_emoji.view.*
import me.zennerel.im.model.BaseSticker
import me.zennerel.im.model.EmojiSticker

class EmojiStickerAdapter(context: Context,
                          private val stickers: List<EmojiSticker>,
                          val onStickerClick: (BaseSticker) -> Unit)
    : RecyclerView.Adapter<EmojiStickerAdapter.StickerHolder>() {

    /**
     * Created once from the given context and reused for every row onCreateViewHolder inflates.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onBindViewHolder(holder: StickerHolder, position: Int) {
        val sticker = stickers[position]
        holder.itemView.iv_emoji_icon.setImageResource(sticker.resId)
        // Reset on every bind so a recycled row sends the sticker now at this position.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                onStickerClick(sticker)
            }
        })
    }

    override fun getItemCount(): Int = stickers.size

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): StickerHolder {
        val itemView = inflater.inflate(R.layout.im_item_sticker_emoji, parent, false)
        return StickerHolder(itemView)
    }

    inner class StickerHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
