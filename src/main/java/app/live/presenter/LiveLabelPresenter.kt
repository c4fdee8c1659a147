/*
 * Drives a live-room listing screen filtered by one main label and an optional sub-label. initView
 * attaches both adapters, then fetches the sub-label list and the first page of lives.
 * setSubLabels puts a synthetic label with id -1 first, meaning the whole main label, and renders
 * the list into both the category title adapter and a set of clickable text views. Picking a
 * sub-label in either place sets selectedSubId and reloads from offset 0; paging continues from
 * the end offset the server returned, and briefsById filters out lives already shown. Tapping a
 * live fetches its details and enters the room, with page level 2 for the -1 label and 3
 * otherwise.
 */
package app.live.presenter

import android.graphics.Color
import android.util.TypedValue
import android.widget.TextView
import app.rx.SchedulerProvider
import app.util.dip
import app.util.orDefault
import app.util.setClickInterval
import app.imageurl.BasePresenter
import app.live.R
import app.live.index.CategoryTitleAdapter
import app.live.index.LiveBriefAdapter2
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.observer.ResultObserver
import app.live.room.LiveRoomManager
import app.network.NetworkUtils
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.live.activity.LiveLabelActivity
import me.zennerel.model.data.live.LiveInfo
import me.zennerel.model.data.live.LiveInfoBrief
import me.zennerel.model.data.live.LiveLabel
import me.zennerel.model.data.live.LiveList
import me.zennerel.model.exception.PwError

class LiveLabelPresenter(activity: LiveLabelActivity) : BasePresenter<LiveLabelActivity>(activity) {

    private var mainLabelId: Int = 0
    /**
     * -1 selects the synthetic whole-main-label entry; any other value is a sub-label id sent as
     * subId.
     */
    private var selectedSubId: Int = 0
    /**
     * Offset sent as start on the next request; reset to 0 on refresh and replaced by LiveList.end
     * after each successful page.
     */
    private var nextStart = 0
    private var categoryIndex = 0
    /**
     * Lives already in the adapter, keyed by liveId, so later pages can skip duplicates; cleared
     * on every refresh.
     */
    private var briefsById: MutableMap<String, LiveInfoBrief> = mutableMapOf()
    private var subLabels = ArrayList<LiveLabel>()
    /**
     * Text views built by renderSubLabels, keyed by label id, so selection styling can be swapped
     * by id without searching the layout.
     */
    private val labelViews = HashMap<Int, TextView>()
    private val selectedTextColor = Color.parseColor("#FFFFFF")
    private val normalTextColor = Color.parseColor("#67738C")
    /**
     * Choosing a title in the category strip stores its label id and reloads from the first page.
     */
    private val categoryAdapter = CategoryTitleAdapter(activity) {
        selectedSubId = it
        loadLives(true)
    }
    /**
     * The page level is picked from selectedSubId at tap time, not from the label the list was
     * loaded for.
     */
    val subLabelAdapter = LiveBriefAdapter2(
            activity, { liveId, position ->
        if (selectedSubId == -1) {
            // 全部
            joinLive(liveId, 2, position)
        } else {
            joinLive(liveId, 3, position)
        }
    })

    init {
        // mainLabelId is read here, before initView requests. Missing extras fall back to "日常" and 0.
        val intent = view?.intent
        val mainLabelName = intent?.getStringExtra("mainLabelName") ?: "日常"
        mainLabelId = intent?.getIntExtra("mainLabelId", 0) ?: 0
        view?.setTitle(mainLabelName)
        observeUserId { categoryIndex = it }
    }

    /**
     * Points the title strip at the -1 entry whenever the label list is rebuilt.
     */
    private fun refreshCategories() {
        categoryAdapter.setCategoryTitles(subLabels)
        categoryAdapter.setSelectedId(-1)
    }

    private fun loadChildLabels() {
        // Offline or on error the list is still built with the synthetic -1 entry, so the title
        // strip is never empty.
        if (!NetworkUtils.isConnected(view)) {
            setSubLabels(null)
            return
        }
        ApiManager.apiService.getLiveLabelChildren(mainLabelId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<LiveLabel>() {
                    override fun onSubscribe(d: Disposable) {
                        // Each subscription is kept in the inherited disposables collection along
                        // with the other requests of this presenter.
                        disposables.add(d)
                    }

                    override fun onSuccess(lables: LiveLabel) {
                        setSubLabels(lables.children)
                    }

                    override fun onError(error: PwError) {
                        setSubLabels(null)
                    }
                })
    }

    fun initView() {
        view?.setUpCategoryTitle(categoryAdapter)
        view?.setUpSubLabelAdapter(subLabelAdapter)
        // Setting -1 before loadLives makes the first request ask for the whole main label with
        // isMain=1.
        selectedSubId = -1
        view?.startRefreshing()
        // The label request and the first page request are issued one after the other without
        // waiting on each other.
        loadChildLabels()
        loadLives(true)
    }

    /**
     * Brings the title strip in line with a choice made among the text views and scrolls the
     * chosen title into view.
     */
    private fun updateCategorySelection() {
        categoryAdapter.setSelectedId(selectedSubId)
        val position = categoryAdapter.findPositionOfLabel(selectedSubId)
        view?.scrollTitlesToPosition(position)
    }

    private fun renderSubLabels() {
        subLabels
                .apply {
                    // Clearing the map first means only views from this render receive later
                    // selection styling.
                    labelViews.clear()
                    forEach { subLabel ->
                        val labelView = createLabelView(subLabel)
                        labelViews.put(subLabel.labelId, labelView)
                        // The label matching selectedSubId is styled as selected while being
                        // built, so a rerender keeps the highlight.
                        if (subLabel.labelId == selectedSubId) {
                            labelViews[selectedSubId]?.setTextColor(selectedTextColor)
                            labelViews[selectedSubId]?.setBackgroundResource(R.drawable.live_lable_selected_bg)
                        }
                        // A click on the already-selected label does nothing; otherwise the old
                        // view is restyled as normal before selectedSubId changes, because the
                        // lookup uses that id, then the new view is styled as selected, the panel
                        // hidden, the title strip synced and the list reloaded from offset 0.
                        labelView.setClickInterval(action = {
                            if (subLabel.labelId == selectedSubId)
                                return@setClickInterval
                            labelViews[selectedSubId]?.setTextColor(normalTextColor)
                            labelViews[selectedSubId]?.setBackgroundResource(R.drawable.shape_c10_r4_rounded)
                            selectedSubId = subLabel.labelId
                            labelViews[selectedSubId]?.setTextColor(selectedTextColor)
                            labelViews[selectedSubId]?.setBackgroundResource(R.drawable.live_lable_selected_bg)
                            view?.hideSubLabels()
                            updateCategorySelection()
                            loadLives(true)
                        })
                        view?.getCategoryTitleLayout()?.addView(labelView)
                    }
                }
    }

    /**
     * Shows the sub-label panel and recolours every label view from selectedSubId, picking up
     * choices made in the title strip, which never touch these views.
     */
    fun updateTextColors() {
        view?.showSubLabels()
        labelViews.iterator().forEach {
            (labelId, labelView) ->
            if (labelId == selectedSubId) {
                labelView.setTextColor(selectedTextColor)
                labelView.setBackgroundResource(R.drawable.live_lable_selected_bg)
            } else {
                labelView.setTextColor(normalTextColor)
                labelView.setBackgroundResource(R.drawable.shape_c10_r4_rounded)
            }
        }
    }

    private fun setSubLabels(subLabels: List<LiveLabel>?) {
        // The list is rebuilt from scratch on every call, so repeated loads do not stack up
        // labels.
        if (!this.subLabels.isEmpty()) {
            this.subLabels.clear()
        }
        // The id -1 matches the selectedSubId value for which loadLives sends isMain=1 without a
        // subId.
        val liveLableDefault = LiveLabel()
        liveLableDefault.labelId = -1
        liveLableDefault.name = "全部"
        this.subLabels.add(liveLableDefault)
        if (subLabels != null) {
            this.subLabels.addAll(subLabels)
        }
        refreshCategories()
        renderSubLabels()
        // The count includes the synthetic entry: three server labels give four entries and no
        // divider, four give five and show it.
        if (this.subLabels.size > 4) {
            view?.setDividerVisible(true)
        } else {
            view?.setDividerVisible(false)
        }
    }

    private fun createLabelView(label: LiveLabel): TextView {
        val textView = TextView(view)
        textView.text = label.name
        textView.tag = label.labelId
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        // Padding is 10dp left and right and 3dp top and bottom, falling back to 0 px when there
        // is no view.
        textView.setPadding(view?.dip(10) ?: 0, view?.dip(3) ?: 0, view?.dip(10) ?: 0, view?.dip(3) ?: 0)
        textView.setBackgroundResource(R.drawable.shape_c10_r4_rounded)
        return textView
    }

    /**
     * refreshing=true restarts from offset 0 and replaces the list; false requests the page
     * starting at nextStart and appends it.
     */
    fun loadLives(refreshing: Boolean) {
        if (!NetworkUtils.isConnected(view)) {
            view?.stopRefreshing()
            // The network error view appears only on a refresh with nothing listed, so a failed
            // later page keeps existing items visible.
            if (refreshing && subLabelAdapter.itemCount == 0) {
                view?.showNetworkError()
            }
        } else {
            if (refreshing) {
                nextStart = 0
            }
            val param = HashMap<String, Int>()
            // For main label 5, the whole label sends isMain=1, mainId=5, start=0, and sub-label
            // 12 sends isMain=0, mainId=5, subId=12, start=0.
            if (selectedSubId == -1) {
                param["isMain"] = 1
                param["mainId"] = mainLabelId
            } else {
                param["isMain"] = 0
                param["mainId"] = mainLabelId
                param["subId"] = selectedSubId
            }
            param["start"] = nextStart
            ApiManager.apiService.getLives(param)
                    .compose(SchedulerProvider.ioToMain())
                    .subscribe(object : ResultObserver<LiveList>() {
                        override fun onSubscribe(d: Disposable) {
                            disposables.add(d)
                        }

                        override fun onSuccess(t: LiveList) {
                            view?.stopRefreshing()
                            applyLiveList(refreshing, t)
                        }

                        override fun onError(error: PwError) {
                            view?.stopRefreshing()
                            if (refreshing && subLabelAdapter.itemCount == 0) {
                                view?.showNetworkError()
                            }
                        }

                        override fun onComplete() {
                        }
                    })
        }
    }

    fun applyLiveList(refreshing: Boolean, liveList: LiveList) {
        val lives = liveList.lives
        // end becomes the next request's start, and hasMore sets the adapter's loading flag.
        nextStart = liveList.end
        subLabelAdapter.loading = liveList.hasMore
        if (refreshing) {
            subLabelAdapter.clear()
            briefsById.clear()
            // A refresh with no lives shows the empty view instead of an empty list.
            if (lives == null || lives.isEmpty()) {
                view?.showEmptyView()
            } else {
                view?.hideEmptyView()
                lives.forEach { briefsById[it.liveId.orDefault()] = it }
                subLabelAdapter.appendLives(lives)
            }
        } else {
            if (lives != null && lives.isNotEmpty()) {
                // On append, a live whose id is already in briefsById is dropped and every other
                // one is recorded, so overlapping pages add no duplicates.
                subLabelAdapter.appendLives(lives.filter {
                    if (briefsById.containsKey(it.liveId)) {
                        false
                    } else {
                        briefsById[it.liveId.orDefault()] = it
                        true
                    }
                })
            }
        }
    }

    /**
     * 加入直播
     * @param liveId the live id
     */
    fun joinLive(liveId: String?, pageLevel: Int, position: Int) {
        // A null or empty id returns without any request.
        if (liveId == null || liveId.isEmpty())
            return
        ApiManager.apiService.getLiveInfo(liveId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LiveInfo>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(liveInfo: LiveInfo) {
                        LiveRoomManager
                                .withLiveInfo(liveInfo)
                                .withLivePosition("recommend")
                                .withPageLevel(pageLevel)
                                .withPositionOrderNum(position)
                                .enterRoom(view ?: return)
                    }

                    override fun errorMessage(): String {
                        return "进入房间失败"
                    }
                })
    }

}
