/*
 * Shows the blocked users in a list whose adapter comes in through setUpView. The first page is
 * requested in onCreate with true, and later pages with false from the scroll listener.
 */
package me.obvenia.obvenia.setting.activity

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.BaseActivity
import app.setting.adapter.BlockUserAdapter
import app.setting.presenter.BlockListPresenter
import kotlinx.android.synthetic.main.activity_block_list.*
import me.obvenia.obvenia.R
import me.zennerel.model.data.user.BlockUser

/**
 * 黑名单: the blocked users, paged as the list scrolls to its end. Tap opens the profile, a long
 * press offers unblocking.
 */
class BlockListActivity : BaseActivity() {

    lateinit var presenter: BlockListPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_block_list)
        setTitle("黑名单")
        presenter = BlockListPresenter(this)
        presenter.loadBlockList(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    fun setUpView(adapter: BlockUserAdapter) {
        val layoutManager = LinearLayoutManager(this)
        recycler_block_list.layoutManager = layoutManager
        recycler_block_list.adapter = adapter
        recycler_block_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // isLoadingMore acts as a one-shot permit. A page is requested only while it is
                // set and the last item is visible, and it is cleared at once so further scroll
                // events ask for nothing until it is set again. E.g. with 20 items, last visible
                // index 19 and the permit set, there is one load and then none.
                if (adapter.isLoadingMore && layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 1) {
                    adapter.isLoadingMore = false
                    presenter.loadBlockList(false)
                }
            }
        })
    }

    fun showLoading() {
        showLoading(false)
    }

    fun showBlockMenu(model: BlockUser, position: Int) {
        AlertDialog.Builder(this)
                .setItems(arrayOf("解除黑名单")) { _, _ -> presenter.unblockUser(model, position) }
                .show()
    }
}
