/*
 * Normalises and checks birthday strings for the profile editor, and hands the constellation
 * lookup to TimeFormatter.
 */
package app.modules.core.util

import app.download.TimeFormatter
import java.util.Calendar

/** Birthday helpers of the profile editor. Birthdays are "yyyy-MM-dd" strings. */
object TimeUtil {

    /**
     * The birthday as "yyyy-MM-dd" (a time part or other separators dropped), or "" when it does
     * not hold a year, month and day.
     */
    fun getBirthdayFormat(birthday: String?): String {
        // Only the first ten characters count, split on '-', '/' or '.'. So "1990.1.5" and
        // "1990-01-05 08:00" both give "1990-01-05", while null or any part that is not a number
        // gives "".
        val parts = birthday?.trim()?.take(10)?.split('-', '/', '.') ?: return ""
        if (parts.size < 3) return ""
        val year = parts[0].toIntOrNull() ?: return ""
        val month = parts[1].toIntOrNull() ?: return ""
        val day = parts[2].toIntOrNull() ?: return ""
        return String.format("%04d-%02d-%02d", year, month, day)
    }

    /** A birthday is valid up to today; month counts from 0, as DatePickerDialog gives it. */
    fun isValidBirthday(year: Int, month: Int, day: Int): Boolean {
        // clear() drops the time of day, so the birthday is midnight of that day, and a birthday
        // of today is not after now and counts as valid.
        val birthday = Calendar.getInstance().apply {
            clear()
            set(year, month, day)
        }
        return !birthday.after(Calendar.getInstance())
    }

    fun getConstellation(birthday: String?): String = TimeFormatter.constellation(birthday)
}
