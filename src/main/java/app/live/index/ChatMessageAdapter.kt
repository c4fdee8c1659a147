/*
 * Renders a live room's chat list as a RecyclerView adapter. Each LiveMessage's msgType is its
 * view type, which picks one of seven holder classes and layouts, and onBindViewHolder fills each
 * holder according to its class. Rows with a sender (plain text, dice, three dice, red envelope)
 * go through bindUserInfo for badges and the name, then indent their content by the cached width
 * of the badge row. Dice rows fix a result on the message, play a frame animation once, and show
 * the final face through a view tag that the animation's end callback reads. setUserIds supplies
 * the viewer and owner ids that bindUserInfo and formatUserName compare against, so it should be
 * called before items are bound.
 */
package app.live.index

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.imageurl.AnimatedList
import app.imageurl.AnimationListener
import app.imageurl.BaseRecyclerAdapter2
import app.ui.recording.AudioSpan
import app.ui.recording.BaseViewHolder
import app.util.getCompoundDrawable
import app.util.orDefault
import app.download.TimeFormatter
import app.live.core.DrawableIds
import app.live.core.LayoutIds
import app.live.core.LiveIds
import app.live.core.StringIds
import app.live.widget.MarginSpan
import me.zennerel.common.widget.LevelCardView
import me.zennerel.live.model.LiveMessage
import me.zennerel.live.widget.GameAnimImageView
import me.zennerel.model.data.live.LiveChatUser
import me.zennerel.model.data.user.UserGender

/**
 * The four callbacks are only invoked from click listeners set during binding: names and badge
 * rows report a user id, guide rows report the whole message, and red envelope rows report
 * nothing.
 */
class ChatMessageAdapter(data: List<LiveMessage>, context: Context,
                         val onUserNameClick: (userId: Int) -> Unit,
                         val onMessageClick: (message: LiveMessage) -> Unit,
                         val onUserLevelClick: (userId: Int) -> Unit,
                         val onRedEnvelopeClick: () -> Unit) : BaseRecyclerAdapter2<LiveMessage, BaseViewHolder>(data, context) {
    var enabled = true

    /**
     * Both ids start at 0 and stay there until setUserIds is called; a null passed to setUserIds
     * is also stored as 0.
     */
    private var currentUserId: Int = 0
    private var ownerId: Int = 0

    /**
     * The gender strip uses femaleColor only for the female value and maleColor for every other
     * gender. Tips rows use warningColor for style 3 and normalColor for any other style except 1.
     */
    private val maleColor = Color.parseColor("#4ccdde")
    private val femaleColor = Color.parseColor("#ec82f9")
    private val warningColor = Color.parseColor("#f68598")
    private val normalColor = Color.parseColor("#f6ad5f")

    /**
     * The six face images are indexed by message.count or by countArray entries, so valid results
     * run from 0 to 5.
     */
    private val diceResultIds = intArrayOf(DrawableIds.live_dice_result_1, DrawableIds.live_dice_result_2, DrawableIds.live_dice_result_3, DrawableIds.live_dice_result_4, DrawableIds.live_dice_result_5, DrawableIds.live_dice_result_6)
    /**
     * The seven animation frames are shared by the single-dice and three-dice animations, while
     * lantern and finger rows animate with their own result arrays.
     */
    private val diceFrameIds = intArrayOf(DrawableIds.live_dice_frame_1, DrawableIds.live_dice_frame_2, DrawableIds.live_dice_frame_3, DrawableIds.live_dice_frame_4, DrawableIds.live_dice_frame_5, DrawableIds.live_dice_frame_6, DrawableIds.live_dice_frame_7)
    private val lanternIds = intArrayOf(DrawableIds.live_lantern_on, DrawableIds.live_lantern_off)
    private val fingerIds = intArrayOf(DrawableIds.live_finger_1, DrawableIds.live_finger_2, DrawableIds.live_finger_3)
    /**
     * This drawable may be null; when it is, red envelope rows keep the literal placeholder text
     * instead of an icon.
     */
    private val redEnvelopeIcon = context.getCompoundDrawable(DrawableIds.live_item_chat_red_envelope)

    /**
     * Using msgType directly as the view type means RecyclerView only recycles holders between
     * messages of the same msgType, even when several types share a layout.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).msgType
    }

    /**
     * Type 12 maps to tips, 35 to red envelope, 19 to level upgrade, 20 and 901 through 905 to
     * guide, 30, 32 and 33 to single dice, and 31 to three dice. Every other msgType falls back to
     * the plain text layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        when (viewType) {
            12 -> return TipsViewHolder(inflater.inflate(LayoutIds.live_item_chat_message_tips, parent, false))
            35 -> return RedEnvelopeViewHolder(inflater.inflate(LayoutIds.live_item_chat_message_send_red_envelope, parent, false))
            19 -> return LevelUpgradeViewHolder(inflater.inflate(LayoutIds.live_item_chat_message_level_upgrade, parent, false))
            20, 901, 902, 903, 904, 905 -> return GuideViewHolder(inflater.inflate(LayoutIds.live_item_chat_message_guide, parent, false))
            30, 32, 33 -> return DiceViewHolder(inflater.inflate(LayoutIds.live_item_chat_message_dice, parent, false))
            31 -> return ThreeDiceViewHolder(inflater.inflate(LayoutIds.live_item_chat_message_dice_three, parent, false))
            else -> return TextViewHolder(inflater.inflate(LayoutIds.live_item_chat_message_text, parent, false))
        }
    }

    /**
     * Each branch looks views up again with findViewById, and the holder's class, not msgType,
     * decides which branch runs.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val message = data[position]
        if (holder is TipsViewHolder) {
            if (message.msgType == 12) {
                // Style 1 gets the link-request background with white text. Style 3 and every
                // other style share the text background and differ only in colour.
                when (message.style) {
                    1 -> {
                        holder.itemView.findViewById<TextView>(LiveIds.tv_content).setBackgroundResource(DrawableIds.live_chat_message_link_request_bg)
                        holder.itemView.findViewById<TextView>(LiveIds.tv_content).setTextColor(Color.WHITE)
                    }
                    3 -> {
                        holder.itemView.findViewById<TextView>(LiveIds.tv_content).setBackgroundResource(DrawableIds.live_chat_message_text_bg)
                        holder.itemView.findViewById<TextView>(LiveIds.tv_content).setTextColor(warningColor)
                    }
                    else -> {
                        holder.itemView.findViewById<TextView>(LiveIds.tv_content).setBackgroundResource(DrawableIds.live_chat_message_text_bg)
                        holder.itemView.findViewById<TextView>(LiveIds.tv_content).setTextColor(normalColor)
                    }
                }
                holder.itemView.findViewById<TextView>(LiveIds.tv_content).text = message.content
                // Clearing movementMethod stops the TextView from handling link movement on this
                // recycled view.
                holder.itemView.findViewById<TextView>(LiveIds.tv_content).movementMethod = null
            }
            // This listener is set on every tips row. A message without a user reports id 0.
            holder.itemView.findViewById<TextView>(LiveIds.tv_content).setOnClickListener { _ -> onUserLevelClick.invoke(message.user?.userId ?: 0) }
        } else if (holder is TextViewHolder) {
            val user = message.user
            if (user != null) {
                bindUserInfo(user, holder)
                // The badge row's width is measured once per message and cached in textMargin.
                // measure(0, 0) passes unspecified specs, so the result is the row's natural
                // width. A result of 0 leaves the cache empty, so the row is measured again on the
                // next bind.
                if (message.textMargin == 0) {
                    holder.itemView.findViewById<LinearLayout>(LiveIds.ll_guest_level).measure(0, 0)
                    message.textMargin = holder.itemView.findViewById<LinearLayout>(LiveIds.ll_guest_level).measuredWidth
                }
                val string = SpannableString(message.content)
                // The cached width goes to MarginSpan over the full text, which lines the content
                // up after the name and badges.
                string.setSpan(MarginSpan(1, message.textMargin), 0, string.length, 0)
                holder.itemView.findViewById<TextView>(LiveIds.tv_content).text = string
            }
        } else if (holder is DiceViewHolder) {
            val user = message.user
            if (user != null) {
                bindUserInfo(user, holder)
                // range is the number of possible results: 2 for type 32, 3 for type 33, and 6 for
                // the dice types.
                var range = 0
                when (message.msgType) {
                    32 -> range = 2
                    33 -> range = 3
                    else -> range = 6
                }
                // A missing or out-of-range count is replaced by a random result and written back
                // to the message, so later binds show the same result. For example, type 32 with
                // count 5 fails the check against range 2 and becomes 0 or 1.
                if (message.count < 0 || message.count >= range) {
                    message.count = kotlin.random.Random.nextInt(range)
                }
                val resourceId: Int
                val to: IntArray
                // "to" holds the frames to animate through and resourceId holds the final image.
                // Lantern and finger rows animate over their own result images; dice rows animate
                // over the seven frames and land on one of the six faces.
                when (message.msgType) {
                    32 -> {
                        to = lanternIds
                        resourceId = lanternIds[message.count]
                    }
                    33 -> {
                        to = fingerIds
                        resourceId = to[message.count]
                    }
                    else -> {
                        to = diceFrameIds
                        resourceId = diceResultIds[message.count]
                    }
                }
                // The final image is stored as a view tag keyed by the view's id, so a later bind
                // of a recycled view replaces it.
                holder.itemView.findViewById<GameAnimImageView>(LiveIds.iv_dice).setTag(LiveIds.iv_dice, resourceId)
                // While an animation is still running, nothing more is started; the tag set above
                // is what its end callback will show.
                if (!holder.itemView.findViewById<GameAnimImageView>(LiveIds.iv_dice).isRunning) {
                    // After the first bind, rebinding shows the final image directly. The flag is
                    // set before the animation starts, so each message animates at most once.
                    if (message.diceAnimPlayed) {
                        holder.itemView.findViewById<GameAnimImageView>(LiveIds.iv_dice).setBackgroundResource(resourceId)
                    } else {
                        message.diceAnimPlayed = true
                        // The end callback applies the face computed in the latest bind of this view.
                        startDiceAnimation(holder.itemView.findViewById<GameAnimImageView>(LiveIds.iv_dice), to, message.msgType) {
                            val diceView = holder.itemView.findViewById<GameAnimImageView>(LiveIds.iv_dice)
                            (diceView?.getTag(LiveIds.iv_dice) as? Int)?.let { diceView.setBackgroundResource(it) }
                        }
                    }
                }
            }
        } else if (holder is ThreeDiceViewHolder) {
            val user = message.user
            if (user != null) {
                bindUserInfo(user, holder)
                val countArray = message.countArray
                // All three faces are applied only when countArray has exactly three entries, each
                // from 0 to 5. For example, [0, 5, 2] shows faces 1, 6 and 3.
                if (countArray.size == 3 && countArray.all { it in diceResultIds.indices }) {
                    val resourceId1 = diceResultIds[countArray[0]]
                    val resourceId2 = diceResultIds[countArray[1]]
                    val resourceId3 = diceResultIds[countArray[2]]
                    holder.itemView.findViewById<GameAnimImageView>(LiveIds.iv_dice1).setTag(LiveIds.iv_dice1, resourceId1)
                    holder.itemView.findViewById<GameAnimImageView>(LiveIds.iv_dice2).setTag(LiveIds.iv_dice2, resourceId2)
                    holder.itemView.findViewById<GameAnimImageView>(LiveIds.iv_dice3).setTag(LiveIds.iv_dice3, resourceId3)
                    // The three dice animate as a group. If any of them is still running, this
                    // bind only updates the tags.
                    if (!holder.itemView.findViewById<GameAnimImageView>(LiveIds.iv_dice1).isRunning &&
                            !holder.itemView.findViewById<GameAnimImageView>(LiveIds.iv_dice2).isRunning &&
                            !holder.itemView.findViewById<GameAnimImageView>(LiveIds.iv_dice3).isRunning) {
                        if (message.diceAnimPlayed) {
                            holder.itemView.findViewById<GameAnimImageView>(LiveIds.iv_dice1).setBackgroundResource(resourceId1)
                            holder.itemView.findViewById<GameAnimImageView>(LiveIds.iv_dice2).setBackgroundResource(resourceId2)
                            holder.itemView.findViewById<GameAnimImageView>(LiveIds.iv_dice3).setBackgroundResource(resourceId3)
                        } else {
                            message.diceAnimPlayed = true
                            // Each die gets its own listener, which reads its own view's tag, so
                            // each one stops on its own face when its animation ends.
                            startDiceAnimation(holder.itemView.findViewById<GameAnimImageView>(LiveIds.iv_dice1), diceFrameIds, message.msgType) {
                                val diceView = holder.itemView.findViewById<GameAnimImageView>(LiveIds.iv_dice1)
                                (diceView?.getTag(LiveIds.iv_dice1) as? Int)?.let { diceView.setBackgroundResource(it) }
                            }
                            startDiceAnimation(holder.itemView.findViewById<GameAnimImageView>(LiveIds.iv_dice2), diceFrameIds, message.msgType) {
                                val diceView = holder.itemView.findViewById<GameAnimImageView>(LiveIds.iv_dice2)
                                (diceView?.getTag(LiveIds.iv_dice2) as? Int)?.let { diceView.setBackgroundResource(it) }
                            }
                            startDiceAnimation(holder.itemView.findViewById<GameAnimImageView>(LiveIds.iv_dice3), diceFrameIds, message.msgType) {
                                val diceView = holder.itemView.findViewById<GameAnimImageView>(LiveIds.iv_dice3)
                                (diceView?.getTag(LiveIds.iv_dice3) as? Int)?.let { diceView.setBackgroundResource(it) }
                            }
                        }
                    }
                }
            }
        } else if (holder is LevelUpgradeViewHolder) {
            // The text and click target are set with no user check; a message without a user
            // reports id 0 to onUserLevelClick.
            holder.itemView.findViewById<TextView>(LiveIds.tv_content).text = message.content
            holder.itemView.findViewById<TextView>(LiveIds.tv_content).setOnClickListener { _ -> onUserLevelClick.invoke(message.user?.userId ?: 0) }
        } else if (holder is GuideViewHolder) {
            var iconId: Int
            var backgroundId: Int
            // Type 20 gets the fresh icon and background. Guide types 901 through 905 share the
            // emoji icon and guide background.
            when (message.msgType) {
                20 -> {
                    iconId = DrawableIds.live_chat_guide_fresh
                    backgroundId = DrawableIds.live_chat_message_fresh_bg
                }
                else -> {
                    iconId = DrawableIds.live_chat_guide_emoji
                    backgroundId = DrawableIds.live_chat_message_guide_bg
                }
            }

            //"emoji" 和 "arrow" 为占位文字，下面用图片替换
            val builder = SpannableStringBuilder()
            builder.append("emoji")
            builder.append(message.content)
            builder.append("arrow")

            val emoji = ContextCompat.getDrawable(context, iconId)
            // textSize is in pixels, so the icon sizes follow the font. For example, a 42 px font
            // gives a 52 by 52 emoji and a 42 by 42 arrow.
            val fontSize = holder.itemView.findViewById<TextView>(LiveIds.tv_content).textSize.toInt()
            val maxSize = fontSize + 10
            emoji?.setBounds(0, 0, maxSize, maxSize)
            val arrow = ContextCompat.getDrawable(context, DrawableIds.live_chat_guide_arrow)
            arrow?.setBounds(0, 0, fontSize, fontSize)
            if (emoji != null) {
                // The emoji span covers exactly the five characters of the leading placeholder.
                builder.setSpan(AudioSpan(emoji), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (arrow != null) {
                // The arrow span starts after the five placeholder characters plus the content.
                // For content "hi", the builder is "emojihiarrow" and the arrow covers 7 to 12.
                builder.setSpan(AudioSpan(arrow), 5 + message.content.orEmpty().length, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            holder.itemView.findViewById<TextView>(LiveIds.tv_content).text = builder
            holder.itemView.findViewById<TextView>(LiveIds.tv_content).setBackgroundResource(backgroundId)
            holder.itemView.findViewById<TextView>(LiveIds.tv_content).setOnClickListener { _ -> onMessageClick.invoke(message) }
        } else if (holder is RedEnvelopeViewHolder) {
            val user = message.user
            if (user != null) {
                bindUserInfo(user, holder)
                // The badge row width is cached the same way as in plain text rows, so the
                // envelope text lines up after the badges.
                if (message.textMargin == 0) {
                    holder.itemView.findViewById<LinearLayout>(LiveIds.ll_guest_level).measure(0, 0)
                    message.textMargin = holder.itemView.findViewById<LinearLayout>(LiveIds.ll_guest_level).measuredWidth
                }
                val packet = message.packet
                // A row without a packet keeps its user info but does not set its text or click
                // listener on this bind.
                if (packet != null) {
                    // Type 2 uses the lucky hint and type 3 uses the timed hint with the total and
                    // formatted wait time. Any other type uses the ordinary hint, and all three
                    // include the sender's name.
                    val content = when (packet.type) {
                        2 -> context.getString(StringIds.live_lucky_red_envelope_hint, user.name)
                        3 -> context.getString(StringIds.live_timed_red_envelope_hint, user.name, packet.total, TimeFormatter.format(packet.waitTime))
                        else -> context.getString(StringIds.live_ordinary_red_envelope_hint, user.name)
                    }
                    //" packet" 中的 "packet" 用红包图标替换
                    val builder = SpannableStringBuilder()
                    builder.append(content)
                    builder.append(" packet")
                    // The icon covers "packet" but not its leading space. For content 10
                    // characters long, " packet" fills 10 to 17 and the icon spans 11 to 17. The
                    // exclusive flags keep the " > " appended next from falling inside that span.
                    redEnvelopeIcon?.let { builder.setSpan(AudioSpan(it), 1 + content.length, 7 + content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
                    builder.append(" > ")
                    // The margin span is set after the trailing " > " is appended, so it covers
                    // the whole line.
                    builder.setSpan(MarginSpan(1, message.textMargin), 0, builder.length, 0)
                    holder.itemView.findViewById<TextView>(LiveIds.tv_content).text = builder
                    holder.itemView.findViewById<TextView>(LiveIds.tv_content).setOnClickListener { _ -> onRedEnvelopeClick.invoke() }
                }
            }
        }
    }

    /**
     * The end listener is installed before onRangeChanged is handed the frame ids and message
     * type. onEnd runs from onAnimationEnd, and the start callback does nothing.
     */
    private fun startDiceAnimation(imageView: AnimatedList, resourceIds: IntArray, msgType: Int, onEnd: () -> Unit) {
        imageView.setAnimationListener(object : AnimationListener {
            override fun onAnimationEnd() {
                onEnd.invoke()
            }

            override fun onAnimationStart() {

            }
        })
        imageView.onRangeChanged(resourceIds, msgType)
    }

    /**
     * All callers pass one of the four checked holder classes. Owner rows hide every badge and the
     * gender strip and show only the owner label.
     */
    private fun bindUserInfo(user: LiveChatUser, holder: BaseViewHolder) {
        //如果是主持，显示“主持”和性别，其他不显示
        //其他用户按身份显示房管、CP等级、守护、等级标签和性别
        if (holder is TextViewHolder || holder is DiceViewHolder || holder is ThreeDiceViewHolder || holder is RedEnvelopeViewHolder) {
            if (ownerId == user.userId) {
                holder.itemView.findViewById<TextView>(LiveIds.tv_owner).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(LiveIds.tv_manager).visibility = View.GONE
                holder.itemView.findViewById<LevelCardView>(LiveIds.tv_cp_level).visibility = View.GONE
                holder.itemView.findViewById<TextView>(LiveIds.tv_guard).visibility = View.GONE
                holder.itemView.findViewById<LevelCardView>(LiveIds.tv_krypton_level).visibility = View.GONE
                holder.itemView.findViewById<LevelCardView>(LiveIds.tv_voice_level).visibility = View.GONE
                holder.itemView.findViewById<LevelCardView>(LiveIds.tv_fresh_level).visibility = View.GONE
                holder.itemView.findViewById<View>(LiveIds.v_gender).visibility = View.GONE
            } else {
                holder.itemView.findViewById<TextView>(LiveIds.tv_owner).visibility = View.GONE
                // Outside the owner case, each badge is set both ways on every bind, so a recycled
                // row never keeps a badge from an earlier user.
                if (user.isManager) {
                    holder.itemView.findViewById<TextView>(LiveIds.tv_manager).visibility = View.VISIBLE
                } else {
                    holder.itemView.findViewById<TextView>(LiveIds.tv_manager).visibility = View.GONE
                }
                if (user.cpLevel > 0) {
                    holder.itemView.findViewById<LevelCardView>(LiveIds.tv_cp_level).setLevel(user.cpLevel)
                    holder.itemView.findViewById<LevelCardView>(LiveIds.tv_cp_level).visibility = View.VISIBLE
                } else {
                    holder.itemView.findViewById<LevelCardView>(LiveIds.tv_cp_level).visibility = View.GONE
                }
                // The guard badge only appears when there is no CP level, so a user with CP level
                // 3 who is also a guard shows only the CP badge.
                if (user.isGuard && user.cpLevel == 0) {
                    holder.itemView.findViewById<TextView>(LiveIds.tv_guard).visibility = View.VISIBLE
                } else {
                    holder.itemView.findViewById<TextView>(LiveIds.tv_guard).visibility = View.GONE
                }
                val krypton = user.level?.krypton;
                // The krypton badge is hidden when the level data is missing, marked hidden, or
                // has a level of 0 or less. The voice badge below follows the same rule.
                if (krypton == null || krypton.isHide.orDefault(false) == true || krypton.level.orDefault(0) <= 0) {
                    holder.itemView.findViewById<LevelCardView>(LiveIds.tv_krypton_level).visibility = View.GONE
                } else {
                    holder.itemView.findViewById<LevelCardView>(LiveIds.tv_krypton_level).setLevel(krypton.level.orDefault(0))
                    holder.itemView.findViewById<LevelCardView>(LiveIds.tv_krypton_level).visibility = View.VISIBLE
                }
                val voice = user.level?.voice;
                if (voice == null || voice.isHide == true || voice.level.orDefault(0) <= 0) {
                    holder.itemView.findViewById<LevelCardView>(LiveIds.tv_voice_level).visibility = View.GONE
                } else {
                    holder.itemView.findViewById<LevelCardView>(LiveIds.tv_voice_level).setLevel(voice.level.orDefault(0))
                    holder.itemView.findViewById<LevelCardView>(LiveIds.tv_voice_level).visibility = View.VISIBLE
                }
                if (user.isFresh) {
                    holder.itemView.findViewById<LevelCardView>(LiveIds.tv_fresh_level).visibility = View.VISIBLE
                } else {
                    holder.itemView.findViewById<LevelCardView>(LiveIds.tv_fresh_level).visibility = View.GONE
                }
                holder.itemView.findViewById<View>(LiveIds.v_gender).visibility = View.VISIBLE
                if (UserGender.FEMALE.value == user.gender) {
                    holder.itemView.findViewById<View>(LiveIds.v_gender).setBackgroundColor(femaleColor)
                } else {
                    holder.itemView.findViewById<View>(LiveIds.v_gender).setBackgroundColor(maleColor)
                }
            }
            // A missing name is formatted as an empty string, and the label always ends with ": ".
            holder.itemView.findViewById<TextView>(LiveIds.tv_user_name).text = "${formatUserName(user.userId, user.name ?: "")}: "
            holder.itemView.findViewById<TextView>(LiveIds.tv_user_name).setOnClickListener { _ -> onUserNameClick.invoke(user.userId) }
            // Taps on the badge row and on the name both report the same user id.
            holder.itemView.findViewById<LinearLayout>(LiveIds.ll_guest_level).setOnClickListener { _ -> onUserNameClick.invoke(user.userId) }
        }
    }

    /**
     * When the viewer's own id matches, a fixed label replaces the name. A null userId never
     * matches. Other names longer than 10 characters are cut to 10 and followed by "...", so a
     * 12-character name becomes 13 characters.
     */
    fun formatUserName(userId: Int?, name: String): String {
        return if (currentUserId == userId) "我" else
            if (name.length > 10) "${name.substring(0, 10)}..." else name
    }

    /**
     * The new ids only affect rows bound afterwards; rows already on screen keep their labels
     * until they are bound again.
     */
    fun setUserIds(userId: Int?, ownerUserId: Int?) {
        this.currentUserId = userId ?: 0
        this.ownerId = ownerUserId ?: 0
    }

    /**
     * The holder classes carry no fields and only mark which branch of onBindViewHolder fills the
     * row.
     */
    class TextViewHolder(itemView: View) : BaseViewHolder(itemView)

    class DiceViewHolder(itemView: View) : BaseViewHolder(itemView)

    class ThreeDiceViewHolder(itemView: View) : BaseViewHolder(itemView)

    class TipsViewHolder(itemView: View) : BaseViewHolder(itemView)

    class LevelUpgradeViewHolder(itemView: View) : BaseViewHolder(itemView)

    class GuideViewHolder(itemView: View) : BaseViewHolder(itemView)

    class RedEnvelopeViewHolder(itemView: View) : BaseViewHolder(itemView)
}
