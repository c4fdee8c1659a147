/*
 * Full-screen popup that searches labels on an EditLabelsActivity. Construction inflates the
 * layout, binds the views, builds the pick adapter and subscribes to text changes in the search
 * box. Each change either clears the results for empty text or filters the activity's label pool
 * by case-insensitive name, syncing chosen flags from the activity's picks, and then shows the
 * matches or the empty view. A pick must pass the limit and single-selection checks; it then
 * toggles the label on the activity, reports it and dismisses. Dismissing also disposes the text
 * subscription.
 */
package app.user.popup

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.ui.recording.SpacingItemDecoration2
import app.ui.recording.ToastUtils
import app.util.orDefault
import app.download.CommonUtils
import app.resources.IdRes
import app.resources.LayoutIds
import app.resources.StringResources
import app.buddy.list.adapter.SubLabelPickAdapter
import me.zennerel.common.widget.FlowLayoutManager
import me.zennerel.model.data.user.SubLabel
import me.zennerel.user.userinfo.activity.EditLabelsActivity
import com.jakewharton.rxbinding4.widget.TextViewAfterTextChangeEvent
import me.zennerel.user.widget.afterTextChanges
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

/**
 * 标签搜索浮窗
 */
class LabelSearchPopup(val activity:EditLabelsActivity) : PopupWindow() {
    /**
     * Assigned in bindViews during init, before the subscription first reads it.
     */
    private lateinit var etSearchLabel:EditText
    private var searchDisposable:Disposable? = null
    private var adapter: SubLabelPickAdapter? = null
    private var recyclerView: RecyclerView? =null
    private var emptyView: FrameLayout?=null

    init {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        inflater?.apply {
            val rootView = inflater.inflate(LayoutIds.user_pop_search_labels, null)
            contentView = rootView
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
            isFocusable = true
            isOutsideTouchable=true// 是否可以外部点击
            bindViews(rootView)
            update()
        }
    }

    override fun dismiss() {
        searchDisposable?.dispose()
        super.dismiss()
    }

    /**
     * Each call adds one more spacing decoration to the list; bindViews calls it once.
     */
    fun setUpView(adapter: SubLabelPickAdapter?) {
        val cm = FlowLayoutManager()

        val decoration = SpacingItemDecoration2(
                CommonUtils.dipToPx(activity, 6f),
                CommonUtils.dipToPx(activity, 0f),
                CommonUtils.dipToPx(activity, 6f),
                CommonUtils.dipToPx(activity, 13f)
        )
        recyclerView?.addItemDecoration(decoration)
        recyclerView?.layoutManager = cm
        recyclerView?.adapter = adapter

    }

    private fun showEmpty(){
        emptyView?.visibility = View.VISIBLE
    }

    private fun hideEmpty(){
        emptyView?.visibility = View.GONE
    }

    private fun bindViews(rootView:View) {
        recyclerView = rootView.findViewById(IdRes.rcv_search_labels)
        emptyView = rootView.findViewById(IdRes.fl_empty)
        etSearchLabel = rootView.findViewById(IdRes.et_keyword)
        rootView.findViewById<TextView>(IdRes.tv_cancel).setOnClickListener { dismiss() }
        // Runs when a result is tapped. Each refusal shows a toast and returns, which leaves the
        // label unchanged and the popup open.
        val adapter = SubLabelPickAdapter(activity) { label ->
            val selectedLabelCount = activity.selectedLabelList?.size ?: 0
            // With 10 or more labels selected every pick is refused, whichever label it is; a null
            // list counts as 0.
            if (selectedLabelCount >= 10) {
                ToastUtils.show(
                    activity,
                    activity.getString(StringResources.label_number_limit_tip),
                    Toast.LENGTH_SHORT
                )
                return@SubLabelPickAdapter
            }
            // 2: single-selection group
            if (label.selection == 2 && (activity.isLabelSelected(label.groupId)==true)){
                ToastUtils.show(
                    activity,
                    activity.getString(StringResources.label_single_selection_tip),
                    Toast.LENGTH_SHORT
                )
                return@SubLabelPickAdapter
            }
            // The toggle comes first and dismiss last, and dismiss also disposes the search
            // stream.
            activity.toggleLabel(label)
            activity.reportLabelOperation("add", "search", label.name)
            dismiss()
        }
        this.adapter = adapter
        setUpView(adapter)
        // Results are filtered on the main thread, where the adapter and views are touched. The
        // text is read from the field, not from the event.
        searchDisposable = afterTextChanges(etSearchLabel)
                .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<TextViewAfterTextChangeEvent> {
                val key = etSearchLabel.text.toString()
                if (TextUtils.isEmpty(key)){
                    // Empty text only clears the list; the empty view and the activity's search
                    // text stay as they were.
                    this.adapter?.clear()
                }else{
                    filterLabels(key)
                }

            })
    }



    private fun filterLabels(keyword:String){
        // Candidates come from selectedLabels; chosen flags come from selectedLabelList.
        val allLabels = activity.selectedLabels
        val selectedLabels = activity.selectedLabelList

        // With a null or empty pool the keyword has no effect at all.
        if (allLabels != null && allLabels.size != 0) {

            val filteredLabel = ArrayList<SubLabel>()

            allLabels.forEach { item ->
                if (!item.name.orDefault().toLowerCase().contains(keyword.toLowerCase())) {
                    return@forEach
                }
                //选中状态与选中列表同步
                if ((selectedLabels?.size?:0) > 0) {
                    selectedLabels?.forEach { selectedLabel->
                        if (item.labelId == selectedLabel.labelId) {
                            // This writes onto the activity's own SubLabel objects, so the pool
                            // keeps the synced flag after the search.
                            item.isChosen = selectedLabel.isChosen
                        }
                    }
                }
                filteredLabel.add(item)
            }
            // Both branches report the keyword to the activity; only the list contents and the
            // empty view differ.
            if (filteredLabel.size > 0) {
                hideEmpty()
                adapter?.setData(filteredLabel)
                activity.onSearchText(keyword)
            } else{
                adapter?.clear()
                showEmpty()
                activity.onSearchText(keyword)
            }
        }
    }
}
