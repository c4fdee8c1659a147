/*
 * Hosts the label editing screen. The presenter is created in onCreate and told of onDestroy; it
 * owns the label lists and the adapters that render the full list, the recommendations and the
 * current selection. The activity mostly forwards user actions and tracking calls to the
 * presenter. It also offers view toggles the presenter calls back, such as switching between the
 * location icon and the selected-labels list. The search and rule popups are built fresh on each
 * click.
 */
package me.zennerel.user.userinfo.activity

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import app.imageurl.BaseActivity
import app.util.dip
import app.service.api.UserService
import app.ui.recording.SpacingItemDecoration2
import app.modules.user.R
import app.user.popup.LabelRulePopup
import app.user.popup.LabelSearchPopup
import app.buddy.list.adapter.LabelAdapter
import app.buddy.list.adapter.RecommendLabelAdapter
import app.buddy.list.adapter.SelectedLabelAdapter
import app.friend.list.EditLabelsPresenter
import kotlinx.android.synthetic.main.user_activity_edit_labels.*
import me.zennerel.common.widget.FlowLayoutManager
import me.zennerel.model.data.user.SubLabel

class EditLabelsActivity : BaseActivity() {
    /**
     * Nullable until onCreate runs, so the forwarding methods return null or do nothing before
     * then.
     */
    var presenter: EditLabelsPresenter? = null
    private var searchPopup: LabelSearchPopup? = null
    private var rulePopup: LabelRulePopup? = null
    override fun showsHomeButton(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_edit_labels)
        presenter = EditLabelsPresenter(this)
        presenter?.initPage()
        bindClickListeners()
    }

    override fun onDestroy() {
        presenter?.onDestroy()
        super.onDestroy()
    }

    /**
     * Returns null rather than false when there is no presenter, so callers must handle null on
     * its own.
     */
    fun isLabelSelected(labelId: Int): Boolean? {
        return presenter?.isLabelSelected(labelId)
    }

    fun updateSelectNumber(selectNumber: Int) {
        // Shows the count against a limit of ten, so 3 gives "3/10"; at zero it switches back to
        // the location icon.
        tv_label_select_number.text = String.format("%s/10", selectNumber)
        if (selectNumber == 0) {
            showLocationIcon()
        }
    }

    /**
     * Returns the presenter's allLabelList, not the selection; selectedLabelList returns the
     * selection.
     */
    val selectedLabels: ArrayList<SubLabel>?
        get() = presenter?.allLabelList

    fun isRecommendVisible(): Boolean {
        return rcv_recommend_labels.visibility == View.VISIBLE
    }

    val selectedLabelList: ArrayList<SubLabel>?
        get() = presenter?.selectedLabelsAdapter?.labelsList

    fun onSearchText(text: String?) {
        presenter?.trackSearchLabel(text)
    }

    fun toggleLabel(label: SubLabel) {
        presenter?.toggleLabel(label)
    }

    fun reportLabelOperation(operation: String, source: String, id: String?) {
        presenter?.trackModifyLabel(operation, source, id)
    }

    fun bindClickListeners() {
        tv_cancel.setOnClickListener { v -> finish() }
        tv_search_labels.setOnClickListener { v ->
            if (searchPopup != null) {
                searchPopup = null
            }
            // A new popup is built on every click and replaces any earlier reference.
            searchPopup = LabelSearchPopup(this@EditLabelsActivity)
            searchPopup?.showAsDropDown(toolbar)
        }
        iv_label_rule.setOnClickListener { v ->
            if (rulePopup != null) {
                rulePopup = null
            }
            // The callback keeps the arrow visible while the popup shows and hides it with
            // INVISIBLE, so the arrow keeps its layout space.
            rulePopup = LabelRulePopup(this@EditLabelsActivity, { isShowing ->
                if (isShowing) {
                    iv_label_rule_arrow.visibility = View.VISIBLE
                } else {
                    iv_label_rule_arrow.visibility = View.INVISIBLE
                }
            })
            rulePopup?.show(iv_label_rule_arrow)
        }
        // Grouped labels are applied only through the presenter; if there is no presenter yet, the
        // click does nothing.
        tv_get_more_labels.setOnClickListener { v -> presenter?.applyGroupedLabels() }
        tv_save_labels.setOnClickListener { v ->
            presenter?.saveLabels()
        }
    }

    fun showNextButton() {
        tv_save_labels.setText(R.string.next)
    }

    fun showLocationIcon() {
        iv_label_location.visibility = View.VISIBLE
        rcv_selected_labels.visibility = View.GONE
    }

    /**
     * Up and back navigation both call UserService.activities.clear() before closing.
     */
    override fun navigateUp() {
        UserService.activities.clear()
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        UserService.activities.clear()
        finish()
    }

    fun hideGetMoreButton() {
        tv_get_more_labels.visibility = View.GONE
    }

    fun hideRecommendLabels() {
        rcv_recommend_labels.visibility = View.GONE
    }

    /**
     * Opposite of showLocationIcon: these two methods never leave the icon and the selected list
     * visible together.
     */
    fun showSelectedLabelsView() {
        iv_label_location.visibility = View.GONE
        rcv_selected_labels.visibility = View.VISIBLE
    }

    fun setLabelsListAdapter(adapter: LabelAdapter?) {
        val decoration = SpacingItemDecoration2(dip(0), dip(0), dip(15), dip(13))
        rcv_labels_list.addItemDecoration(decoration)
        // A vertical linear list for the full label list, unlike the flow layouts used for the
        // recommended and selected lists.
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        rcv_labels_list.layoutManager = linearLayoutManager
        rcv_labels_list.adapter = adapter
    }

    fun setRecommendLabelsAdapter(adapter: RecommendLabelAdapter?) {
        val flowLayoutManager = FlowLayoutManager()
        // Auto-measure is turned off only for the recommendation list; the selected list keeps the
        // FlowLayoutManager default.
        flowLayoutManager.enableAutoMeasure(false)
        val decoration = SpacingItemDecoration2(dip(0), dip(0), dip(15), dip(13))
        rcv_recommend_labels.addItemDecoration(decoration)
        rcv_recommend_labels.layoutManager = flowLayoutManager
        rcv_recommend_labels.adapter = adapter
    }

    fun setSelectedLabelsAdapter(adapter: SelectedLabelAdapter?) {
        val flowLayoutManager = FlowLayoutManager()
        val decoration = SpacingItemDecoration2(dip(0), dip(0), dip(15), dip(13))
        rcv_selected_labels.addItemDecoration(decoration)
        rcv_selected_labels.layoutManager = flowLayoutManager
        rcv_selected_labels.adapter = adapter
    }
}
