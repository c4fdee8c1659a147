/*
 * Lists the users who liked a moment, built on BaseRecyclerAdapter with a single view type. Each
 * row shows a gender icon, avatar, name and like time. Tapping a row opens that user's profile
 * through ProfileAccessTracker, tagged with the like-list source and the row position.
 */
package app.moments.delivery

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import de.hdodenhof.circleimageview.CircleImageView
import me.zennerel.model.data.moments.MomentsLikers
import me.zennerel.model.data.user.UserGender
import app.imageurl.BaseRecyclerAdapter
import app.imageurl.ImageOptionsProvider
import app.ui.recording.BaseViewHolder
import app.call.common.ChannelUtil.AppConfig
import app.profile.ProfileAccessTracker
import app.download.TimeFormatter
import app.moments.R

/**
 * 动态点赞
 */
class MomentsLikersAdapter(context: Context) : BaseRecyclerAdapter<MomentsLikers.User, MomentsLikersAdapter.LikerViewHolder>(context), ImageOptionsProvider {

    /**
     * Every data row reports view type 0.
     */
    override fun getDataViewType(i: Int) = 0

    override fun bindDataViewHolder(holder: BaseViewHolder, position: Int) {
        if (holder is LikerViewHolder) {
            val entry = data[position]

            // Any gender value other than the male one, including unknown values, gets the female
            // icon.
            if (entry.gender == UserGender.MALE.value) {
                // Flat icons are set directly as resources. The circle variants go through Glide
                // with the shared options and disk caching turned off.
                if (AppConfig.useFlatGenderIcon()) {
                    holder.itemView.findViewById<ImageView>(R.id.iv_gender).setImageResource(R.drawable.gender_male)
                } else {
                    Glide.with(context).load(R.drawable.gender_male_circle)
                            .apply(createOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                            .into(holder.itemView.findViewById<ImageView>(R.id.iv_gender))
                }
            } else {
                if (AppConfig.useFlatGenderIcon()) {
                    holder.itemView.findViewById<ImageView>(R.id.iv_gender).setImageResource(R.drawable.gender_female)
                } else {
                    Glide.with(context).load(R.drawable.gender_female_circle)
                            .apply(createOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                            .into(holder.itemView.findViewById<ImageView>(R.id.iv_gender))
                }
            }
            Glide.with(context).load(entry.avatar)
                    .apply(createOptions())
                    .into(holder.itemView.findViewById<CircleImageView>(R.id.iv_avatar))
            holder.itemView.findViewById<TextView>(R.id.tv_name).text = entry.name
            // likeTime is multiplied by 1000, treating it as seconds and passing milliseconds to
            // the formatter.
            holder.itemView.findViewById<TextView>(R.id.tv_like_time).text = TimeFormatter.formatTimestamp(entry.likeTime * 1000)
            holder.itemView.setOnClickListener {
                // Casts context to AppCompatActivity, so the adapter must be built with such an
                // activity; otherwise the tap throws ClassCastException.
                val tracker = ProfileAccessTracker.withActivity(context as AppCompatActivity)
                tracker.setTuid(entry.userId)
                // The greeting source and from tag mark this list as the origin of the profile
                // visit.
                tracker.setGreetingSource("信息流")
                tracker.setFrom("feed_like_list")
                // This position is the one captured when the row was bound.
                tracker.setPosition(position)
                tracker.launch()
            }
        }
    }

    override fun createDataViewHolder(parent: ViewGroup, viewType: Int): LikerViewHolder {
        // Rows are inflated from moments_item_like_list without attaching to the parent, since
        // RecyclerView attaches them itself.
        return LikerViewHolder(inflater.inflate(R.layout.moments_item_like_list, parent, false))
    }

    /**
     * The holder adds nothing, so views are looked up by id on every bind.
     */
    inner class LikerViewHolder(itemView: View) : BaseViewHolder(itemView)
}
