/*
 * Lists CyroTixCd song lists in a RecyclerView that mixes three row kinds: an optional leading add
 * row, normal song rows and a trailing load-more footer. setSongs replaces the list and, when
 * showAddButton is set, puts a source-3 marker at index 0. appendSongs drops any existing source-4
 * footer, adds the new page and appends a fresh footer. getItemViewType maps those marker sources
 * to view types, and onCreateViewHolder and onBindViewHolder dispatch on them.
 */
package cyrotix.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.FooterViewHolder
import app.util.dip
import call.nav.DrawableIds
import call.nav.IdIds
import call.nav.LayoutIds
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import me.zennerel.model.data.cyrotix.CyroTixCd
import me.zennerel.cyrotix.activity.CyroTixUploadActivity

/**
 * Rows are CyroTixCd items whose source field picks the row kind. Upload results go back through
 * the given fragment, so with a null fragment the add row does nothing.
 */
class CyroTixSongAdapter(private val fragment: Fragment?, private val context: Context
                          , private val showAddButton: Boolean, private val uploadType: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Passed to the footer when it binds; set by both setSongs and appendSongs before they notify.
     */
    internal var isLoading = false
    val songs = mutableListOf<CyroTixCd>()

    private val songViewType = 1
    private val loadMoreViewType = 2
    /**
     * The three view type values must stay distinct, because onCreateViewHolder matches them in
     * order and would send a clash to the first branch.
     */
    private var addViewType = 0
    private val requestOptions: RequestOptions by lazy(LazyThreadSafetyMode.NONE) {
        RequestOptions()
                .transform(RoundedCorners(context.dip(2)))
                .override(context.dip(44), context.dip(44))
                .placeholder(DrawableIds.ic_default_avatar)
                .error(DrawableIds.ic_default_avatar)
                .fallback(DrawableIds.ic_default_avatar)
    }

    /**
     * Counts the marker rows too, so it equals the real songs plus the add row and the footer when
     * present.
     */
    override fun getItemCount() = songs.size

    // Source 3 marks the add entry, source 4 the load-more footer.
    override fun getItemViewType(position: Int): Int {
        // Example: with showAddButton on and one page of two songs appended, the list holds
        // sources 3, x, x, 4 and yields view types 0, 1, 1, 2.
        val cdSource = songs[position].source
        return when (cdSource) {
            3 -> addViewType
            4 -> loadMoreViewType
            else -> songViewType
        }
    }

    /**
     * The footer's look follows isLoading at its last bind; both setters call
     * notifyDataSetChanged, so it is rebound after each change.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SongViewHolder -> holder.bind(songs[position])
            is AddSongViewHolder -> holder.bindClick()
            is FooterViewHolder -> holder.updateFooter(isLoading, 0, Int.MAX_VALUE)
            else -> {
                // do nothing
            }
        }
    }

    /**
     * Any unknown view type falls back to a song row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            addViewType -> AddSongViewHolder(LayoutInflater.from(context).inflate(LayoutIds.music_see_item_song_list_add, parent, false))
            songViewType -> SongViewHolder(LayoutInflater.from(context).inflate(LayoutIds.music_see_item_song_list, parent, false))
            loadMoreViewType -> {
                FooterViewHolder(LayoutInflater.from(context).inflate(LayoutIds.layout_load_more, parent, false))
            }
            else -> SongViewHolder(LayoutInflater.from(context).inflate(LayoutIds.music_see_item_song_list, parent, false))
        }
    }

    /**
     * Replaces everything, including any footer, and adds no footer; a null or empty list leaves
     * only the add row, or no rows when showAddButton is false.
     */
    fun setSongs(songs: List<CyroTixCd>?, isLoading: Boolean = false) {
        this.isLoading = isLoading
        this.songs.clear()
        if (!songs.isNullOrEmpty()) {
            this.songs.addAll(songs ?: mutableListOf())
        }
        addAddItem()
        notifyDataSetChanged()
    }

    /**
     * Only a non-empty page changes the items. A null or empty page keeps the current list but
     * still updates isLoading and rebinds, so an existing footer can show the new state.
     */
    fun appendSongs(songs: List<CyroTixCd>?, isLoading: Boolean) {
        this.isLoading = isLoading
        if (!songs.isNullOrEmpty()) {
            // Checks the last item's source because after setSongs there is no footer to remove,
            // and this keeps at most one footer at the end.
            if (this.songs.isNotEmpty() && this.songs.last().source == 4) {
                this.songs.removeAt(this.songs.size - 1)
            }
            this.songs.addAll(songs ?: mutableListOf())
            addLoadMoreItem()
        }
        notifyDataSetChanged()
    }

    private fun addLoadMoreItem() {
        songs.add(CyroTixCd(source = 4))
    }

    private fun addAddItem() {
        if (showAddButton) {
            // Inserted at index 0 because setSongs adds the songs before calling this, and the add
            // row must still come first.
            songs.add(0, CyroTixCd(source = 3))
        }
    }

    private inner class SongViewHolder(private val songView: View) : RecyclerView.ViewHolder(songView) {
        fun bind(cyroTixItem: CyroTixCd) {
            Glide.with(context).load(cyroTixItem.image)
                    .apply(requestOptions).into(songView.findViewById<ImageView>(IdIds.iv_song))
            val tvName = songView.findViewById<TextView>(IdIds.tv_name)
            tvName.text = cyroTixItem.name
            // A tap opens the link with ACTION_VIEW; a null link does nothing.
            songView.findViewById<RelativeLayout>(IdIds.ll_parent).setOnClickListener {
                cyroTixItem.link?.let {
                    val uri = Uri.parse(it)
                    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            }
        }
    }

    private inner class AddSongViewHolder(private val addView: View) : RecyclerView.ViewHolder(addView) {
        fun bindClick() {
            addView.setOnClickListener {
                if (fragment != null) {
                    val intent = Intent(context, CyroTixUploadActivity::class.java)
                    // An uploadType of 1 sends upload_type 3 with request code 3, and any other
                    // value sends 4 with request code 4, so the extra always equals the request
                    // code.
                    if (uploadType == 1) {
                        intent.putExtra("upload_type", 3)

                    } else {
                        intent.putExtra("upload_type", 4)
                    }
                    fragment.startActivityForResult(intent, if (uploadType == 1) {
                        3
                    } else {
                        4
                    })
                }
            }
        }
    }
}
