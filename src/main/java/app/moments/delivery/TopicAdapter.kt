/*
 * Shows topic labels and passes the tapped topic to block. setData copies references into the
 * adapter's own list, so the selection flags it sets land on the caller's MomentsTopic objects.
 * When AppConfig.isTopicHighlightEnabled() is true, isSelected drives each label's selected state.
 * selectTopic sets that flag by content match, while a tap sets it on the tapped topic only.
 */
package app.moments.delivery

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.call.common.ChannelUtil.AppConfig
import app.moments.LayoutRes
import app.moments.ViewId
import me.zennerel.model.data.moments.MomentsTopic

class TopicAdapter(
  private val context: Context,
  private val block: (topic: MomentsTopic) -> Unit,
) : RecyclerView.Adapter<TopicAdapter.TopicViewHolder>() {

  private val topics = arrayListOf<MomentsTopic>()
  private val inflater = LayoutInflater.from(context)

  inner class TopicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(topic: MomentsTopic?, position: Int) {
      topic ?: return
      itemView.findViewById<TextView>(ViewId.tv_recommend_topics).apply {
        text = topic.content
        if (AppConfig.isTopicHighlightEnabled()) {
          isSelected = topic.isSelected
        }
      }
      itemView.setOnClickListener(TopicClickListener(topic, position))
    }

    inner class TopicClickListener(
      private val topic: MomentsTopic,
      private val position: Int,
    ) : View.OnClickListener {
      override fun onClick(v: View) {
        if (AppConfig.isTopicHighlightEnabled()) {
          this.topic.isSelected = true
          // Rebinds only the tapped row; other rows keep their flags until selectTopic or setData
          // runs.
          this@TopicAdapter.notifyItemChanged(position)
        }
        this@TopicAdapter.block.invoke(topic)
      }
    }
  }

  override fun getItemCount(): Int {
    return topics.size
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicViewHolder {
    return TopicViewHolder(inflater.inflate(LayoutRes.moments_item_topic, parent, false))
  }

  override fun onBindViewHolder(holder: TopicViewHolder, position: Int) {
    holder.bind(topics.get(position), position)
  }

  fun setData(list: List<MomentsTopic>?) {
    // A null list is ignored and the current topics stay.
    if (list != null) {
      topics.clear()
      topics.addAll(list)
      notifyDataSetChanged()
    }
  }

  fun selectTopic(input: String) {
    topics.forEach {
      // Exactly the topics whose content equals input become selected, so an input that matches
      // none clears every flag.
      it.isSelected = it.content == input
    }
    notifyDataSetChanged()
  }
}
