package app.im.chat.invite

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.obvenia.obvenia.R
import me.zennerel.im.model.BaseSticker
import me.zennerel.im.model.GifSticker

/**
 * Shows GIF stickers with their titles. A tap passes the sticker, typed as BaseSticker, to
 * onStickerClick.
 */
class GifStickerAdapter(context: Context,
                        private val stickers: List<GifSticker>,
                        val onStickerClick: (BaseSticker) -> Unit)
    : RecyclerView.Adapter<GifStickerAdapter.StickerHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onBindViewHolder(holder: StickerHolder, position: Int) {
        val sticker = stickers[position]
        holder.iconView.setImageResource(sticker.resId)
        holder.titleView.text = sticker.title
        holder.itemView.setOnClickListener { onStickerClick(sticker) }
    }

    override fun getItemCount(): Int = stickers.size

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): StickerHolder {
        return StickerHolder(inflater.inflate(R.layout.im_item_sticker_big, parent, false))
    }

    class StickerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView = itemView.findViewById(R.id.iv_sticker_icon)
        val titleView: TextView = itemView.findViewById(R.id.tv_sticker_title)
    }
}
