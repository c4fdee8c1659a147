/*
 * Lets the user search for buddies within a team given by the team_id extra, and finishes at once
 * if that extra is missing or empty. A non-empty submitted query is passed to
 * LarkSearchBuddyPresenter with true. When the list stops scrolling with its last item fully
 * visible and the adapter reports loadFinished, it asks again with the presenter's keyWord and
 * false. The presenter supplies the adapter through setUpRecycler and toggles the empty image.
 * setupViews also restyles the SearchView by finding its inner text field and magnifier icon
 * through their appcompat ids.
 */
package me.zennerel.larkmodule.activity

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.BaseActivity
import app.util.ContextExtensions.dip
import app.util.layoutFullScreen
import client.app.lark.R
import app.lark.adapter.SearchUserAdapter
import app.lark.game.LarkSearchBuddyPresenter
import kotlinx.android.synthetic.main.lark_activity_search_buddy.*

class LarkSearchBuddyActivity : BaseActivity(), SearchView.OnQueryTextListener {

    // First touched by setUp in setupViews, after the content view is set.
    private val presenter: LarkSearchBuddyPresenter by lazy { LarkSearchBuddyPresenter(this) }

    // Returning false leaves the SearchView's default submit handling in place; an empty query
    // only shows a toast.
    override fun onQueryTextSubmit(input: String): Boolean {

        if(input.isEmpty()) {
            showToast(R.string.search_empty)
        } else {
            presenter.searchFriends(input, true)
        }

        return false
    }

    // Typing never searches; only a submit does.
    override fun onQueryTextChange(input: String): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutFullScreen(this, android.R.color.transparent)
        setContentView(R.layout.lark_activity_search_buddy)
        setupViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    // With a null adapter, the scroll listener never asks for more.
    fun setUpRecycler(adapter: SearchUserAdapter?) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recycler_search_list.layoutManager = layoutManager
        recycler_search_list.adapter = adapter

        recycler_search_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if(adapter != null && adapter.loadFinished) {
                        // The elvis binds tighter than ==. With 20 items, last fully visible index
                        // 19 equals 19, so more results are fetched; if the layout manager is not
                        // linear, 0 is used.
                        if((recyclerView.layoutManager as? LinearLayoutManager)
                                ?.findLastCompletelyVisibleItemPosition() ?: 0 == adapter.itemCount - 1) {
                            // The false argument distinguishes this follow-up request from a fresh
                            // submit.
                            presenter.searchFriends(presenter.keyWord, false)
                        }
                    }
                }
            }
        })
    }

    private fun setupViews() {
        // 传进来的teamId
        val teamId = intent.getStringExtra("team_id")
        // Returning here skips presenter.setUp and all listeners.
        if(teamId.isNullOrEmpty()) {
            finish()
            return
        }
        presenter.setUp(teamId)
        tv_cancel.setOnClickListener { finish() }
        // Reaches SearchView's internal text field to set grey hint text, white text and 15sp
        // size.
        val autoComplete =
            search_buddy.findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete
        autoComplete.setHintTextColor(Color.parseColor("#A1A1B3"))
        autoComplete.setTextColor(Color.WHITE)
        autoComplete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        // The magnifier icon gets centred wrap-content params with 4dp on both sides, set as both
        // left/right and start/end margins.
        val searchManIcon: ImageView = search_buddy.findViewById(R.id.search_mag_icon)
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val margin = dip(this, 4)
        layoutParams.gravity = Gravity.CENTER
        layoutParams.leftMargin = margin
        layoutParams.marginStart = margin
        layoutParams.rightMargin = margin
        layoutParams.marginEnd = margin
        searchManIcon.layoutParams = layoutParams
        search_buddy.setOnQueryTextListener(this)
    }

    // Only the empty image is toggled; the list's visibility is left unchanged.
    fun showEmpty() {
        iv_empty.visibility = View.VISIBLE
    }

    fun showContent() {
        iv_empty.visibility = View.GONE
    }

}
