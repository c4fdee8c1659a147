/*
 * Shows blocked users as recycler rows with a rounded avatar, the name and the block time, all in
 * one view type. A row's tap and long press go back to BlockListPresenter: a tap opens the user's
 * profile, and a long press opens the block menu with the row's position.
 */
package app.setting.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.download.TimeFormatter
import app.setting.presenter.BlockListPresenter
import app.imageurl.BaseRecyclerAdapter
import app.imageurl.ImageOptionsProvider
import app.ui.recording.BaseViewHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.obvenia.obvenia.R
import me.zennerel.model.data.user.BlockUser

class BlockUserAdapter(ctx: Context, val presenter: BlockListPresenter) : BaseRecyclerAdapter<BlockUser, BaseViewHolder>(ctx), ImageOptionsProvider {

    inner class BlockUserViewHolder : BaseViewHolder {
        constructor(itemView: View) : super(itemView) {
            this.ivUface = itemView.findViewById(R.id.iv_uface)
            this.tvUname = itemView.findViewById(R.id.tv_uname)
            this.tvBlockTime = itemView.findViewById(R.id.tv_block_time)
        }

        var ivUface: ImageView
        var tvUname: TextView
        var tvBlockTime: TextView
    }

    override fun bindDataViewHolder(holder: BaseViewHolder, position: Int) {
        // The cast holds because createDataViewHolder only ever makes BlockUserViewHolder.
        val viewHolder = holder as BlockUserViewHolder
        val user = data[position]
        // The avatar is asked for at size 50, and RoundedCornersTransformation(10, 0) rounds its
        // corners with radius 10 and no margin.
        Glide.with(context)
                .load(avatarUrl(user.avatar, 50, context))
                .apply(createOptions())
                .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(10, 0)))
                .into(viewHolder.ivUface)
        viewHolder.tvUname.text = user.name
        // blockedTime is in seconds, shown as the lists show times.
        viewHolder.tvBlockTime.text = String.format("拉黑时间：%s", TimeFormatter.format(user.blockedTime))
        viewHolder.itemView.setOnClickListener { p -> presenter.showUserDialog(user) }
        // The long press is consumed, so the lifting finger does not also open the profile.
        viewHolder.itemView.setOnLongClickListener { p -> presenter.showItemMenu(user, position); true }
    }

    override fun createDataViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BlockUserViewHolder(inflater.inflate(R.layout.block_list_item, parent, false))
    }

    /**
     * Every row uses view type 0, matching the single holder type.
     */
    override fun getDataViewType(position: Int): Int {
        return 0
    }
}
