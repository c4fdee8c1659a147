/*
 * Drives the profile drawer. It fetches the user, relationship counts, side bar entries and
 * labels, pushes them to the fragment, and builds intents for the screens the drawer opens.
 * Network calls and bus events all add their subscriptions to the shared disposables, and
 * callbacks check view() because the fragment may be gone when results arrive. Two flags,
 * showBadge from stored version numbers and feedbackUnread from the feedback SDK, are merged by
 * syncMainActivity into hasUnread, which drives both the drawer tip and the MainActivity badge.
 * init must run first, since it creates the lateinit sideBarAdapter that loadSideBar fills.
 */
package app.conversation.presenter

import android.content.Intent
import android.net.Uri
import app.download.PreferenceStore
import app.util.orDefault
import app.imageurl.BasePresenter
import app.index.fragment.ProfileDrawerFragment
import app.net.api.ApiManager
import app.net.api.WebUrlConfig
import app.net.callback.ApiCallback
import app.network.NetworkUtils
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.call.common.UserSession
import app.setting.adapter.SideBarAdapter
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import java.util.Locale
import me.obvenia.obvenia.main.activity.MainActivity
import me.obvenia.obvenia.setting.activity.SettingActivity
import me.zennerel.call.activity.CallHistoryActivity
import me.zennerel.common.activity.WalletActivity
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.model.R
import me.zennerel.model.data.setting.SideBar
import me.zennerel.model.data.setting.SideBarList
import me.zennerel.model.data.user.MainLabel
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.data.user.RelationshipCount
import me.zennerel.model.event.FeedbackEvent
import me.zennerel.model.event.FeedbackReadEvent
import me.zennerel.user.event.RefreshLabels
import me.zennerel.user.event.UserProfileUpdateEvent
import me.zennerel.user.userinfo.activity.EditLabelsActivity
import me.zennerel.user.userinfo.activity.RelationshipListActivity
import me.zennerel.user.userinfo.activity.UpdateProfileActivity
import me.zennerel.user.userinfo.activity.UserInfoActivity

class MinePresenter(fragment: ProfileDrawerFragment) : BasePresenter<ProfileDrawerFragment>(fragment) {
    /**
     * Last user delivered by fetchUser; while it is null, helpIntent, userUrlIntent and
     * userInfoIntent return null.
     */
    var user: PWUser? = null
    /**
     * Recomputed in syncMainActivity as showBadge OR feedbackUnread; settingsIntent clears it
     * together with both sources.
     */
    var hasUnread = false
    /**
     * Created in init with an empty list and a click handler that routes to openUrl; a loadSideBar
     * result arriving before init would throw, because the property is lateinit.
     */
    lateinit var sideBarAdapter: SideBarAdapter
    /**
     * True when the stored showBadgeVersion is below targetVersion, e.g. 3 < 5 gives true.
     */
    var showBadge = false
    /**
     * Set when the feedback SDK reports an unread count above zero; cleared by FeedbackReadEvent
     * or settingsIntent.
     */
    var feedbackUnread = false
    /**
     * Falls back to 0 when no user has been loaded.
     */
    val userId: Int
        get() = if (user != null) user!!.userId else 0

    /**
     * Refresh entry point; unlike init it also loads relationship counts, but it neither creates
     * the adapter nor subscribes to events, so init must have run earlier.
     */
    fun loadData() {
        loadRelationshipCount()
        loadBadge()
        loadSideBar()
        loadLabels()
    }

    fun loadUserInfo() {
        // Applies the fetched user to the drawer: avatar, name, and an id line built from the app
        // name, a fixed suffix and the numeric user id.
        fetchUser { model: PWUser ->
            user = model
            view()?.loadAvatar(model.avatar, model.gender)
            view()?.setDrawerName(model.name)
            // The id line needs getString from the view, so it is skipped when the view is gone.
            if (view() != null) {
                val pwId: String = String.format(
                    Locale.getDefault(),
                    (view()?.getString(R.string.app_name) ?: "") + "号：%d",
                    model.userId
                )
                view()?.setPwid(pwId)
            }
        }
    }

    fun loadFeedbackUnread() {
        // The count can only switch feedbackUnread on; a zero count leaves an earlier true
        // untouched.
        FeedbackAPI.getFeedbackUnreadCount(object : IUnreadCountCallback {
            override fun onSuccess(unreadCount: Int) {
                if (unreadCount > 0) {
                    feedbackUnread = true
                    // The flag is recorded even without a view, so a later syncMainActivity still
                    // picks it up.
                    if (view() == null) return
                    // Moves to the main thread through a one-item Observable before touching the
                    // UI; keeping the disposable lets the presenter cancel a pending hop.
                    disposables.add(Observable.just(true)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<Boolean> { syncMainActivity() },
                            Consumer<Throwable> {}))
                }
            }

            override fun onError(code: Int, info: String) {
                // Errors are only logged; feedbackUnread keeps its previous value.
                timber.log.Timber.e("get feedback unread error : %d", *arrayOf<Any>(code))
            }
        })
    }

    fun loadRelationshipCount() {
        // Offline, a toast is shown and no request is made, so the displayed counts keep their old
        // values.
        if (!NetworkUtils.isConnected(view()?.context)) {
            view()?.showToast(R.string.server_error)
            return
        }
        val apiService = ApiManager.service()
        apiService.getRelationshipStatistics()
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ApiCallback<RelationshipCount>() {
                override fun onSubscribe(d: Disposable) {
                    // Storing each subscription lets in-flight calls be cancelled along with the
                    // presenter's other disposables.
                    disposables.add(d)
                }

                override fun onSuccess(t: RelationshipCount) {
                    if (view() == null) return
                    view()!!.showRelationCounts(t)
                }
            })
    }

    fun loadBadge() {
        fetchUser { model: PWUser ->
            user = model
            view()?.loadAvatar(model.avatar, model.gender)
            view()?.setDrawerName(model.name)
            if (view() != null) {
                val pwId: String = String.format(
                    Locale.getDefault(),
                    (view()?.getString(R.string.app_name) ?: "") + "号：%d",
                    model.userId
                )
                view()?.setPwid(pwId)
            }
            // Both versions default to 0, so with neither key stored the check is 0 < 0, which is
            // false, and no badge shows.
            val packageVersion: Int = PreferenceStore.getInt(view()?.context, "targetVersion", 0)
            val versionCode: Int =
                PreferenceStore.getInt(view()?.context, "showBadgeVersion", 0)

            showBadge = versionCode < packageVersion
            // Pushes the new badge state at once, combined with whatever feedbackUnread currently
            // holds.
            syncMainActivity()
        }
    }

    fun syncMainActivity() {
        // E.g. showBadge false and feedbackUnread true give true.
        hasUnread = if (showBadge || feedbackUnread) true else false
        // The flag is computed before the view check, so the state stays correct while detached.
        if (view() == null) return
        view()!!.setSettingTipsVisible(hasUnread)
        // Only a MainActivity host gets the badge update; any other host returns after the drawer
        // tip is set.
        val mainActivity: MainActivity = view()!!.activity as? MainActivity ?: return
        if (hasUnread) {
            mainActivity.updateMineBadge()
        } else {
            mainActivity.refreshMineBadge()
        }
    }

    fun settingsIntent(): Intent {
        // Opening settings clears all three flags and syncs the UI before the intent is built; the
        // stored version keys are not written here, so a later loadBadge can set showBadge again.
        if (hasUnread) {
            hasUnread = false
            showBadge = false
            feedbackUnread = false
            syncMainActivity()
        }
        return Intent(view()?.context, SettingActivity::class.java)
    }

    fun openProfileEdit() {
        if (view() == null) return
        view()!!.startActivity(Intent(view()?.context, UpdateProfileActivity::class.java))
    }

    fun walletIntent(): Intent {
        return Intent(view()?.context, WalletActivity::class.java)
    }

    fun menuWebIntent(): Intent {
        val intent: Intent = Intent(view()?.context, WebViewActivity::class.java)
        intent.putExtra("url", WebUrlConfig.creditUrl)
        intent.putExtra("menu", 16)
        return intent
    }

    fun helpIntent(): Intent? {
        // Returns null without a loaded user, so callers must handle a missing intent.
        if (user == null) return null
        val intent: Intent = Intent(view()?.context, WebViewActivity::class.java)
        intent.putExtra("url", WebUrlConfig.helpUrl)
        return intent
    }

    fun loadSideBar() {
        ApiManager.service().getSideBarList()
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ApiCallback<SideBarList>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(sideBarList: SideBarList) {
                    // A null or empty list hides the side bar.
                    if (sideBarList.bars == null || sideBarList.bars!!.isEmpty()) {
                        view()?.hideSidebar()
                        return
                    }
                    val data: MutableList<SideBar> = java.util.ArrayList()
                    // Keeps only entries whose isOpened is true; e.g. three entries with one open
                    // yield a one-item list.
                    for (sideBar: SideBar in sideBarList.bars.orDefault()) {
                        if (sideBar.isOpened) {
                            data.add(sideBar)
                        }
                    }
                    // A list in which no entry is open is treated like an empty one.
                    if (data.isEmpty()) {
                        view()?.hideSidebar()
                        return
                    }
                    // The same adapter gets new data and is handed to the view on each successful
                    // load.
                    sideBarAdapter.replaceData(data)
                    view()?.setUpSideBar(sideBarAdapter)
                }
            })
    }

    fun openRelationships(tabIndex: Int) {
        val intent: Intent = Intent(view()?.activity, RelationshipListActivity::class.java)
        intent.putExtra("tabIndex", tabIndex)
        // Started from the activity with request code 4097, so the result is delivered to the
        // activity rather than to the fragment.
        view()?.activity?.startActivityForResult(intent, 4097)
    }

    fun subscribeEvents() {
        // Each bus subscription observes on the main thread and passes errors to an empty
        // consumer; per RxJava, an error still ends that subscription.
        disposables.add(
            RxBus.getDefault()
                .toObservable(UserProfileUpdateEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<UserProfileUpdateEvent> { loadUserInfo() }, Consumer<Throwable> {}))

        disposables.add(
            RxBus.getDefault()
                .toObservable(FeedbackReadEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<FeedbackReadEvent> {
                    // Clears only the feedback source; showBadge can still keep hasUnread true.
                    feedbackUnread = false
                    syncMainActivity()
                }, Consumer<Throwable> {}))

        disposables.add(
            RxBus.getDefault()
                .toObservable(FeedbackEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<FeedbackEvent> { loadFeedbackUnread() },
                    Consumer<Throwable> {}))

        disposables.add(
            RxBus.getDefault()
                .toObservable(RelationshipCount::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<RelationshipCount> { updateRelationshipCount(it) },
                    Consumer<Throwable> {}))

        disposables.add(
            RxBus.getDefault()
                .toObservable(RefreshLabels::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<RefreshLabels> {
                    // Null or empty labels reset the label; otherwise they are passed on
                    // unchanged.
                    if (it.labels.isNullOrEmpty()) {
                        view()?.resetSelfLabel()
                    } else {
                        view()?.setSelfLabel(it.labels)
                    }
                }, Consumer<Throwable> {}))
    }

    fun loadLabels() {
        val params: MutableMap<String, Int> = HashMap<String, Int>()
        // Requests kind 1 labels for the session user id, not for the loaded user.
        params.put("kind", 1)
        ApiManager.service().getUserLabels(UserSession.userId, params)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ApiCallback<MainLabel>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onSuccess(mainLabel: MainLabel) {
                    if (mainLabel.labels == null || mainLabel.labels!!.isEmpty()) {
                        view()?.resetSelfLabel()
                    } else {
                        // Names are joined with joinToString's default separator, e.g. names a and
                        // b give "a, b".
                        view()?.setSelfLabel(
                            mainLabel.labels?.joinToString { label -> label.name.toString() }
                        )
                    }
                }
            })
    }

    fun updateRelationshipCount(bus: RelationshipCount?) {
        // Null events are ignored, as is a missing view.
        if (view() == null || bus == null) return
        view()!!.showRelationCounts(bus)
    }

    fun init() {
        // Fails fast without a view or context, because the adapter needs a non-null context.
        if (view() == null || view()!!.context == null) throw NullPointerException()
        sideBarAdapter = SideBarAdapter(
            view()!!.context!!, ArrayList<SideBar>()
        ) { url -> openUrl(url) }
        // The adapter has to exist before this point, because the side bar callback writes to it.
        loadBadge()
        loadSideBar()
        loadLabels()
        subscribeEvents()
    }

    fun openUrl(url: String?) {
        // Null or empty URLs are ignored.
        if (url != null && !url.isEmpty()) {
            var newUrl = url
            val uri: Uri = Uri.parse(url)
            val paramsSet: Set<String> = uri.queryParameterNames
            // Give URLs without a query part a placeholder parameter
            if (paramsSet.size == 0) {
                // E.g. host/page becomes host/page?a=b, while host/page?id=1 is left as is.
                newUrl = url + "?a=b"
            }
            val intent: Intent = Intent(view()?.context, WebViewActivity::class.java)
            intent.putExtra("url", newUrl)
            view()?.startActivity(intent)
        }
    }

    fun userUrlIntent(): Intent? {
        if (user == null) return null
        val intent: Intent = Intent(view()?.context, WebViewActivity::class.java)
        // The user id is appended directly to the base URL with no separator.
        intent.putExtra("url", WebUrlConfig.statisticUrl + user?.userId)
        return intent
    }

    fun openCallHistory() {
        if (view() == null) return
        view()!!.startActivity(Intent(view()?.context, CallHistoryActivity::class.java))
    }

    fun editLabelsIntent(): Intent {
        val intent: Intent = Intent(view()?.context, EditLabelsActivity::class.java)
        intent.putExtra("editLabelType", 1)
        return intent
    }

    fun userInfoIntent(): Intent? {
        // Stays null when no user is loaded or no activity is attached.
        var intent: Intent? = null
        if (user != null) {
            val activity = view()?.activity
            if (activity != null) {
                intent = Intent(activity, UserInfoActivity::class.java)
                intent.putExtra("tuid", if (user != null) user!!.userId else 0)
            }
        }
        return intent
    }
}
