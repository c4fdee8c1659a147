/*
 * Rewrites stored image urls into size-specific variants and builds the Glide request options used
 * to show them. The url helpers strip the thumbnail markers and append a segment picked by screen
 * density, and for avatars by displayed size too. The many one-line variants forward to those
 * helpers and turn null into an empty string. Nothing is stored, so calls can come in any order.
 */
package app.imageurl

import android.content.Context
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import app.call.common.R
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

interface ImageOptionsProvider {

    /**
     * One drawable covers all three Glide states: placeholder while loading, fallback when the
     * model is null, and error when the load fails. dontAnimate shows the result without a
     * cross-fade.
     */
    fun createOptions(res: Int = R.drawable.ic_default_avatar): RequestOptions {
        return RequestOptions()
            .placeholder(res)
            .fallback(res)
            .error(res)
            .dontAnimate()
    }

    /**
     * The default avatar while loading, on error and for a missing url.
     */
    fun placeholderOptions(): RequestOptions = createOptions()

    /**
     * Neither the disk cache nor the memory cache is used, so each load with these options fetches
     * the image again from its source.
     */
    fun cacheOptions(): RequestOptions {
        return createOptions()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
    }

    fun avatarUrl(url: String?, avatarSize: Int, context: Context): String? {
        // A null url returns null at once; the alias methods below turn that into an empty string.
        var newAvatarUrl = url ?: return url

        // "thumbnail2" is removed before "thumbnail"; in the other order, "thumbnail2" would leave
        // a stray "2" behind.
        newAvatarUrl = newAvatarUrl.replace("thumbnail2", "")
        newAvatarUrl = newAvatarUrl.replace("thumbnail", "")
        // Size in pixels, truncated: 48 dp at density 3.0 is 144, which picks avatar_192, the
        // smallest bucket not below it.
        val calSize = (avatarSize * context.resources.displayMetrics.density).toInt()

        // Above 512 px the original url is returned as given, with its thumbnail markers still in
        // place.
        newAvatarUrl = when {
            calSize <= 64 -> "${newAvatarUrl}/avatar_64"
            calSize <= 128 -> "${newAvatarUrl}/avatar_128"
            calSize <= 192 -> "${newAvatarUrl}/avatar_192"
            calSize <= 256 -> "${newAvatarUrl}/avatar_256"
            calSize <= 288 -> "${newAvatarUrl}/avatar_288"
            calSize <= 512 -> "${newAvatarUrl}/avatar_512"
            else -> url
        }
        return newAvatarUrl
    }

    fun momentUrl(url: String?, context: Context): String? {
        var momentUrl = url ?: return url
        momentUrl = momentUrl.replace("thumbnail2", "")
        momentUrl = momentUrl.replace("thumbnail", "")
        // Density 2.0 or below gets the 256 variant, and a 2.625 or 3.0 screen gets 512; only
        // density matters here, not the view size.
        momentUrl = if (context.resources.displayMetrics.density <= 2) {
            "${momentUrl}/moment_256"
        } else {
            "${momentUrl}/moment_512"
        }

        return momentUrl
    }

    fun liveCoverUrl(url: String?, context: Context): String? {
        var liveCoverUrl = url ?: return url

        liveCoverUrl = liveCoverUrl.replace("thumbnail2", "")
        liveCoverUrl = liveCoverUrl.replace("thumbnail", "")

        // Same density split as momentUrl, choosing between the 384 and 576 cover variants.
        liveCoverUrl = if (context.resources.displayMetrics.density <= 2) {
            "${liveCoverUrl}/live_cover_384"
        } else {
            "${liveCoverUrl}/live_cover_576"
        }

        return liveCoverUrl
    }

    /*
     * The url helpers above under the other names the adapters and screens call them; a missing
     * url gives "".
     */
    fun resolveAvatar(url: String?, size: Int, context: Context): String = avatarUrl(url, size, context) ?: ""

    fun buildAvatarUrl(url: String?, size: Int, context: Context): String = avatarUrl(url, size, context) ?: ""

    fun resolveAvatarUrl(url: String?, size: Int, context: Context): String = avatarUrl(url, size, context) ?: ""

    fun getAvatarUrl(url: String?, size: Int, context: Context): String = avatarUrl(url, size, context) ?: ""

    fun buildImageUrl(url: String?, visibleSize: Int, context: Context): String = avatarUrl(url, visibleSize, context) ?: ""

    fun resolveImageUrl(url: String?, width: Int, context: Context): String = avatarUrl(url, width, context) ?: ""

    fun translateText(url: String?, size: Int, context: Context): String = avatarUrl(url, size, context) ?: ""

    fun getImageUrl(url: String?, size: Int, context: Context): String = avatarUrl(url, size, context) ?: ""

    /**
     * Without a size, this overload resolves a live cover, not an avatar.
     */
    fun getImageUrl(url: String?, context: Context): String = liveCoverUrl(url, context) ?: ""

    fun resolveCoverUrl(url: String?, context: Context): String = liveCoverUrl(url, context) ?: ""

    companion object Defaults {
        /**
         * For pictures that are not avatars (ads, photos, backgrounds): a plain grey field while
         * loading and when the picture cannot be had.
         */
        @JvmStatic
        fun placeholderOptions(context: Context): RequestOptions {
            val placeholder = ColorDrawable(ContextCompat.getColor(context, R.color.image_placeholder))
            return RequestOptions()
                .placeholder(placeholder)
                .error(placeholder)
                .fallback(placeholder)
        }
    }
}
