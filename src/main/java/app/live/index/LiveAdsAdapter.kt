/*
 * Shows advertisement images from a list of LiveAds, one per row, and reports taps to onAdClick.
 * setAds replaces the whole list and redraws it. Binding a row loads its image with Glide, using
 * the options from createOptions plus a center crop and rounded corners, and then attaches the
 * click listener.
 */
package app.live.index

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.main.live.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.model.data.live.LiveAds

class LiveAdsAdapter(val context: Context, val onAdClick: (LiveAds) -> Unit) : RecyclerView.Adapter<LiveAdsAdapter.AdsViewHolder>(), ImageOptionsProvider {
    /**
     * Compared in bind with the simple class name of the context that hosts the adapter.
     */
    private val tag = "MainActivity"
    private var ads = ArrayList<LiveAds>()

    override fun getItemCount(): Int {
        return ads.size
    }

    override fun onBindViewHolder(holder: AdsViewHolder, position: Int) {
        holder.bind(ads[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdsViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.live_item_index_ads, parent, false)
        return AdsViewHolder(view)
    }

    /**
     * Replaces all ads; an empty list leaves the adapter with no rows.
     */
    fun setAds(ads: List<LiveAds>) {
        this.ads.clear()
        this.ads.addAll(ads)
        notifyDataSetChanged()
    }

    inner class AdsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(liveAds: LiveAds) {
            // Images are only loaded while hosted by a live MainActivity
            if (context is AppCompatActivity && tag == context.javaClass.simpleName && !context.isDestroyed) {
                // The image is center-cropped first and then rounded, with the radius taken from
                // the live_radius dimension and truncated to whole pixels; 0 is passed as the
                // corner margin.
                val request = Glide.with(context).load(liveAds.imageUrl)
                        .apply(createOptions())
                        .transform(MultiTransformation(CenterCrop(),
                                RoundedCornersTransformation(context.resources.getDimension(R.dimen.live_radius).toInt(), 0)))
                request.into(itemView.findViewById<ImageView>(R.id.iv_top_ads))
            }
            // The click listener is set even when the image load was skipped, so taps still reach
            // onAdClick.
            itemView.findViewById<ImageView>(R.id.iv_top_ads).setOnClickListener {
                onAdClick(liveAds)
            }
        }
    }
}
