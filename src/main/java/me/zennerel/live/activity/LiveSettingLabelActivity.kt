/*
 * Runs a screen for picking a live-stream label, with a primary list, a secondary list and a text
 * field showing the current label. A presenter created on first use does the work; it gets this
 * activity, and `bindViews` runs once the layout is set. The public setters let the current-label
 * text be filled and adapters be attached to the two lists. The back arrow and the system back
 * both close the screen through the presenter's `finishWithResult`.
 */
package me.zennerel.live.activity

import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.BaseActivity
import app.util.layoutFullScreen
import app.live.core.LayoutIds
import app.live.LiveColors
import app.live.core.LiveIds
import app.live.index.LiveLabelSecondaryAdapter
import app.live.index.LiveMainLabelAdapter
import app.live.presenter.LiveLabelSettingPresenter
import app.live.widget.ItemDividerDecoration

class LiveSettingLabelActivity : BaseActivity() {

    /**
     * Built on first `getPresenter` call. `LazyThreadSafetyMode.NONE` skips locking, so it must
     * only be reached from the main thread, as every caller here is.
     */
    private val presenterLazy: Lazy<LiveLabelSettingPresenter> = lazy(LazyThreadSafetyMode.NONE) { LiveLabelSettingPresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutFullScreen(this, LiveColors.live_status_bar_alpha)
        // The layout must be set before anything below, because the view lookups and the
        // presenter's `bindViews` need the inflated views.
        setContentView(LayoutIds.live_activity_setting_label)

        findViewById<ImageView>(LiveIds.iv_back).setOnClickListener {
            getPresenter().finishWithResult()
        }

        getPresenter().bindViews()
    }

    override fun onDestroy() {
        super.onDestroy()

        // `super.onDestroy()` runs first, then the presenter releases its own resources.
        getPresenter().dispose()
    }

    /**
     * `super.onBackPressed()` is not called, so the presenter's `finishWithResult` decides how the
     * screen closes.
     */
    override fun onBackPressed() {
        getPresenter().finishWithResult()
    }

    fun getPresenter(): LiveLabelSettingPresenter {
        return presenterLazy.value
    }

    fun setCurrentLabel(text: String) {
        (findViewById<TextView>(LiveIds.tv_current_label)).text = text
    }

    /**
     * Makes the list vertical, adds a one-pixel divider, and attaches the adapter passed in.
     * `addItemDecoration` adds to the decorations already there, so each further call adds another
     * divider.
     */
    fun setupPrimaryList(adapter: LiveMainLabelAdapter) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL

        val decoration = ItemDividerDecoration(1f, Color.parseColor("#19ffffff"))
        findViewById<RecyclerView>(LiveIds.rv_label_primary).addItemDecoration(decoration)
        // Tells `RecyclerView` that adapter changes never resize the list itself, so it can skip
        // relayout on item updates.
        findViewById<RecyclerView>(LiveIds.rv_label_primary).setHasFixedSize(true)
        findViewById<RecyclerView>(LiveIds.rv_label_primary).layoutManager = layoutManager
        findViewById<RecyclerView>(LiveIds.rv_label_primary).adapter = adapter
    }

    /**
     * Same setup as `setupPrimaryList`, applied to the secondary list.
     */
    fun setupSecondaryList(adapter: LiveLabelSecondaryAdapter) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL

        val decoration = ItemDividerDecoration(1f, Color.parseColor("#19ffffff"))
        findViewById<RecyclerView>(LiveIds.rv_label_secondary).addItemDecoration(decoration)
        findViewById<RecyclerView>(LiveIds.rv_label_secondary).setHasFixedSize(true)
        findViewById<RecyclerView>(LiveIds.rv_label_secondary).layoutManager = layoutManager
        findViewById<RecyclerView>(LiveIds.rv_label_secondary).adapter = adapter
    }

    companion object {
    }
}
