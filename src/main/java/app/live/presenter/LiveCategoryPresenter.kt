/*
 * Lets the user pick one voice category for a live room inside a dialog and submit it. `init`
 * reads `liveId` and `ownerGender` from the dialog arguments, attaches the adapter, then fetches
 * the categories for that live and gender. A tap stores the item as `selectedCategory` and makes
 * it the only selected one. `confirmCategory` posts its `voiceId`; on success the comment label is
 * hidden when the host is a `LiveActivity`, and the dialog closes. Every subscription goes into
 * the presenter's `disposables`.
 */
package app.live.presenter

import app.imageurl.BasePresenter
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.rx.SchedulerProvider
import app.live.index.LiveCategoryAdapter
import live.dialog.LiveLabelDialog
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.live.activity.LiveActivity
import me.zennerel.model.data.live.LiveCategory
import me.zennerel.model.data.live.LiveCategoryList
import org.json.JSONObject

class LiveCategoryPresenter(fragment: LiveLabelDialog) : BasePresenter<LiveLabelDialog>(fragment) {
    private var liveId: String? = null
    private var ownerGender = 0

    private var categoryAdapter: LiveCategoryAdapter? = null
    private var selectedCategory: LiveCategory? = null


    fun init() {
        readArguments()
        setupAdapter()
        loadCategories()
    }

    fun readArguments() {
        liveId = view?.getArguments()?.getString("liveId")
        // `Bundle.getInt` returns 0 for a missing key, so the fallback of 1 applies only when the
        // view or its arguments are null.
        ownerGender = view?.getArguments()?.getInt("ownerGender") ?: 1
        // Dismissing does not stop `init`, which still builds the adapter and calls
        // `loadCategories` afterwards.
        if (liveId == null || liveId!!.isEmpty()) {
            view?.dismissAllowingStateLoss()
        }
    }

    fun setupAdapter() {
        categoryAdapter = LiveCategoryAdapter(view?.getActivity(), 0, this);
        view?.setLabelAdapter(categoryAdapter)
    }


    /**
     * Keeps a single selection: every flag is cleared, then only this item is set, and the whole
     * list is redrawn to show it.
     */
    fun onCategorySelected(liveLabelModel: LiveCategory) {
        selectedCategory = liveLabelModel
        categoryAdapter?.clearSelection()
        liveLabelModel.isSelected = true
        categoryAdapter?.notifyDataSetChanged()
    }

    fun confirmCategory() {
        if (selectedCategory == null) {
            view?.showToast("请选择一个标签")
            return
        }
        // The chosen item's `voiceId` is what is sent to the server as the category id.
        selectCategory(selectedCategory!!.voiceId);
    }

    fun selectCategory(categoryId: Int) {
        val apiService = ApiManager.apiService
        // With no `liveId`, no request is made and the dialog stays as it is.
        liveId?.let {
            apiService.postLiveVoiceCategory(it, categoryId).compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    public override fun onSuccess(jsonObject: JSONObject) {
                        dismissAndNotify()
                    }
                })
        }
    }

    /**
     * Runs only after a successful post, so a failed request leaves the dialog open for another
     * try.
     */
    fun dismissAndNotify() {
        val activity = view?.getActivity()
        if (activity is LiveActivity) {
            activity.hideCommentLabel()
        }
        view?.dismiss();
    }

    fun loadCategories() {
        val apiService = ApiManager.apiService
        // A null `liveId` means no request, and the adapter keeps whatever it already holds.
        liveId?.let {
            apiService.getLiveVoiceCategories(it, ownerGender)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LiveCategoryList>() {
                    public override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    public override fun onSuccess(liveCategoryList: LiveCategoryList) {
                        // Only a successful response fills the list; failures are left to
                        // `ApiCallback`.
                        categoryAdapter?.setData(liveCategoryList.categories)
                    }
                })
        }
    }
}
