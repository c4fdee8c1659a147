/*
 * Feeds a ViewPager one page per image: each page inflates an avatar layout, loads the image URL
 * through Glide with options from createOptions, and reports taps through block. The inflated view
 * is also the page key that isViewFromObject and destroyItem rely on.
 */
package app.buddy.list.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.imageurl.ImageOptionsProvider
import app.module.user.R
import com.bumptech.glide.Glide
import me.zennerel.model.data.media.Image

class AvatarPagerAdapter(private val context: Context, private val images: List<Image>, val block: (List<Image>, Int) -> Unit) : androidx.viewpager.widget.PagerAdapter(), ImageOptionsProvider {

    override fun getCount(): Int {
        return images.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // An identity check is enough because instantiateItem returns the page view itself as its
        // key.
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.user_item_profile_avatar, null)
        val imageView = view.findViewById<ImageView>(R.id.iv_avatar)
        Glide.with(context).load(images[position].imageUrl).apply(createOptions()).into(imageView)
        // The callback gets the whole list plus the tapped index rather than a single image.
        view.setOnClickListener {
            block(images, position)
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }
}
