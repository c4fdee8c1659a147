/*
 * Feeds discovery cards to a SwipeCardLayout. getView either inflates a card view or recycles one,
 * and keeps its views in a CardViewHolder stored as the view's tag. bindCard then fills that view
 * from the DiscoveryCard at the same position. User actions are not handled here. They go out
 * through the four constructor callbacks, together with the position and a Boolean read from the
 * card view's discovery_left_or_right tag. Each bind resets state that a recycled view may carry,
 * such as the like icon and the visibility of the audio bar.
 */
package app.discovery.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import app.call.common.AppState
import app.res.R
import app.util.orDefault
import me.zennerel.discovery.widget.SwipeCardLayout
import me.zennerel.discovery.widget.SwipeCardView
import me.zennerel.model.data.discovery.DiscoveryCard
import me.zennerel.model.data.user.UserGender

class CardAdapter(
    private val context: Context,
    private val data: List<DiscoveryCard>,
    val toUserInfo: (userPosition: Int, isReverse: Boolean) -> Unit,
    val toLiveRoom: (liveId: String) -> Unit,
    val swipeCardUp: (isReverse: Boolean) -> Unit,
    val playAudio: (userPosition: Int, audioInfo: DiscoveryCard.AudioInfo, swipeCardView: SwipeCardView) -> Unit
) : SwipeCardLayout.Adapter() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Index of the card that getView bound most recently; it can only be changed from inside the
     * adapter.
     */
    var position: Int = 0
        private set

    inner class CardViewHolder(val itemView: View) {
        var cardView: SwipeCardView = itemView.findViewById(R.id.swipe_card_view)!!
        /**
         * The like icon's drawable as it was at inflation; each bind puts it back, so a recycled
         * card does not keep the liked image set by an earlier click.
         */
        val likeIcon = cardView.iv_like.drawable
    }

    override fun getCount(): Int = data.size

    override fun getItem(position: Int): DiscoveryCard = data[position]

    /**
     * Ids are just positions, so an id names the same card only while data keeps its order.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        this.position = position
        val view: View
        val holder: CardViewHolder
        // A null convertView means there is no view to recycle, so one is inflated and its holder
        // is attached as the tag; otherwise the tag must hold a CardViewHolder, or the cast
        // throws.
        if (null == convertView) {
            view = layoutInflater.inflate(R.layout.discovery_item_card, parent, false)
            holder = CardViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as CardViewHolder
        }
        bindCard(holder, position)
        return view
    }

    private fun bindCard(holder: CardViewHolder, position: Int) {
        val card: DiscoveryCard = data[position]
        val userInfo: DiscoveryCard.User? = card.user
        // With a null user the whole user section is skipped, and only the audio bar below is
        // bound.
        userInfo?.let {
            holder.cardView.ll_card.setPadding(
                holder.cardView.ll_card.paddingLeft,
                holder.cardView.ll_card.paddingTop,
                holder.cardView.ll_card.paddingRight,
                holder.cardView.ll_card.paddingBottom
            )
            // bind photo list
            if (null != it.photos && it.photos!!.isNotEmpty()) {
                // The photo click opens the live room when it.liveId is non-empty and the profile
                // otherwise; the left/right tag must hold a Boolean by then, because the cast is
                // non-nullable.
                holder.cardView.iv_avatar.setData(it.photos, holder.cardView) {
                    if (it.liveId.isNullOrEmpty()) {
                        val isReverse: Boolean = holder.cardView.getTag(R.id.discovery_left_or_right) as Boolean
                        toUserInfo(position, isReverse)
                    } else {
                        toLiveRoom(it.liveId.orDefault())
                    }
                }
                holder.cardView.tv_album.visibility = View.VISIBLE
            } else {
                holder.cardView.iv_avatar.setData(null, holder.cardView) {}
            }
            // is living user
            if (it.liveId.isNullOrEmpty()) {
                holder.cardView.tv_living.visibility = View.GONE
            } else {
                holder.cardView.tv_living.visibility = View.VISIBLE
            }
            // is fresh user
            if (it.isFresh) {
                holder.cardView.tv_mengxin.visibility = View.VISIBLE
            } else {
                holder.cardView.tv_mengxin.visibility = View.GONE
            }
            // bind gender
            if (it.gender == UserGender.MALE.value) {
                holder.cardView.iv_gender.setImageResource(R.drawable.gender_male)
                holder.cardView.fl_audio.background = ContextCompat.getDrawable(context, R.drawable.shape_audio_bar_male)
            } else {
                holder.cardView.iv_gender.setImageResource(R.drawable.gender_female)
                holder.cardView.fl_audio.background = ContextCompat.getDrawable(context, R.drawable.shape_audio_bar_female)
            }
            // Names longer than ten characters are cut; see ellipsize.
            holder.cardView.tv_user_name.text = ellipsize(it.name)
            holder.cardView.tv_birthday.text = "${it.age}  ${it.constellation}"
            // bind card click and like event handlers
            holder.cardView.setOnClickListener {
                val isReverse: Boolean = holder.cardView.getTag(R.id.discovery_left_or_right) as Boolean
                toUserInfo(position, isReverse)
            }
            holder.cardView.iv_like.setImageDrawable(holder.likeIcon)
            holder.cardView.iv_like.setOnClickListener {
                // The liked image is shown only when AppState.isIdle, but swipeCardUp is called
                // either way with the card's left/right flag.
                if (AppState.isIdle) {
                    holder.cardView.iv_like.setImageResource(R.drawable.discovery_liked)
                }
                val isReverse: Boolean = holder.cardView.getTag(R.id.discovery_left_or_right) as Boolean
                swipeCardUp(isReverse)
            }
        }
        // INVISIBLE rather than GONE keeps the bar's space, so the card's layout does not shift
        // between cards with and without audio.
        if (null == card.audio) {
            holder.cardView.fl_audio.visibility = View.INVISIBLE
        } else {
            holder.cardView.fl_audio.visibility = View.VISIBLE
            // The duration shows as the length followed by a double-quote mark, so a length of 15
            // gives 15"; the click hands playback to playAudio along with this card view.
            card.audio?.let { audio ->
                holder.cardView.tv_duration.text = "${audio.length}\""
                holder.cardView.fl_audio.setOnClickListener {
                    playAudio(position, audio, holder.cardView)
                }
            }
        }
    }

    /**
     * Returns "" for null. Text longer than maxLength keeps its first maxLength characters plus
     * "...", so a 12-character name becomes 10 characters and "..." (13 in all), while a name of
     * exactly 10 stays unchanged.
     */
    private fun ellipsize(text: String?, maxLength: Int = 10): String {
        return if (text == null) "" else {
            if (text.length > maxLength) {
                text.substring(0, maxLength) + "..."
            } else text
        }
    }
}
