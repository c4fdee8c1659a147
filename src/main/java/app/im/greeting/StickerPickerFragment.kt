/*
 * Fragment that shows one sticker set in a grid, chosen by the stickerType argument given to
 * create. Type 1 gives a 7-column emoji grid, and types 2 and 3 give 4-column grids of gif and big
 * stickers. Any other value leaves the list with no layout manager and no adapter. Taps from each
 * adapter go through onStickerItemClicked to the listener set by setStickerActionListener, if
 * there is one.
 */
package app.im.greeting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import app.im.chat.LayoutRes
import app.im.chat.StickerManager
import app.im.chat.SubLabelAdapter
import app.im.chat.invite.BigStickerAdapter
import app.im.chat.invite.EmojiStickerAdapter
import app.im.chat.invite.GifStickerAdapter
import app.imageurl.BaseFragment
import kotlinx.android.synthetic.main.im_fragment_stickers.*
import me.zennerel.im.model.BaseSticker

class StickerPickerFragment : BaseFragment() {
    companion object Factory {
        fun create(stickerType: Int): StickerPickerFragment {
            return StickerPickerFragment().apply {
                arguments = Bundle().also { it.putInt("stickerType", stickerType) }
            }
        }
    }

    /**
     * Null until set, and taps are dropped while it is null.
     */
    private var stickerListener: SubLabelAdapter? = null

    private fun setupStickerGrid() {
        // Returns early when detached, before the grid is touched.
        val context = this.context ?: return
        // Null when there are no arguments, which matches no branch below.
        val stickerType = arguments?.getInt("stickerType")
        recycler_stickers.setHasFixedSize(true)
        if (stickerType == 1) {
            val layoutManager = GridLayoutManager(activity, 7)
            recycler_stickers.layoutManager = layoutManager
            val adapter = EmojiStickerAdapter(context, StickerManager.getEmojiStickers()) { onStickerItemClicked(it) }
            recycler_stickers.adapter = adapter
        } else if (stickerType == 2) {
            val layoutManager = GridLayoutManager(activity, 4)
            recycler_stickers.layoutManager = layoutManager
            val adapter = GifStickerAdapter(context, StickerManager.getGifStickers()) { onStickerItemClicked(it) }
            recycler_stickers.adapter = adapter
        } else if (stickerType == 3) {
            val layoutManager = GridLayoutManager(activity, 4)
            recycler_stickers.layoutManager = layoutManager
            val adapter = BigStickerAdapter(context, StickerManager.getBigStickers()) { onStickerItemClicked(it) }
            recycler_stickers.adapter = adapter
        }
    }

    fun setStickerActionListener(listener: SubLabelAdapter?) {
        stickerListener = listener
    }

    private fun onStickerItemClicked(sticker: BaseSticker) {
        stickerListener?.onStickerSelected(sticker)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutRes.im_fragment_stickers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The grid is rebuilt each time the view is created, because it needs the freshly inflated
        // recycler.
        setupStickerGrid()
    }
}
