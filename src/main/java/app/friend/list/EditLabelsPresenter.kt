/*
 * Drives a label-editing screen: it reads the label kind and entry source from the launching
 * intent, fires four independent label requests whose results fill three adapters and a flat list
 * of all labels, and saves the selected label ids back to the server. initPage must run first,
 * because it sets labelType, which every request sends as "kind", and it attaches the adapters to
 * the view. Root labels are grouped three per row into groupedLabels, and setLabelChosen keeps
 * their chosen flags in step with the recommend adapter as the user picks labels. After a
 * successful save the screen posts events, may open a second edit page, and finishes.
 */
package app.friend.list

import android.content.Intent
import android.text.TextUtils
import app.imageurl.BasePresenter
import app.core.base.util.page.PageQueue
import app.call.common.UserSession
import app.net.api.ApiManager
import app.net.sign.RequestParams
import app.net.callback.ApiCallback
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.buddy.list.adapter.LabelAdapter
import app.buddy.list.adapter.RecommendLabelAdapter
import app.buddy.list.adapter.SelectedLabelAdapter
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.model.data.user.MainLabel
import me.zennerel.model.data.user.MainRootLabelList
import me.zennerel.model.data.user.SaveUserLabels
import me.zennerel.model.data.user.SubLabel
import me.zennerel.model.event.call.AnonycallContinue
import me.zennerel.model.exception.PwError
import me.zennerel.user.event.RefreshLabels
import me.zennerel.user.userinfo.activity.EditLabelsActivity
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class EditLabelsPresenter(activity: EditLabelsActivity) : BasePresenter<EditLabelsActivity>(activity) {

    var selectedLabelsAdapter: SelectedLabelAdapter
    private val labelsListAdapter: LabelAdapter
    private val recommendLabelsAdapter: RecommendLabelAdapter

    /**
     * Stays null until a root-label response with at least one entry arrives; until then
     * applyGroupedLabels and setLabelChosen return without doing anything.
     */
    private var groupedLabels: List<List<MainLabel>>? = null
    /**
     * Stays 0 until initPage reads the intent, where a missing extra gives 1; only 2 is treated as
     * the "others" kind.
     */
    private var labelType = 0
    /**
     * Set from the "from" extra; the value 1 switches saveLabels into the chained flow that opens
     * a further page or posts AnonycallContinue.
     */
    private var fromSource = 0
    /**
     * Filled by both loadMainRootLabels and loadHiddenLabels, which complete in no fixed order, so
     * the two sets can appear in either order; this class only ever appends to it.
     */
    var allLabelList = ArrayList<SubLabel>()

    /**
     * The adapters get the view and this presenter at construction, so the view must already be
     * non-null here or the !! throws.
     */
    init {
        selectedLabelsAdapter = SelectedLabelAdapter(view!!, this)
        labelsListAdapter = LabelAdapter(view!!, this)
        recommendLabelsAdapter = RecommendLabelAdapter(view!!, this)
    }

    fun isLabelSelected(labelId: Int): Boolean {
        return selectedLabelsAdapter.containsGroupId(labelId)
    }

    fun selectTab(tabIndex: Int) {
        view?.updateSelectNumber(tabIndex)
    }

    //关闭之前打开的页面，并记录当前页面
    fun updateActivityStack() {
        // Takes the oldest queued page off the queue and finishes it before queuing this page, so
        // an earlier edit page that registered here is closed when a new one opens.
        if (!PageQueue.activities().isEmpty()) {
            val lastActivity = PageQueue.activities().poll()
            lastActivity.finish()
        }
        view?.let { PageQueue.activities().offer(it) }
    }

    fun getLabelTypeName(): String {
        // For example labelType 2 gives "others", while 1 or the unset 0 both give "mine".
        return if (labelType == 2)
            "others"
        else
            "mine"
    }

    fun loadMainRootLabels() {
        val payload = HashMap<String, Int>()
        payload["kind"] = labelType
        ApiManager.getApiService().getMainRootLabels(payload)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<MainRootLabelList>() {
                    override fun onSubscribe(d: Disposable) {
                        // The loading shown here is dismissed in both onSuccess and onError.
                        view?.showLoading(false)
                        disposables.add(d)
                    }

                    override fun onSuccess(mainRootLabelModel: MainRootLabelList) {
                        view?.dismissLoading()
                        // A null label list becomes empty, so groupedLabels keeps its old value
                        // and allLabelList gets nothing.
                        val rootLabels = mainRootLabelModel.labels.orEmpty()
                        if (rootLabels.isNotEmpty()) {
                            groupedLabels = chunkLabels(rootLabels)

                            for (newlabels in rootLabels) {
                                val subLabels = newlabels.labels
                                if (subLabels != null && !subLabels.isEmpty()) {
                                    for (label in subLabels) {
                                        // Each sub label is given its parent's selection and
                                        // groupId, so entries in the flat list still carry their
                                        // group's data.
                                        label.selection = newlabels.selection
                                        label.groupId = newlabels.groupId
                                        allLabelList.add(label)
                                    }
                                }
                            }
                        }
                    }

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                    }
                })
    }

    //请求隐藏的标签，加入全部标签列表
    fun loadHiddenLabels() {
        val payload = HashMap<String, Int>()
        payload["kind"] = labelType
        // isHide = 1 asks for the hidden labels; this request shows no loading UI and leaves
        // failures to ApiCallback's default handling.
        payload["isHide"] = 1
        ApiManager.getApiService().getUserLabels(UserSession.userId, payload)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<MainLabel>() {
                    override fun onSuccess(mainLabel: MainLabel) {
                        val labels = mainLabel.labels
                        if (labels != null && labels.isNotEmpty()) {
                            allLabelList.addAll(labels)
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }
                })
    }

    fun loadRecommendLabels() {
        val payload = HashMap<String, Int>()
        payload["kind"] = labelType
        // recommend = 1 asks for recommended labels; an empty or null result leaves the recommend
        // adapter's current data in place.
        payload["recommend"] = 1
        ApiManager.getApiService().getUserLabels(UserSession.userId, payload)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<MainLabel>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(mainLabel: MainLabel) {
                        val labels = mainLabel.labels
                        if (labels != null && labels.isNotEmpty()) {
                            recommendLabelsAdapter.setData(labels)
                        }
                    }

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                    }
                })
    }

    fun loadMineLabels() {
        val payload = HashMap<String, Int>()
        payload["kind"] = labelType
        // Without extra flags this fetches the user's current labels of this kind; the
        // selected-labels view is shown only when at least one comes back.
        ApiManager.getApiService().getUserLabels(UserSession.userId, payload)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<MainLabel>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(mainLabel: MainLabel) {
                        val labels = mainLabel.labels
                        if (labels != null && labels.isNotEmpty()) {
                            view?.showSelectedLabelsView()
                            // 更新列表
                            selectedLabelsAdapter.setData(labels)
                        }
                    }

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                    }
                })
    }

    fun getSelectedCount(): Int {
        // Counts the adapter's labelsList, the same list saveLabels turns into the
        // RefreshLabels text.
        return selectedLabelsAdapter.labelsList.size
    }

    /**
     * 保存用户的标签
     */
    fun saveLabels() {
        val builder = RequestParams.create()
        builder.put("kind", labelType)
        // The request sends ids from the selected adapter, while the success path below rebuilds
        // names from its labelsList.
        builder.put("labels", selectedLabelsAdapter.getLabelIds())

        val requestBody = builder.buildBody()

        ApiManager.getApiService().updateUserLabels(UserSession.userId, requestBody)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<SaveUserLabels>() {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        disposables.add(d)
                    }

                    override fun onSuccess(model: SaveUserLabels) {
                        view?.dismissLoading()
                        view?.showToast("\u4fdd\u5b58\u6210\u529f")
                        /*发送刷新标签的Event*/
                        val refreshLabels = RefreshLabels()
                        // Names are joined with a trailing comma, e.g. "a" and "b" give "a,b,",
                        // and the substring below drops the last character to leave "a,b".
                        val stringBuffer = StringBuffer()
                        for (label in selectedLabelsAdapter.labelsList) {
                            stringBuffer.append(label.name)
                            stringBuffer.append(",")
                        }
                        // With no selected labels the buffer is empty, so the event carries an
                        // empty string instead of a failed substring.
                        if (TextUtils.isEmpty(stringBuffer.toString())) {
                            refreshLabels.labels = ""
                        } else {
                            refreshLabels.labels = stringBuffer.substring(0, stringBuffer.lastIndex)
                        }
                        // Only the kind-1 labels broadcast RefreshLabels.
                        if (labelType == 1) {
                            RxBus.getDefault().post(refreshLabels)
                        }

                        // In the chained flow a saved kind-1 page opens a kind-2 page that is also
                        // marked from 1, and saving that kind-2 page posts AnonycallContinue
                        // instead.
                        if (fromSource == 1) {
                            if (labelType == 1) {
                                val intent = Intent(view, EditLabelsActivity::class.java)
                                intent.putExtra("editLabelType", 2)
                                intent.putExtra("from", 1)
                                view?.startActivity(intent)
                            } else {
                                RxBus.getDefault().post(AnonycallContinue())
                            }
                        }
                        // Every successful save closes this page; on error it stays open with the
                        // loading dismissed.
                        view?.finish()
                    }

                    override fun onError(error: PwError) {
                        view?.dismissLoading()
                    }
                })
    }

    /*获取页面初始参数 进行页面的渲染*/
    fun initPage() {
        // Runs before the intent is read, so a previously queued page is finished even if the
        // intent is null.
        updateActivityStack()

        val intent = view?.intent
        intent?.let {
            // Every request below sends this value as "kind", which is why they are only started
            // after it is set.
            labelType = it.getIntExtra("editLabelType", 1)
            fromSource = it.getIntExtra("from", 0)

            if (labelType == 2) {
                // 匹配偏好
                view?.setTitle("\u4fee\u6539\u5339\u914d\u504f\u597d")
            } else {
                // 自我描述
                view?.setTitle("\u4fee\u6539\u81ea\u6211\u63cf\u8ff0")
            }

            if (fromSource == 1 && labelType == 1) {
                // 个人标签向匿名化标签跳转 显示下一步
                view?.showNextButton()
            }

            view?.showLocationIcon()
            view?.setSelectedLabelsAdapter(selectedLabelsAdapter)
            view?.setLabelsListAdapter(labelsListAdapter)
            view?.setRecommendLabelsAdapter(recommendLabelsAdapter)

            // The four requests run in parallel and their callbacks may land in any order; nothing
            // here waits for one before starting another.
            loadMineLabels()
            loadRecommendLabels()
            loadMainRootLabels()
            loadHiddenLabels()
        }
    }

    /*标签请求成功后，需要将平时展示的标签加载到listview中*/
    fun applyGroupedLabels() {
        // Returns early when root labels have not arrived yet, leaving the recommend list and the
        // get-more button as they were.
        if (groupedLabels == null || groupedLabels!!.isEmpty())
            return
        view?.hideGetMoreButton()
        view?.hideRecommendLabels()
        // The recommend adapter is emptied before the grouped rows take its place.
        recommendLabelsAdapter.clear()
        labelsListAdapter.setData(groupedLabels!!)
    }

    fun selectLabel(model: SubLabel) {
        view?.showSelectedLabelsView()
        selectedLabelsAdapter.addLabel(model)
    }

    fun setLabelChosen(labelId: Int, chosen: Boolean) {
        if (groupedLabels == null || groupedLabels!!.isEmpty())
            return
        // The break leaves only the innermost loop, so a label id found under several main labels
        // is updated in each of them.
        for (mainLabels in groupedLabels!!) {
            for (mainLabel in mainLabels) {
                val subLabels = mainLabel.labels
                if (subLabels == null || subLabels.isEmpty()) continue

                for (label in subLabels) {
                    if (label.labelId == labelId) {
                        label.isChosen = chosen
                        break
                    }
                }
            }
        }
        // The refresh runs only once groups exist, after any number of matches including none.
        labelsListAdapter.notifyDataSetChanged()
    }

    //每三个分为一组，剩余的单独成组
    private fun chunkLabels(src: List<MainLabel>): ArrayList<List<MainLabel>> {
        val out = ArrayList<List<MainLabel>>()
        val size = 3
        val length = src.size
        // For 7 labels, quotient 2 and remainder 1 give rows [0,3), [3,6) and [6,7).
        val quotient = length / size
        val remainder = length % size
        if (quotient > 0) {
            for (i in 0 until quotient) {
                // subList returns views over src, so the rows share elements with the response
                // list and are not copies.
                out.add(src.subList(size * i, size * (i + 1)))
            }
        }

        if (remainder > 0) {
            out.add(src.subList(length - remainder, length))
        }
        return out
    }

    fun updateLabelSelection(labelId: Int, isChecked: Boolean) {
        // Both branches update groupedLabels; the recommend adapter is updated only while the view
        // reports it visible.
        if (view?.isRecommendVisible() == true) {
            recommendLabelsAdapter.updateChosen(labelId, isChecked)
            setLabelChosen(labelId, isChecked)
        } else {
            setLabelChosen(labelId, isChecked)
        }
    }

    fun toggleLabel(model: SubLabel) {
        // Always marks the label chosen before adding it to the selected adapter; this method
        // never unmarks.
        updateLabelSelection(model.labelId, true)
        selectLabel(model)
    }

    fun trackModifyLabel(operation: String, source: String, labelContent: String?) {
        try {
            val properties = JSONObject()
            properties.put("label_type", getLabelTypeName())
            properties.put("operation", operation)
            properties.put("source", source)
            // A null label content is sent as an empty string.
            properties.put("label_content", labelContent ?: "")
            SensorsDataAPI.sharedInstance(view).track("modifyLabel", properties)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun trackSearchLabel(keyword: String?) {
        try {
            val properties = JSONObject()
            properties.put("label_type", getLabelTypeName())
            // A null keyword is sent as an empty string, and the label_type value comes from
            // getLabelTypeName as in trackModifyLabel.
            properties.put("key_word", keyword ?: "")
            SensorsDataAPI.sharedInstance(view).track("searchLabel", properties)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
