/*
 * Formats times and durations for display. Every time-taking function first normalizes its input
 * with millis, then formats with a pattern in the default locale or counts the distance from now.
 * A birthday's month and day map to a sign name through two parallel tables.
 */
package app.download

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Times and durations as the lists and chats show them. A time may be given in milliseconds or
 * in seconds since 1970 (server fields are seconds); values below 10^11 are taken as seconds.
 */
object TimeFormatter {

    private fun millis(time: Number?): Long {
        val t = time?.toLong() ?: 0L
        // For example, 1_600_000_000 is below 10^11, so it is read as seconds and becomes
        // 1_600_000_000_000 ms; null, 0 and negatives are not scaled.
        return if (t in 1 until 100_000_000_000L) t * 1000 else t
    }

    private fun pattern(p: String, ms: Long) = SimpleDateFormat(p, Locale.getDefault()).format(Date(ms))

    /** Today "HH:mm", yesterday "昨天 HH:mm", this year "MM-dd HH:mm", else "yyyy-MM-dd HH:mm". */
    @JvmStatic
    fun formatTime(time: Number?): String {
        val ms = millis(time)
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { timeInMillis = ms }
        val sameYear = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
        // Day numbers are compared only within one year. A time on the last day of the previous
        // year falls to the full date, and a later day this year shows "MM-dd HH:mm".
        val dayDiff = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR)
        return when {
            sameYear && dayDiff == 0 -> pattern("HH:mm", ms)
            sameYear && dayDiff == 1 -> "昨天 " + pattern("HH:mm", ms)
            sameYear -> pattern("MM-dd HH:mm", ms)
            else -> pattern("yyyy-MM-dd HH:mm", ms)
        }
    }

    @JvmStatic fun format(time: Number?) = formatTime(time)
    @JvmStatic fun formatTimestamp(time: Number?) = formatTime(time)

    /** A duration in seconds as "mm:ss", or "H:mm:ss" from one hour. */
    @JvmStatic
    fun formatDuration(seconds: Number?): String {
        // Negatives count as 0; for example, 3725 gives "1:02:05" and 125 gives "02:05".
        val s = seconds?.toLong()?.coerceAtLeast(0L) ?: 0L
        val h = s / 3600
        val m = s % 3600 / 60
        val sec = s % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
        else String.format(Locale.US, "%02d:%02d", m, sec)
    }

    @JvmStatic
    fun formatDuration(@Suppress("UNUSED_PARAMETER") context: Context?, seconds: Number?) = formatDuration(seconds)

    /** Now as "yyyy-MM-dd HH:mm:ss". */
    @JvmStatic fun currentTime(): String = pattern("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis())
    @JvmStatic fun now(): String = currentTime()

    /** How long ago: "刚刚", "N分钟前", "N小时前", "N天前", then the date. */
    @JvmStatic
    fun timeAgo(time: Number?): String {
        val ms = millis(time)
        // Times in the future clamp to 0 and show "刚刚"; a time 7200 s ago gives "2小时前".
        val diff = (System.currentTimeMillis() - ms).coerceAtLeast(0L) / 1000
        return when {
            diff < 60 -> "刚刚"
            diff < 3600 -> "${diff / 60}分钟前"
            diff < 86400 -> "${diff / 3600}小时前"
            diff < 30 * 86400 -> "${diff / 86400}天前"
            else -> pattern("yyyy-MM-dd", ms)
        }
    }

    @JvmStatic fun formatLoginTime(time: Number?) = timeAgo(time)

    private val constellations = arrayOf("摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
            "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座")
    // The first day of the next sign in each month (January to December).
    private val signStartDays = intArrayOf(20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22)

    /** The star sign of a "yyyy-MM-dd" birthday; "" if it does not parse. */
    @JvmStatic
    fun constellation(birthday: String?): String {
        val parts = birthday?.trim()?.split('-', '/', '.') ?: return ""
        if (parts.size < 3) return ""
        val month = parts[1].toIntOrNull() ?: return ""
        // Only the first two characters of the day part are read, so "05T10:00" reads as day 5.
        val day = parts[2].take(2).toIntOrNull() ?: return ""
        if (month !in 1..12) return ""
        // Before the month's start day, the sign is the one that began last month; from it on, the
        // next. For example, March 25 (start 21) gives index 3, and December 25 wraps to 0 through
        // month % 12.
        val index = if (day < signStartDays[month - 1]) month - 1 else month % 12
        return constellations[index]
    }
}
