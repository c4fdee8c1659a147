/*
 * Lists the saved accounts and offers a way to add one, leaving the work to a presenter created in
 * onCreate and destroyed in onDestroy. The presenter hands its adapter back through setUpView.
 * initAccounts fills the list first, and loadAccounts reloads it on restart or when
 * onAccountTokenChanged is called.
 */
package me.zennerel.user.account.activity

import account.login.phone.SwitchAccountPresenter
import account.switcher.SwitchAccountAdapter
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import app.imageurl.BaseActivity
import app.util.setClickInterval
import kotlinx.android.synthetic.main.user_activity_switch_account.*
import me.obvenia.obvenia.R

/**
 * 切换帐号：已保存的帐号列表(点按切换，长按删除)和"添加帐号"
 */
class SwitchAccountActivity : BaseActivity() {

    private var presenter: SwitchAccountPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_switch_account)
        setTitle(R.string.title_switch_account)
        presenter = SwitchAccountPresenter(this)
        // The layout manager is set before any adapter arrives, so the list lays out vertically
        // from the start.
        rv_switch_account.layoutManager = LinearLayoutManager(this)
        tv_add_account.setClickInterval { presenter?.addAccount() }
        presenter?.initAccounts()
    }

    override fun onRestart() {
        super.onRestart()
        // An account added on the login screen shows up when coming back.
        presenter?.loadAccounts()
    }

    override fun onDestroy() {
        presenter?.destroy()
        super.onDestroy()
    }

    /**
     * Setting a null adapter leaves the list empty.
     */
    fun setUpView(adapter: SwitchAccountAdapter?) {
        rv_switch_account.adapter = adapter
    }

    fun onAccountTokenChanged() {
        presenter?.loadAccounts()
    }
}
