/*
 * Shows live rooms as cards with cover, owner name, label and a gender color bar. setData swaps in
 * a new list only when it holds at least one room. Binding loads the cover through Glide with this
 * adapter's image options and colors the label from the owner's voice level. Taps on the cover go
 * to presenter.openLiveRoom with the room id and row position.
 */
package app.live.index

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import me.zennerel.common.util.LevelResources
import app.imageurl.BaseRecyclerAdapter2
import app.imageurl.ImageOptionsProvider
import app.live.R
import app.live.presenter.LiveEndedPresenter
import app.ui.recording.BaseViewHolder
import app.util.ContextExtensions
import app.util.DefaultValues
import me.zennerel.model.data.live.LiveInfoBrief
import me.zennerel.model.data.user.UserGender

class LiveEndRecommendAdapter(context: Context?, val presenter: LiveEndedPresenter) : BaseRecyclerAdapter2<LiveInfoBrief, LiveEndRecommendAdapter.LiveEndHolder>(ArrayList<LiveInfoBrief>(), context), ImageOptionsProvider {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LiveEndHolder {
        val view = inflater.inflate(R.layout.live_item_end_recommened, parent, false)
        return LiveEndHolder(view)
    }

    fun setData(list: List<LiveInfoBrief>?) {
        // Null or empty input leaves the previous rooms on screen rather than clearing them.
        if (list == null || list.isEmpty()) return

        this.data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: LiveEndHolder, position: Int) {
        val liveInfoBrief = data[position]
        // Only an owner whose gender equals the FEMALE value gets the female color. A missing
        // owner or any other value falls to the male color.
        if (liveInfoBrief.owner != null && liveInfoBrief.owner!!.gender == UserGender.FEMALE.value) {
            holder.genderIndicator.setBackgroundColor(ContextCompat.getColor(context, R.color.live_gender_female))
        } else {
            holder.genderIndicator.setBackgroundColor(ContextCompat.getColor(context, R.color.live_gender_male))
        }

        Glide.with(context).load(getImageUrl(liveInfoBrief.coverImage, context)).apply(createOptions()).into(holder.coverImage)
        holder.ownerName.text = liveInfoBrief.owner?.name
        holder.mainLabel.text = liveInfoBrief.subLabelName
        // The liveId goes through DefaultValues.orDefault before reaching the presenter, and
        // position is the one captured at this bind.
        holder.coverImage.setOnClickListener { presenter.openLiveRoom(DefaultValues.orDefault(liveInfoBrief.liveId), position) }

        // A missing owner or voice level counts as level 0 for the label background.
        val level: Int = liveInfoBrief.owner?.voiceLevel ?: 0
        // The background is rebuilt on every bind as a solid, unedged shape with 2dp corners, so a
        // recycled label never keeps another owner's level color.
        holder.mainLabel.background = LevelResources.typeTwoBackground(context, level, edged = false, isSolid = true, cornerRadius = ContextExtensions.dip(context, 2).toFloat(), padding = false)

    }

    inner class LiveEndHolder(itemView: View) : BaseViewHolder(itemView) {
        val genderIndicator: View = itemView.findViewById(R.id.v_live_end_gender_indicator)
        val coverImage: ImageView = itemView.findViewById(R.id.iv_live_end_live_cover)
        val ownerName: TextView = itemView.findViewById(R.id.tv_live_end_owner_name)
        val mainLabel: TextView = itemView.findViewById(R.id.tv_live_end_main_label)
    }
}
