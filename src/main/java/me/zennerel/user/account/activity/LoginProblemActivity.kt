/*
 * A menu of login problems. One row asks LoginProblemPresenter to open the captcha page, and the
 * other asks it for the problem list. setProblems takes a list of service contacts and either
 * shows a toast or adds the contact dialog.
 */
package me.zennerel.user.account.activity

import android.os.Bundle
import app.imageurl.BaseActivity
import app.core.user.R
import account.login.phone.LoginProblemPresenter
import kotlinx.android.synthetic.main.user_activity_login_problem.*
import me.zennerel.model.data.setting.ServiceContact
import service.contact.ServiceContactDialog

/**
 * 登录问题Activity
 */
class LoginProblemActivity: BaseActivity() {
    /**
     * Assigned in onCreate before either click listener is attached, so the ?. calls in the
     * listeners find it set.
     */
    private var presenter: LoginProblemPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_login_problem)
        setTitle(R.string.title_login_problem)
        presenter = LoginProblemPresenter(this)
        rl_forget_pwd.setOnClickListener {
            presenter?.openCaptchaPage()
        }

        rl_other_help.setOnClickListener {
            presenter?.showProblemList()
        }
    }

    /**
     * 其他帮助：有客服联系方式时弹出客服对话框
     */
    fun setProblems(problems: List<ServiceContact>) {
        // Only emptiness is checked here. newInstance takes no arguments, so the list entries
        // themselves are not passed to the dialog.
        if (problems.isEmpty()) {
            showToast("暂无客服联系方式")
        } else {
            addFragment(ServiceContactDialog.newInstance())
        }
    }
}
