/*
 * Binds one image item in a RecyclerView. The avatar view's selected state and size follow the
 * image's isSelected flag, Glide loads the image URL center-cropped and then rounded, and a tap
 * passes the bound position to block.
 */
package app.user.media.view

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.util.ContextExtensions.dip
import app.call.common.AppState
import app.resources.IdRes
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import me.zennerel.model.data.media.Image
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class ImageHolder(view: View, val block:(position:Int)->Unit) : RecyclerView.ViewHolder(view),ImageOptionsProvider {
    /**
     * These pixel sizes are computed once per holder from dp values, using the app-wide context.
     */
    private val cornerRadius = dip(AppState.context, 4)
    private val selectedSize = dip(AppState.context, 31)
    private val normalSize = dip(AppState.context, 25)

    fun bind(image: Image, position: Int) {
        itemView.findViewById<ImageView>(IdRes.iv_avatar_user).isSelected = image.isSelected

        // Both branches set width and height so that a recycled holder never keeps the previous
        // item's size: selected images are 31dp square and others 25dp.
        if(image.isSelected){
            itemView.findViewById<ImageView>(IdRes.iv_avatar_user).layoutParams.height = selectedSize
            itemView.findViewById<ImageView>(IdRes.iv_avatar_user).layoutParams.width = selectedSize
        }else{
            itemView.findViewById<ImageView>(IdRes.iv_avatar_user).layoutParams.height = normalSize
            itemView.findViewById<ImageView>(IdRes.iv_avatar_user).layoutParams.width = normalSize
        }
        Glide
            .with(AppState.context)
            .load(image.imageUrl)
            .apply(createOptions())
            .transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation(cornerRadius, 0)))
            .into(itemView.findViewById<ImageView>(IdRes.iv_avatar_user))
        itemView.setOnClickListener({block(position)})
    }

}
