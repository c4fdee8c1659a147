/*
 * Reacts to each change in the SMS inbox by reading the newest message's body and posting its
 * first standalone six-digit code, as a message with what MSG_CODE, to the same handler that runs
 * this callback.
 */
package account

import android.app.Activity
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import java.util.regex.Pattern

/**
 * 监听短信收件箱，读到最新短信中的6位验证码后以 what=1001 交给 handler
 */
class SmsContentObserver(private val activity: Activity, private val handler: Handler) :
    ContentObserver(handler) {

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        // Without read access to SMS the query throws SecurityException, and that ends the call
        // quietly, just like a null cursor does.
        val cursor = try {
            activity.contentResolver.query(
                Uri.parse("content://sms/inbox"), arrayOf("body"), null, null, "date desc"
            )
        } catch (e: SecurityException) {
            null
        } ?: return
        cursor.use {
            if (it.moveToFirst()) {
                val body = it.getString(it.getColumnIndexOrThrow("body")) ?: return
                val matcher = CODE_PATTERN.matcher(body)
                if (matcher.find()) {
                    handler.obtainMessage(MSG_CODE, matcher.group(1)).sendToTarget()
                }
            }
        }
    }

    companion object {
        const val MSG_CODE = 1001
        /**
         * Matches six digits with no digit on either side, so "code 123456." yields 123456, while
         * "1234567" yields nothing.
         */
        private val CODE_PATTERN = Pattern.compile("(?<!\\d)(\\d{6})(?!\\d)")
    }
}
