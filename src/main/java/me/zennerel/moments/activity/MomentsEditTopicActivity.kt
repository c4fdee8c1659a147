/*
 * Lets the user enter or pick a topic, with MomentsTopicEditPresenter handling intent extras,
 * topic lists, filtering, submission and tracking. AppConfig.isSimpleMode switches between two
 * UIs: in simple mode the iv_confirm button submits and typing filters topics, otherwise an
 * options menu whose resource comes from presenter.getActionLabel submits and is re-enabled on
 * every text change. The presenter is created lazily, first by readIntentExtras in onCreate after
 * the views are wired. Both toolbar navigation and the back key exit through confirmExit, which
 * asks only when there is text and the presenter reports a change.
 */
package me.zennerel.moments.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.call.common.ChannelUtil.AppConfig
import app.core.moments.R
import app.moments.delivery.TopicAdapter
import app.moments.messagebox.MomentsTopicEditPresenter
import app.imageurl.BaseActivity
import app.ui.recording.SpacingItemDecoration2
import app.util.dip
import kotlin.LazyThreadSafetyMode
import kotlinx.android.synthetic.main.moments_activity_edit_topic.*
import me.zennerel.common.widget.FlowLayoutManager

/**
 * 动态编辑话题页
 */
class MomentsEditTopicActivity : BaseActivity() {

    /**
     * NONE skips locking, so it must be touched only from the main thread, as every call in this
     * class is.
     */
    val presenter: MomentsTopicEditPresenter by lazy(LazyThreadSafetyMode.NONE) { MomentsTopicEditPresenter(this) }

    /**
     * Holds 30dp converted to pixels, set in initViews.
     */
    private var margin = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.moments_activity_edit_topic)
        initViews()

        presenter.readIntentExtras()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu is only inflated outside simple mode; simple mode submits through iv_confirm.
        if (!AppConfig.isSimpleMode()) {
            menuInflater.inflate(presenter.getActionLabel(), menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (!AppConfig.isSimpleMode()) {
            // Reads the first menu item, which exists only because the same mode check inflated
            // the menu; it is enabled only when the topic text is non-empty.
            val addItem = menu.getItem(0)
            addItem.isEnabled = et_moment_topic.length() > 0
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Either item id submits, depending on which one the inflated menu resource contains.
        if (!AppConfig.isSimpleMode() && (item.itemId == R.id.menu_complete || item.itemId == R.id.menu_next)) {
            presenter.submitTopic(et_moment_topic.text.toString())
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun initTopic(topic: String) {
        et_moment_topic.setText(topic)
        // Puts the caret at the end; a null text falls back to position 0.
        et_moment_topic.setSelection(et_moment_topic.text?.length ?: 0)
    }

    private fun initViews() {
        if (!AppConfig.isSimpleMode()) {
            line.visibility = View.VISIBLE
        }
        margin = this.dip(30)
        val spacing = margin / 2
        setTitle(R.string.moments_topic_title)
        toolbar.setNavigationOnClickListener { _ -> confirmExit() }

        // 刷新标签按钮事件
        tv_refresh_topic.setOnClickListener {
            presenter.refreshTopics()
        }
        // 刷新标签按钮事件
        iv_refresh_topic.setOnClickListener {
            presenter.refreshTopics()
        }
        et_moment_topic.addTextChangedListener(object : TextWatcher {
            // Simple mode updates the confirm button and filters directly; otherwise
            // invalidateOptionsMenu reruns onPrepareOptionsMenu to recompute the item's enabled
            // state.
            override fun afterTextChanged(s: Editable) {
                if (AppConfig.isSimpleMode()) {
                    iv_confirm.isEnabled = et_moment_topic.length() > 0
                    presenter.filterTopics(s.toString())
                } else {
                    invalidateOptionsMenu()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })
        iv_confirm.setOnClickListener {
            presenter.submitTopic(et_moment_topic.text.toString())
        }
    }

    override fun onBackPressed() {
        confirmExit()
    }

    fun setSelectedLabelsAdapter(adapter: TopicAdapter?) {
        val flowLayoutManager = FlowLayoutManager()
        // The pixel value of 7.5dp is doubled, so 15dp, for the last two arguments; each call adds
        // another decoration on top of any earlier ones.
        val spacingInPixels = dip(7.5f)
        val itemDecoration = SpacingItemDecoration2(0, 0,
                spacingInPixels * 2, spacingInPixels * 2)
        rcv_moments_topics.addItemDecoration(itemDecoration)
        rcv_moments_topics.run {
            layoutManager = flowLayoutManager
            this.adapter = adapter
        }
    }

    private fun confirmExit() {
        // Every exit path tracks the current text and then finishes; the dialog appears only for
        // non-empty text that the presenter says has changed.
        if (et_moment_topic.length() != 0) {
            if (presenter.hasTopicChanged(et_moment_topic.text.toString())) {
                AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("退出此次编辑？")
                        .setNegativeButton("退出") { _, _ ->
                            presenter.trackTopicClick(et_moment_topic.text.toString())
                            finish()
                        }
                        .setPositiveButton("取消", null)
                        .create().show()
            } else {
                presenter.trackTopicClick(et_moment_topic.text.toString())
                finish()
            }
        } else {
            presenter.trackTopicClick(et_moment_topic.text.toString())
            finish()
        }
    }

    companion object


}
