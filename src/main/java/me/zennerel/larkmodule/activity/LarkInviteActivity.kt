/*
 * Runs the invite screen for one team. The "team_id" extra goes to InviteTokenPresenter, to the
 * TeamPagerAdapter that builds the two pages, and on to the search screen. A tap on the token
 * button asks the presenter to fetch the token, and the presenter answers through
 * onInviteTokenLoaded, which opens the token dialog. onDestroy detaches the presenter before the
 * activity goes away.
 */
package me.zennerel.larkmodule.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.imageurl.BaseActivity
import app.lark.R
import app.lark.adapter.TeamPagerAdapter
import app.lark.dialog.LarkTokenDialog
import app.lark.game.InviteTokenPresenter
import app.util.setClickInterval
import com.google.android.material.tabs.TabLayout

/**
 * Invites players into the lark team "team_id": two pages list the recent players and the friends
 * (each with an invite button), and the token button fetches the team's invite token and shows it
 * to be pasted into WeChat or QQ; the search button finds friends by name to invite.
 */
class LarkInviteActivity : BaseActivity() {

    /**
     * Built on the first access in onCreate, and used only on the main thread, so the lazy needs
     * no locking.
     */
    private val presenter by lazy(LazyThreadSafetyMode.NONE) { InviteTokenPresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lark_activity_invite)
        // A missing extra becomes an empty id instead of null, because the presenter, the adapter
        // and the search intent all take a String.
        val teamId = intent.getStringExtra("team_id").orEmpty()
        presenter.teamId = teamId
        val pager = findViewById<ViewPager>(R.id.vp_lark_invite)
        pager.adapter = TeamPagerAdapter(teamId, supportFragmentManager)
        findViewById<TabLayout>(R.id.tab_lark_invite).setupWithViewPager(pager)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.iv_search).setOnClickListener { startActivity(Intent(this, LarkSearchBuddyActivity::class.java).putExtra("team_id", teamId)) }
        findViewById<TextView>(R.id.tv_lark_invite_token).setClickInterval { presenter.fetchInviteToken() }
    }

    override fun onDestroy() {
        presenter.detach()
        super.onDestroy()
    }

    /**
     * Token and content reach the dialog as they are, including null.
     */
    fun onInviteTokenLoaded(token: String?, content: String?) {
        LarkTokenDialog.newInstance(token, content).show(supportFragmentManager, "lark_token")
    }
}
