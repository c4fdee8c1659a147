/*
 * Handles the login-problem screen: it opens the captcha page with what_intent 2 and passes the
 * problem list from ServiceContactDialog.ProblemRepository to the view.
 */
package account.login.phone

import android.content.Intent
import app.imageurl.BasePresenter
import me.zennerel.user.account.activity.GetCaptchaActivity
import me.zennerel.user.account.activity.LoginProblemActivity
import service.contact.ServiceContactDialog

class LoginProblemPresenter(activity: LoginProblemActivity): BasePresenter<LoginProblemActivity>(activity) {

    fun openCaptchaPage() {
        val intent = Intent(view, GetCaptchaActivity::class.java)
        intent.putExtra("what_intent", 2)
        view?.startActivity(intent)
    }

    fun showProblemList() {
        view?.setProblems(ServiceContactDialog.ProblemRepository.getProblems())
    }
}
