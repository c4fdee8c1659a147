/*
 * Maps a numeric level and its kind to the drawable and colour resources used to draw it, and
 * builds rounded badge backgrounds from those colours. Each kind keeps a five-entry icon array and
 * a five-entry colour array, both indexed by band, so every public lookup goes through band and
 * every background through the private background builder. typeOne has no hidden form and always
 * gets a solid, unedged fill; the other kinds take these flags from the caller.
 */
package me.zennerel.common.util

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import me.obvenia.obvenia.R

/**
 * Icons, colours and backgrounds of the user levels shown as badges (LevelCardView) and in the
 * live room's entry tips.
 *
 * Three level kinds: type one is the active (vigour) level, type two the voice level, type three
 * the krypton (spending) level. Levels go in bands of 16: 0-15, 16-31, 32-47, 48-63 and 64 up,
 * each band with its own icon and colour. A hidden level shows the grey "mystery" icon.
 * Backgrounds: [isSolid] fills with the level colour, otherwise a left-to-right gradient to a
 * lighter shade; [edged] adds a 1px white border; [padding] gives the badge inner padding.
 */
object LevelResources {

    /**
     * For example, 15 gives band 0, 16 band 1, 47 band 2, 64 and 200 both band 4, and -3 band 0,
     * so every level lands inside the five-entry arrays below.
     */
    private const val BAND_SIZE = 16

    /**
     * Each icon and colour array must keep five entries in band order, matching the cap of 4 in
     * band.
     */
    private val activeIcons = intArrayOf(
            R.drawable.level_active_1, R.drawable.level_active_2, R.drawable.level_active_3,
            R.drawable.level_active_4, R.drawable.level_active_5)
    private val voiceIcons = intArrayOf(
            R.drawable.level_voice_1, R.drawable.level_voice_2, R.drawable.level_voice_3,
            R.drawable.level_voice_4, R.drawable.level_voice_5)
    private val kryptonIcons = intArrayOf(
            R.drawable.level_krypton_1, R.drawable.level_krypton_2, R.drawable.level_krypton_3,
            R.drawable.level_krypton_4, R.drawable.level_krypton_5)

    private val activeColors = intArrayOf(
            R.color.level_active_1, R.color.level_active_2, R.color.level_active_3,
            R.color.level_active_4, R.color.level_active_5)
    private val voiceColors = intArrayOf(
            R.color.level_voice_1, R.color.level_voice_2, R.color.level_voice_3,
            R.color.level_voice_4, R.color.level_voice_5)
    private val kryptonColors = intArrayOf(
            R.color.level_krypton_1, R.color.level_krypton_2, R.color.level_krypton_3,
            R.color.level_krypton_4, R.color.level_krypton_5)

    /** Band index 0..4 of a level; negative levels count as 0. */
    private fun band(level: Int): Int = (level.coerceAtLeast(0) / BAND_SIZE).coerceAtMost(4)

    // ---- type one: active level ----

    @DrawableRes
    fun typeOneIcon(level: Int): Int = activeIcons[band(level)]

    @ColorRes
    fun activeColorRes(level: Int): Int = activeColors[band(level)]

    /**
     * Always solid and without a border; only the corner radius and padding come from the caller.
     */
    fun typeOneBackground(context: Context, level: Int, cornerRadius: Float, padding: Boolean): Drawable =
            background(context, activeColorRes(level), false, true, cornerRadius, padding)

    // ---- type two: voice level ----

    @DrawableRes
    fun voiceIcon(level: Int, hidden: Boolean): Int =
            if (hidden) R.drawable.level_hidden else voiceIcons[band(level)]

    @ColorRes
    fun voiceColorRes(level: Int): Int = voiceColors[band(level)]

    /**
     * Gives the same result as voiceIcon; hidden wins over any level.
     */
    @DrawableRes
    fun typeTwoIcon(level: Int, hidden: Boolean): Int = voiceIcon(level, hidden)

    fun typeTwoBackground(context: Context, level: Int, edged: Boolean, isSolid: Boolean,
            cornerRadius: Float, padding: Boolean): Drawable =
            background(context, voiceColorRes(level), edged, isSolid, cornerRadius, padding)

    // ---- type three: krypton level ----

    @DrawableRes
    fun kryptonIcon(level: Int, hidden: Boolean): Int =
            if (hidden) R.drawable.level_hidden else kryptonIcons[band(level)]

    @ColorRes
    fun kryptonColorRes(level: Int): Int = kryptonColors[band(level)]

    @DrawableRes
    fun typeThreeIcon(level: Int, hidden: Boolean): Int = kryptonIcon(level, hidden)

    fun typeThreeBackground(context: Context, level: Int, edged: Boolean, isSolid: Boolean,
            cornerRadius: Float, padding: Boolean): Drawable =
            background(context, kryptonColorRes(level), edged, isSolid, cornerRadius, padding)

    // ---- live room ----

    /** Background of an entry tip: the level colour at 60% opacity. */
    @ColorInt
    fun tipsBackgroundColor(@ColorInt color: Int): Int = ColorUtils.setAlphaComponent(color, 0x99)

    /** Fixed badge background of the levels from 64 up (80 up has its own). */
    @DrawableRes
    fun highLevelBackground(level: Int): Int =
            if (level >= 80) R.drawable.live_airboard_level_80 else R.drawable.live_airboard_level_64

    /** Background of the room's ranking chip, coloured by the krypton level of the room's top sender. */
    fun rankBackground(context: Context, level: Int, edged: Boolean, isSolid: Boolean, cornerRadius: Int,
                       padding: Boolean): Drawable =
            background(context, kryptonColorRes(level), edged, isSolid, cornerRadius.toFloat(), padding)

    /** A rounded rectangle in the level colour (see the class comment for the flags). */
    private fun background(context: Context, @ColorRes colorRes: Int, edged: Boolean, isSolid: Boolean,
                           cornerRadius: Float, padding: Boolean): Drawable {
        // Resolved against the given context, so a themed colour follows that context's theme.
        val color = ContextCompat.getColor(context, colorRes)
        // A new drawable is built on every call, so a caller can change it without affecting other
        // badges.
        return GradientDrawable().apply {
            this.cornerRadius = cornerRadius
            if (isSolid) {
                setColor(color)
            } else {
                orientation = GradientDrawable.Orientation.LEFT_RIGHT
                // The end colour is the level colour moved 30% toward white, so the badge lightens
                // from left to right.
                colors = intArrayOf(color, ColorUtils.blendARGB(color, Color.WHITE, 0.3f))
            }
            // The border width is 1 raw pixel, not scaled by density.
            if (edged) setStroke(1, Color.WHITE)
            // GradientDrawable.setPadding exists only from Android 10 (API 29), so older devices
            // get no inner padding even when it is asked for.
            if (padding && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 4 dp on the left and right, for example 12 px at density 3; top and bottom stay
                // 0.
                val horizontal = (4 * context.resources.displayMetrics.density).toInt()
                setPadding(horizontal, 0, horizontal, 0)
            }
        }
    }
}
