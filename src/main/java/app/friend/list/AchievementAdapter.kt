/*
 * Displays a list of user achievements in a RecyclerView. Each row is inflated from one layout and
 * filled by the inner holder, which shows the achievement name wrapped in dashes and loads its
 * image URL with Glide using the createOptions settings. Row count and order come straight from
 * the list given at construction.
 */
package app.friend.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.resources.IdRes
import app.resources.LayoutIds
import com.bumptech.glide.Glide
import me.zennerel.model.data.user.UserAchievement

class AchievementAdapter(val context: Context,
                         private val userAchievement: ArrayList<UserAchievement>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {
    override fun getItemCount(): Int {
        return userAchievement.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AchievementHolder) {
            holder.bind(userAchievement[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(LayoutIds.user_item_achivement, parent, false)
        return AchievementHolder(view)
    }

    /**
     * Inner, so the holder can use the adapter's context for Glide.
     */
    inner class AchievementHolder(view: View) : RecyclerView.ViewHolder(view){
        fun bind(item: UserAchievement) {
            // A name of Gold is shown as -Gold-.
            itemView.findViewById<TextView>(IdRes.name).text = String.format("-%s-", item.name)
            Glide
                    .with(context)
                    .load(item.url)
                    .apply(createOptions())
                    .into(itemView.findViewById<ImageView>(IdRes.iv_logo))
        }
    }

}
