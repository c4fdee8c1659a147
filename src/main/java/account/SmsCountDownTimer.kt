/*
 * Counts down in one-second ticks on a TextView, keeping it disabled and showing the seconds left,
 * then re-enables it with its normal label.
 */
package account

import android.os.CountDownTimer
import android.widget.TextView
import me.obvenia.obvenia.R

/**
 * 短信验证码倒计时：计时中按钮不可点并显示剩余秒数，结束后恢复为"获取验证码"
 */
class SmsCountDownTimer(private val textView: TextView, millisInFuture: Long) :
    CountDownTimer(millisInFuture, 1000L) {

    override fun onTick(millisUntilFinished: Long) {
        textView.isEnabled = false
        // Rounds up, so 59001 ms shows 60s and the last tick shows 1s rather than 0s.
        textView.text = "${(millisUntilFinished + 999) / 1000}s"
    }

    override fun onFinish() {
        textView.text = textView.context.getString(R.string.login_code_obtain)
        textView.isEnabled = true
    }
}
