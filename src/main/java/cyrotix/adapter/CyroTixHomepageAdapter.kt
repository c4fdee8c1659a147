/*
 * Shows a user's music homepage entries in a RecyclerView, each row with a 44dp rounded cover
 * loaded through Glide, a name and a source badge. Callers fill the list through showLoadingItem
 * or setData. Both rebuild homepages and set the shared isLoading flag that every bind reads, so
 * that flag sets the look of the whole list rather than of one item. While isLoading is set, each
 * row shows an add prompt, and a tap opens CyroTixUploadActivity through the fragment for a
 * result. Otherwise a tap opens the item's link with ACTION_VIEW, and when isEditable is set an
 * edit icon also launches the upload screen.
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
import app.util.dip
import call.nav.DrawableIds
import call.nav.IdIds
import call.nav.LayoutIds
import call.nav.StringRes
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import me.zennerel.model.data.cyrotix.CyroTixHomepage
import me.zennerel.cyrotix.activity.CyroTixUploadActivity

/**
 * With a null fragment the upload screen is never launched, but link taps still work because they
 * only need context.
 */
class CyroTixHomepageAdapter(private val fragment: Fragment?, private val context: Context
                              , private val isEditable: Boolean) : RecyclerView.Adapter<CyroTixHomepageAdapter.HomepageViewHolder>() {
    /**
     * Read by each row at bind time and by the click listeners at tap time, so changing it without
     * notifyDataSetChanged leaves rows drawn in the old mode.
     */
    internal var isLoading = false
    /**
     * Public and mutable; edits made from outside appear only after the caller notifies the
     * adapter.
     */
    val homepages = mutableListOf<CyroTixHomepage>()

    /**
     * Built on first use by a bind on the main thread, so no lock is used; all rows share it, so
     * each cover is fitted to 44dp square with 2dp corners and shows the default avatar while
     * loading, on error or on a null source.
     */
    private val requestOptions: RequestOptions by lazy(LazyThreadSafetyMode.NONE) {
        RequestOptions()
                .transform(RoundedCorners(context.dip(2)))
                .override(context.dip(44), context.dip(44))
                .placeholder(DrawableIds.ic_default_avatar)
                .error(DrawableIds.ic_default_avatar)
                .fallback(DrawableIds.ic_default_avatar)
    }

    override fun getItemCount() = homepages.size

    /**
     * Replaces all entries with a single source-1 placeholder and switches to loading mode, so the
     * list shows exactly one add row until setData is called.
     */
    fun showLoadingItem() {
        isLoading = true
        homepages.clear()
        homepages.add(CyroTixHomepage(source = 1))
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: HomepageViewHolder, position: Int) {
        holder.bind(homepages[position])
    }

    /**
     * Leaves loading mode and copies buddyList; an empty list still yields one source-1
     * placeholder, which then binds as a normal row from that placeholder's own fields.
     */
    fun setData(buddyList: List<CyroTixHomepage>) {
        this.isLoading = false
        this.homepages.clear()
        if (buddyList.isNotEmpty()) {
            homepages.addAll(buddyList)
        }
        // Keeps the item count at one or more, so the list never renders blank.
        addPlaceholderIfEmpty()
        notifyDataSetChanged()
    }

    private fun addPlaceholderIfEmpty() {
        if (homepages.isEmpty()) {
            homepages.add(CyroTixHomepage(source = 1))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomepageViewHolder {
        return HomepageViewHolder(LayoutInflater.from(context).inflate(LayoutIds.music_see_item_homepage, parent, false))
    }

    inner class HomepageViewHolder
        internal constructor(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
        internal fun bind(cyroTixItem: CyroTixHomepage) {

            // Loading mode shows the border, hides the edit icon, and uses the add drawable and
            // the add label instead of the item's image and name.
            if (isLoading) {
                val vHomepageBorder = rootView.findViewById<View>(IdIds.v_homepage_border)
                vHomepageBorder.visibility = View.VISIBLE
                val ivEdit = rootView.findViewById<ImageView>(IdIds.iv_edit)
                ivEdit.visibility = View.GONE
                Glide.with(context).load(DrawableIds.music_see_add).apply(requestOptions).into(rootView.findViewById<ImageView>(IdIds.iv_homepage))
                val tvHomepageName = rootView.findViewById<TextView>(IdIds.tv_name)
                tvHomepageName.text = context.getString(StringRes.music_see_homepage_add)
            } else {
                val vHomepageBorder = rootView.findViewById<View>(IdIds.v_homepage_border)
                vHomepageBorder.visibility = View.GONE
                // The listener is set again on every bind, so a recycled holder launches the
                // upload for the item it now shows.
                if (isEditable) {
                    val ivEdit = rootView.findViewById<ImageView>(IdIds.iv_edit)
                    ivEdit.visibility = View.VISIBLE
                    rootView.findViewById<ImageView>(IdIds.iv_edit).setOnClickListener {
                        if (fragment != null) {
                            val intent = Intent(context, CyroTixUploadActivity::class.java)
                            // Example: an item with source 1 sends upload_type 1 with request code
                            // 1, while source 2 or any other value sends 2 with request code 2, so
                            // the fragment's onActivityResult can tell them apart by request code.
                            if (cyroTixItem.source == 1) {
                                intent.putExtra("upload_type", 1)
                                fragment.startActivityForResult(intent, 1)
                            } else {
                                intent.putExtra("upload_type", 2)
                                fragment.startActivityForResult(intent, 2)
                            }
                        }
                    }
                } else {
                    val ivEdit = rootView.findViewById<ImageView>(IdIds.iv_edit)
                    ivEdit.visibility = View.GONE
                }
                Glide.with(context).load(cyroTixItem.image).apply(requestOptions).into(rootView.findViewById<ImageView>(IdIds.iv_homepage))
                val tvHomepageName = rootView.findViewById<TextView>(IdIds.tv_name)
                tvHomepageName.text = cyroTixItem.name
            }
            // The badge is chosen the same way in both modes: source 1 gets one drawable, and
            // every other source gets the other.
            rootView.findViewById<ImageView>(IdIds.iv_homepage_source).setImageResource(
                    if (cyroTixItem.source == 1) DrawableIds.music_see_homepage_source_wy else DrawableIds.music_see_homepage_source_qq)

            // The choice between starting the upload flow and opening the link is made at tap time
            // from isLoading, not at bind time.
            rootView.findViewById<RelativeLayout>(IdIds.ll_parent).setOnClickListener {
                if (isLoading) {
                    if (fragment != null) {
                        val intent = Intent(context, CyroTixUploadActivity::class.java)
                        if (cyroTixItem.source == 1) {
                            intent.putExtra("upload_type", 1)
                            fragment.startActivityForResult(intent, 1)
                        } else {
                            intent.putExtra("upload_type", 2)
                            fragment.startActivityForResult(intent, 2)
                        }
                    }
                } else {
                    // A null link makes the tap do nothing.
                    val link = cyroTixItem.link
                    if (link != null) {
                        val uri = Uri.parse(link)
                        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    }
                }
            }
        }
    }
}
