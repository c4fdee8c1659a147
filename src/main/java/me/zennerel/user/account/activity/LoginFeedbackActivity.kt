/*
 * A login-help screen that takes an account string and hands it to FeedbackPresenter.openFeedback.
 * The next button is kept enabled only while the field holds non-blank text. Both the forget link
 * and the next button hide the keyboard before handing over the current field text.
 */
package me.zennerel.user.account.activity

import android.os.Bundle
import app.util.setClickInterval
import app.imageurl.BaseActivity
import app.download.CommonUtils
import app.core.user.R
import account.login.phone.FeedbackPresenter
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.user_activity_login_feedback.*

class LoginFeedbackActivity: BaseActivity() {
    // Built on first access with no locking; every use shown here runs in onCreate or in view
    // callbacks on the main thread.
    private val presenter:FeedbackPresenter by lazy(LazyThreadSafetyMode.NONE) {
        FeedbackPresenter(this)
    }

    private fun getAccount(): String {
        return et_account.getContent()
    }

    private fun checkAccountFilled(): Boolean {
        // isBlank treats whitespace-only input such as "  " as empty, so the next button stays
        // disabled for it.
        return !getAccount().isBlank()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_login_feedback)
        initViews()
    }

    private fun initViews() {
        setTitle("")
        et_account.clear()
        et_account.hint = getString(R.string.feedback_login_et_hint)
        // The text-change subscription is handed to the presenter's disposables rather than kept
        // by the activity, so its lifetime follows the presenter.
        presenter.addDisposable(et_account.afterTextChangeEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    btn_next.isEnabled = checkAccountFilled()
                })
        // This path is not gated by the button state, so it can pass a blank account to
        // openFeedback.
        tv_forget.setClickInterval {
            CommonUtils.hideSoftInput(this)
            presenter.openFeedback(getAccount())
        }
        btn_next.setClickInterval {
            CommonUtils.hideSoftInput(this)
            presenter.openFeedback(getAccount())
        }
    }
}
