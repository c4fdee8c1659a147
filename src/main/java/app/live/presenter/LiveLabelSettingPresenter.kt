/*
 * Lets the user pick a main live label and one of its child labels. It starts from the pair passed
 * in the launching intent and returns the chosen pair as the activity result. The init block reads
 * the incoming ids and names and substitutes id 1 defaults when an id is missing. It also builds
 * two adapters whose click callbacks drive selection: tapping a main label fills the secondary
 * list with its children, and tapping a child commits both labels. bindViews attaches the
 * adapters, shows the current pair and fetches the label tree, after which syncSelectedLabels
 * swaps the placeholder labels for the fetched objects and highlights them.
 */
package app.live.presenter

import android.app.Activity
import android.content.Intent
import app.rx.SchedulerProvider
import app.imageurl.BasePresenter
import app.live.index.LiveLabelSecondaryAdapter
import app.live.index.LiveMainLabelAdapter
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.live.activity.LiveSettingLabelActivity
import me.zennerel.model.data.live.LiveLabel
import me.zennerel.model.data.live.LiveLabelList

class LiveLabelSettingPresenter(activity: LiveSettingLabelActivity) :
    BasePresenter<LiveSettingLabelActivity>(activity) {
    /**
     * Starts as a bare object holding only an id and a name; syncSelectedLabels later replaces it
     * with the fetched instance that carries children.
     */
    private var mainLabel: LiveLabel = LiveLabel()
    private lateinit var subLabel: LiveLabel
    private val primaryAdapter: LiveMainLabelAdapter
    private val secondaryAdapter: LiveLabelSecondaryAdapter

    init {
        // getIntExtra yields 0 when the extra is absent, and the elvis covers a null view or
        // intent, so 0 is what the check below treats as no label given.
        mainLabel.labelId = view?.intent?.getIntExtra("mainLabelId", 0) ?: 0
        mainLabel.name = view?.intent?.getStringExtra("mainLabelName")
        // Fall back to the default main label when none was passed in
        if (mainLabel.labelId == 0) {
            mainLabel.labelId = 1
            mainLabel.name = "尬播"
        }
        subLabel = LiveLabel()
        subLabel.labelId = view?.intent?.getIntExtra("subLabelId", 0) ?: 0
        subLabel.name = view?.intent?.getStringExtra("subLabelName")
        // Fall back to the default sub label when none was passed in
        if (subLabel.labelId == 0) {
            subLabel.labelId = 1
            subLabel.name = "尬聊"
        }
        // view!! throws if the presenter is built without a view; the click lambda forwards the
        // tapped main label so its children replace the secondary list.
        primaryAdapter = LiveMainLabelAdapter(ArrayList<LiveLabel>(), view!!) {
            loadSecondaryLabels(it)
        }
        secondaryAdapter =
                LiveLabelSecondaryAdapter(ArrayList<LiveLabel>(), view!!) { onSecondaryLabelSelected(it) }
    }

    fun loadLabels() {
        ApiManager.getApiService()
            .getLiveLabels()
            .compose(SchedulerProvider.ioToMain<LiveLabelList>())
            .subscribe(object : ApiCallback<LiveLabelList>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                // A null labels list leaves both adapters empty and skips syncing.
                override fun onSuccess(liveLabelList: LiveLabelList) {
                    liveLabelList.labels?.let {
                        primaryAdapter.labels = it
                        syncSelectedLabels()
                    }
                }
            })
    }

    fun bindViews() {
        view?.setupPrimaryList(primaryAdapter)
        view?.setupSecondaryList(secondaryAdapter)
        view?.setCurrentLabel("${mainLabel.name} - ${subLabel.name}")
        loadLabels()
    }

    private fun loadSecondaryLabels(label: LiveLabel) {
        secondaryAdapter.setLabels(label.children)
    }

    /**
     * Commits only when the primary adapter has a selected main label; otherwise a tap on a child
     * is ignored and the previous pair stays shown.
     */
    private fun onSecondaryLabelSelected(label: LiveLabel) {
        primaryAdapter.selectedModel?.let {
            mainLabel = it
            subLabel = label
            view?.setCurrentLabel("${mainLabel.name} - ${subLabel.name}")
        }
    }

    /**
     * Matching is by id only, so intent placeholders are replaced by fetched objects. The second
     * loop searches the children the first loop just loaded; if no main label matches, the
     * secondary adapter keeps what it held before. Example: intent main 3 and sub 7 selects main
     * label 3, loads its children, then selects child 7 if present.
     */
    fun syncSelectedLabels() {
        for (label in primaryAdapter.labels) {
            if (label.labelId == mainLabel.labelId) {
                mainLabel = label
                primaryAdapter.setSelected(label)
                primaryAdapter.notifyDataSetChanged()
                this.secondaryAdapter.setLabels(label.children)
                break
            }
        }
        for (label in secondaryAdapter.getLabels()) {
            if (label.labelId == subLabel.labelId) {
                subLabel = label
                secondaryAdapter.setSelected(label)
                secondaryAdapter.notifyDataSetChanged()
                return
            }
        }
    }

    /**
     * Uses the same four keys init reads, so the returned pair can be fed straight back in when
     * this screen is opened again.
     */
    fun finishWithResult() {
        val intent = Intent().apply {
            putExtra("mainLabelId", mainLabel.labelId)
            putExtra("subLabelId", subLabel.labelId)
            putExtra("mainLabelName", mainLabel.name)
            putExtra("subLabelName", subLabel.name)
        }
        view?.setResult(Activity.RESULT_OK, intent)
        view?.finish()
    }
}
