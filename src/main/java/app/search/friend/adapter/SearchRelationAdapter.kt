/*
 * Shows relationship search results as a RecyclerView list with one row per result group: friends,
 * followees, followers and chat rooms. setData resets the divider flag, fills searchRelationList
 * from a SearchRelationshipResult in a fixed group order and asks for a full rebind. The holder
 * then checks each row's model type and fills one shared layout with a divider, a title, up to two
 * entries and a "more" button. Entries load their images through Glide with rounded corners and
 * pass the current searchContent to highlight. Clicks go to the presenter, which either opens a
 * full result list, records an entry click or opens a chat room.
 */
package app.search.friend.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.imageurl.SearchableAdapter
import app.module.user.R
import app.search.presenter.RelationSearchPresenter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.model.data.search.SearchChatRoomResult
import me.zennerel.model.data.search.SearchFolloweeResult
import me.zennerel.model.data.search.SearchFollowerResult
import me.zennerel.model.data.search.SearchFriendResult
import me.zennerel.model.data.search.SearchRelationshipResult

/**
 * The presenter receives every navigation and tracking call made from a row, and context serves
 * both for inflating rows and as the Glide request scope.
 */
class SearchRelationAdapter(val context: Context, val presenter: RelationSearchPresenter) : SearchableAdapter<SearchRelationAdapter.RelationViewHolder>(), ImageOptionsProvider {

    /**
     * Holds one group object per row, typed as Any because rows mix four result types. bind
     * chooses its path by checking the type, so an object of any other type would leave the
     * recycled row as it was.
     */
    private val searchRelationList = ArrayList<Any>()
    /**
     * Each group's bind sets this to true, and groups bound later read it to decide whether to
     * show their top divider. setData puts it back to false before new rows are added.
     */
    private var showDivider = false

    /**
     * Every row inflates the same layout and viewType is not read here, so bind alone sets how a
     * row looks. Passing false for attachToRoot lets RecyclerView attach the view itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RelationViewHolder = RelationViewHolder(
        LayoutInflater.from(context).inflate(R.layout.user_item_search_relation, viewGroup, false))

    override fun onBindViewHolder(holder: RelationViewHolder, position: Int) {
        // Passes the group object at this position; the holder picks one of the four binding paths
        // from its type.
        holder.bind(searchRelationList[position])
    }

    override fun getItemCount(): Int = searchRelationList.size

    /**
     * Declared inner so the holder can read context, presenter, showDivider and searchContent from
     * the adapter.
     */
    inner class RelationViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Each branch sets the divider, title, more button and both entry slots, so a recycled row
         * keeps nothing from its previous group. The slots follow the count: 0 hides both, 1 fills
         * the first and hides the second, and 2 or more fills both with indices 0 and 1. More than
         * 2 also shows the more button. For example, 3 friends show the first two plus a more
         * button, and the third is reached only through that button.
         */
        fun bind(model: Any) {
            if (model is SearchFriendResult) {
                // The friend group always shows its divider and sets the flag, so any group bound
                // after it shows one too.
                showDivider = true
                itemView.findViewById<View>(R.id.v_search_relation_divider).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_search_title).setText(R.string.search_buddy)
                // A null list counts as zero entries.
                val friendCount = model.friends?.size ?: 0
                // The test is strictly more than 2, so exactly two entries fill both slots with no
                // more button.
                if (friendCount > 2) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).visibility = View.VISIBLE
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).setOnClickListener {
                        // Friends pass 0 as the first argument, followees pass 1 and followers
                        // pass 2. searchContent is read when the button is clicked, not when the
                        // row is bound.
                        presenter.openBuddyResult(0, searchContent)
                    }
                } else {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).visibility = View.GONE
                }
                // With zero entries, both slots are hidden.
                if (friendCount == 1) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first).visibility = View.VISIBLE
                    bindFriend(
                        model,
                        itemView.findViewById(R.id.iv_search_relation_first),
                        itemView.findViewById(R.id.tv_search_relation_first_name),
                        itemView.findViewById(R.id.tv_search_relation_first_nickname),
                        itemView.findViewById(R.id.fl_search_relation_first),
                        0
                    )
                    // The second slot is hidden explicitly because a recycled row may have shown
                    // it for a group with two entries.
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second).visibility = View.GONE
                } else if (friendCount >= 2) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first).visibility = View.VISIBLE
                    bindFriend(
                        model,
                        itemView.findViewById(R.id.iv_search_relation_first),
                        itemView.findViewById(R.id.tv_search_relation_first_name),
                        itemView.findViewById(R.id.tv_search_relation_first_nickname),
                        itemView.findViewById(R.id.fl_search_relation_first),
                        0
                    )
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second).visibility = View.VISIBLE
                    bindFriend(
                        model,
                        itemView.findViewById(R.id.iv_search_relation_second),
                        itemView.findViewById(R.id.tv_search_relation_second_name),
                        itemView.findViewById(R.id.tv_search_relation_second_nickname),
                        itemView.findViewById(R.id.fl_search_relation_second),
                        1
                    )
                } else {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first).visibility = View.GONE
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second).visibility = View.GONE
                }
            } else if (model is SearchFolloweeResult) {
                // Non-friend groups show the divider only when another group has already been
                // bound since the last setData. For example, with only followers and chat rooms,
                // the follower row, if bound first, has no divider and the chat room row has one.
                if (showDivider) {
                    itemView.findViewById<View>(R.id.v_search_relation_divider).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<View>(R.id.v_search_relation_divider).visibility = View.GONE
                }
                showDivider = true
                // The title here is a fixed string, while the friend group reads a string
                // resource.
                itemView.findViewById<TextView>(R.id.tv_search_title).text = "喜欢"
                val followeeCount = model.followees?.size ?: 0
                if (followeeCount > 2) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).visibility = View.VISIBLE
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).setOnClickListener {
                        // Same call as the friend group, with 1 as the first argument.
                        presenter.openBuddyResult(1, searchContent)
                    }
                } else {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).visibility = View.GONE
                }
                if (followeeCount == 1) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first).visibility = View.VISIBLE
                    bindFollowee(
                        model,
                        itemView.findViewById(R.id.iv_search_relation_first),
                        itemView.findViewById(R.id.tv_search_relation_first_name),
                        itemView.findViewById(R.id.tv_search_relation_first_nickname),
                        itemView.findViewById(R.id.fl_search_relation_first),
                        0
                    )
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second).visibility = View.GONE
                } else if (followeeCount >= 2) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first).visibility = View.VISIBLE
                    bindFollowee(
                        model,
                        itemView.findViewById(R.id.iv_search_relation_first),
                        itemView.findViewById(R.id.tv_search_relation_first_name),
                        itemView.findViewById(R.id.tv_search_relation_first_nickname),
                        itemView.findViewById(R.id.fl_search_relation_first),
                        0
                    )
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second).visibility = View.VISIBLE
                    bindFollowee(
                        model,
                        itemView.findViewById(R.id.iv_search_relation_second),
                        itemView.findViewById(R.id.tv_search_relation_second_name),
                        itemView.findViewById(R.id.tv_search_relation_second_nickname),
                        itemView.findViewById(R.id.fl_search_relation_second),
                        1
                    )
                } else {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first).visibility = View.GONE
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second).visibility = View.GONE
                }
            } else if (model is SearchFollowerResult) {
                if (showDivider) {
                    itemView.findViewById<View>(R.id.v_search_relation_divider).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<View>(R.id.v_search_relation_divider).visibility = View.GONE
                }
                showDivider = true
                itemView.findViewById<TextView>(R.id.tv_search_title).text = "粉丝"
                val followerCount = model.followers?.size ?: 0
                if (followerCount > 2) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).visibility = View.VISIBLE
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).setOnClickListener {
                        // Followers pass 2 as the first argument.
                        presenter.openBuddyResult(2, searchContent)
                    }
                } else {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).visibility = View.GONE
                }
                if (followerCount == 1) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first).visibility = View.VISIBLE
                    bindFollower(
                        model,
                        itemView.findViewById(R.id.iv_search_relation_first),
                        itemView.findViewById(R.id.tv_search_relation_first_name),
                        itemView.findViewById(R.id.tv_search_relation_first_nickname),
                        itemView.findViewById(R.id.fl_search_relation_first),
                        0
                    )
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second).visibility = View.GONE
                } else if (followerCount >= 2) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first).visibility = View.VISIBLE
                    bindFollower(
                        model,
                        itemView.findViewById(R.id.iv_search_relation_first),
                        itemView.findViewById(R.id.tv_search_relation_first_name),
                        itemView.findViewById(R.id.tv_search_relation_first_nickname),
                        itemView.findViewById(R.id.fl_search_relation_first),
                        0
                    )
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second).visibility = View.VISIBLE
                    bindFollower(
                        model,
                        itemView.findViewById(R.id.iv_search_relation_second),
                        itemView.findViewById(R.id.tv_search_relation_second_name),
                        itemView.findViewById(R.id.tv_search_relation_second_nickname),
                        itemView.findViewById(R.id.fl_search_relation_second),
                        1
                    )
                } else {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first).visibility = View.GONE
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second).visibility = View.GONE
                }
            } else if (model is SearchChatRoomResult) {
                if (showDivider) {
                    itemView.findViewById<View>(R.id.v_search_relation_divider).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<View>(R.id.v_search_relation_divider).visibility = View.GONE
                }
                showDivider = true
                itemView.findViewById<TextView>(R.id.tv_search_title).text = "群组"
                // roomCount follows the same 0, 1, 2 and more-than-2 rules as the other groups.
                val roomCount = model.chatrooms?.size ?: 0
                if (roomCount > 2) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).visibility = View.VISIBLE
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).setOnClickListener {
                        // Chat rooms open a different result screen, which takes only the search
                        // text.
                        presenter.openClusterResult(searchContent)
                    }
                } else {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_more).visibility = View.GONE
                }
                if (roomCount == 1) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first).visibility = View.VISIBLE
                    bindChatRoom(
                        model,
                        itemView.findViewById(R.id.iv_search_relation_first),
                        itemView.findViewById(R.id.tv_search_relation_first_name),
                        itemView.findViewById(R.id.tv_search_relation_first_nickname),
                        itemView.findViewById(R.id.fl_search_relation_first),
                        0
                    )
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second).visibility = View.GONE
                } else if (roomCount >= 2) {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first).visibility = View.VISIBLE
                    bindChatRoom(
                        model,
                        itemView.findViewById(R.id.iv_search_relation_first),
                        itemView.findViewById(R.id.tv_search_relation_first_name),
                        itemView.findViewById(R.id.tv_search_relation_first_nickname),
                        itemView.findViewById(R.id.fl_search_relation_first),
                        0
                    )

                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second).visibility = View.VISIBLE
                    bindChatRoom(
                        model,
                        itemView.findViewById(R.id.iv_search_relation_second),
                        itemView.findViewById(R.id.tv_search_relation_second_name),
                        itemView.findViewById(R.id.tv_search_relation_second_nickname),
                        itemView.findViewById(R.id.fl_search_relation_second),
                        1
                    )
                } else {
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_first).visibility = View.GONE
                    itemView.findViewById<FrameLayout>(R.id.fl_search_relation_second).visibility = View.GONE
                }
            }
        }

        /**
         * Fills one slot from entry index of the friend list. Callers pass only 0 or 1, and only
         * after checking the list size, so get stays in range. Returns without touching the views
         * if the list is null.
         */
        fun bindFriend(result: SearchFriendResult, avatarView: ImageView, descView: TextView, nicknameView: TextView, currentView: FrameLayout, index: Int) {
            val friendResult = result.friends?.get(index) ?: return
            // Loads the avatar with the shared placeholder options and rounded corners of radius 5
            // and margin 0; the other three bind methods build the same request.
            Glide.with(context)
                .load(getAvatarUrl(friendResult.avatar, 50, context))
                .apply(placeholderOptions())
                .apply(
                    RequestOptions.bitmapTransform(
                        RoundedCornersTransformation(5, 0)
                    )
                )
                .into(avatarView)
            // When the entry has a non-empty note, the note takes the main text and the name moves
            // to the second line with a fixed prefix. Otherwise the name takes the main text and
            // the second line is hidden. Example: with both note and name set the slot shows two
            // lines, and with an empty note it shows one line holding the name.
            if (friendResult.note?.isNotEmpty() == true) {
                descView.visibility = View.VISIBLE
                descView.text = highlight(searchContent, friendResult.note)
                if (friendResult.name?.isNotEmpty() == true) {
                    nicknameView.visibility = View.VISIBLE
                    nicknameView.text = highlight(searchContent, friendResult.name, "昵称：")
                } else {
                    nicknameView.visibility = View.GONE
                }
            } else {
                nicknameView.visibility = View.GONE
                descView.visibility = View.VISIBLE
                // The name is shown here even when it is null or empty, whereas the followee and
                // follower paths hide the view in that case.
                descView.text = highlight(searchContent, friendResult.name)
            }
            currentView.setOnClickListener {
                // Replaces any listener from an earlier bind. It reports the user id and the slot
                // index (0 or 1) to the presenter.
                presenter.trackResultClick(friendResult.userId, index)
            }
        }

        /**
         * Fills a slot the same way as bindFriend but with no note. The name is highlighted, or
         * the view is hidden when the name is empty, and the second line is always hidden.
         */
        fun bindFollowee(result: SearchFolloweeResult, avatarView: ImageView, userName: TextView, nickname: TextView, currentView: FrameLayout, index: Int) {
            val followeeResult = result.followees?.get(index) ?: return
            Glide.with(context)
                .load(getAvatarUrl(followeeResult.avatar, 50, context))
                .apply(placeholderOptions())
                .apply(
                    RequestOptions.bitmapTransform(
                        RoundedCornersTransformation(5, 0)
                    )
                )
                .into(avatarView)
            if (followeeResult.name?.isNotEmpty() == true) {
                userName.visibility = View.VISIBLE
                userName.text = highlight(searchContent, followeeResult.name)
            } else {
                userName.visibility = View.GONE
            }
            // Always hidden so a recycled slot does not keep a friend's second line.
            nickname.visibility = View.GONE
            currentView.setOnClickListener {
                presenter.trackResultClick(followeeResult.userId, index)
            }
        }

        /**
         * Works like bindFollowee, but reads from the follower list.
         */
        fun bindFollower(result: SearchFollowerResult, avatarView: ImageView, userName: TextView, nickname: TextView, currentView: FrameLayout, index: Int) {
            val followerResult = result.followers?.get(index) ?: return
            Glide.with(context)
                .load(getAvatarUrl(followerResult.avatar, 50, context))
                .apply(placeholderOptions())
                .apply(
                    RequestOptions.bitmapTransform(
                        RoundedCornersTransformation(5, 0)
                    )
                )
                .into(avatarView)
            if (followerResult.name?.isNotEmpty() == true) {
                userName.visibility = View.VISIBLE
                userName.text = highlight(searchContent, followerResult.name)
            } else {
                userName.visibility = View.GONE
            }
            nickname.visibility = View.GONE
            currentView.setOnClickListener {
                presenter.trackResultClick(followerResult.userId, index)
            }
        }

        /**
         * Fills a slot from the chat room list. The image comes from the room's icon field, the
         * second text view is always hidden, and a click passes the whole room entry to the
         * presenter to open it.
         */
        fun bindChatRoom(result: SearchChatRoomResult, avatarView: ImageView, roomName: TextView, roomId: TextView, currentView: FrameLayout, index: Int) {
            val roomResult = result.chatrooms?.get(index) ?: return
            Glide.with(context)
                .load(getAvatarUrl(roomResult.icon, 50, context))
                .apply(placeholderOptions())
                .apply(
                    RequestOptions.bitmapTransform(
                        RoundedCornersTransformation(5, 0)
                    )
                )
                .into(avatarView)
            if (roomResult.name?.isNotEmpty() == true) {
                roomName.visibility = View.VISIBLE
                roomName.text = highlight(searchContent, roomResult.name)
            } else {
                roomName.visibility = View.GONE
            }
            roomId.visibility = View.GONE
            currentView.setOnClickListener {
                presenter.openChatRoom(roomResult)
            }
        }
    }

    /**
     * Replaces all rows, and a null result leaves the list empty. showDivider must be reset before
     * notifyDataSetChanged starts new binds, or the first non-friend row would read a flag left
     * from the previous results.
     */
    fun setData(relationResult: SearchRelationshipResult?) {
        showDivider = false
        searchRelationList.clear()
        relationResult?.let {
            addRelationGroups(relationResult)
        }
        // Rebinds every row, since groups may have been added, removed or moved to different
        // positions.
        notifyDataSetChanged()
    }

    /**
     * Empties the list so the view shows no rows; the next setData resets the divider flag before
     * adding groups.
     */
    fun clearData() {
        searchRelationList.clear()
        notifyDataSetChanged()
    }

    // Adds each group whose list is present; the view holder binds by group type.
    private fun addRelationGroups(relationResult: SearchRelationshipResult) {
        // Groups are added in a fixed order: friends, followees, followers, then chat rooms, and
        // this order sets the row order. A group whose list is present but empty still gets a row,
        // which shows only its title because bind hides both slots for zero entries.
        relationResult.friend?.let { friend ->
            friend.friends?.let {
                searchRelationList.add(friend)
            }
        }
        relationResult.followee?.let { followee ->
            followee.followees?.let {
                searchRelationList.add(followee)
            }
        }
        relationResult.follower?.let { follower ->
            follower.followers?.let {
                searchRelationList.add(follower)
            }
        }
        relationResult.chatroom?.let { chatroom ->
            chatroom.chatrooms?.let {
                searchRelationList.add(chatroom)
            }
        }
    }
}
