/*
 * Drives the live-creation screen. init reads the last settings, the stored share channel and the
 * location switch, fills the view, and starts the first-run guide. The label and cover screens
 * report back through onActivityResult, which updates settings and moves the guide on: label, then
 * topic, then start. createLive first saves the settings on the server and then creates the live;
 * the creating flag blocks repeats and the back key meanwhile, and success enters the room and
 * closes this screen. saveState and restoreState carry the settings, channel, location and guide
 * step across recreation.
 */
package app.module.live.presenter

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import app.constants.ShareChannel
import app.download.PermissionUtils
import app.download.PreferenceStore
import app.imageurl.BasePresenter
import app.live.room.LiveRoomManager
import app.module.live.R
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import app.rx.SchedulerProvider
import com.google.gson.Gson
import org.json.JSONObject
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.live.activity.LiveCreateActivity
import me.zennerel.live.activity.LiveSettingBackgroundActivity
import me.zennerel.live.activity.LiveSettingLabelActivity
import me.zennerel.model.data.live.LiveInfo
import me.zennerel.model.data.live.LiveSettings

/**
 * The create-a-live screen: the topic, the label pair, the cover and background, the location
 * switch and one share channel. The settings come from the "liveSettings" extra (the last live's)
 * and are saved back when the live is created. The first visit walks through the guide: label,
 * topic, cover, start.
 */
class LiveCreatePresenter(activity: LiveCreateActivity) : BasePresenter<LiveCreateActivity>(activity) {

    /**
     * These are the working settings. The label result, the cover reload and createLive edit them
     * in place, and they are sent whole with the create request.
     */
    private var settings = LiveSettings()
    private var shareChannel: ShareChannel? = null
    /**
     * True only when the user switched location on and the fine-location permission is held.
     */
    private var locationOpen = false
    private var topics: List<String>? = null
    /**
     * True from the start of the first-run guide until a live is created, when the guide is marked
     * as shown.
     */
    private var guiding = false
    /**
     * Set when the create request is subscribed and cleared on success or failure. createLive and
     * the back key both check it.
     */
    private var creating = false

    fun init() {
        (view?.intent?.getSerializableExtra("liveSettings") as? LiveSettings)?.let { settings = it }
        // The stored value is an enum ordinal: 2 picks the third ShareChannel, while -1 or any
        // ordinal past the end gives null, meaning no channel.
        shareChannel = ShareChannel.values().getOrNull(PreferenceStore.getInt(view, KEY_SHARE_CHANNEL, -1))
        // A stored "on" counts only while the permission is still granted, so a revoked permission
        // shows the switch as off.
        locationOpen = PreferenceStore.getBoolean(view, KEY_LOCATION, false) &&
                PermissionUtils.checkPermissions(view, Manifest.permission.ACCESS_FINE_LOCATION)
        view?.loadBackgroundImage()
        showSettings()
        showShareChannel()
        showLocation()
        view?.startRandomTopicAnimation()
        // The guide runs until KEY_GUIDE_SHOWN is stored, which only enterCreatedLive does.
        if (!PreferenceStore.getBoolean(view, KEY_GUIDE_SHOWN, false)) {
            guiding = true
            view?.showLabelGuide()
        }
    }

    private fun showSettings() {
        if (!settings.background.isNullOrEmpty()) view?.loadBackground(settings.background)
        view?.setLabel(labelText())
        settings.topic?.let { view?.setTopic(it) }
    }

    /**
     * Label id 0 means none has been chosen and shows the placeholder string. Otherwise main "A"
     * with sub "B" shows as "A - B", and a missing name becomes empty.
     */
    private fun labelText(): String = if (settings.mainLabelId == 0) {
        view?.getString(R.string.live_create_label).orEmpty()
    } else {
        "${settings.mainLabelName.orEmpty()} - ${settings.subLabelName.orEmpty()}"
    }

    private fun showShareChannel() {
        view?.run {
            // Each of the four buttons is set to selected or default, so at most one shows as
            // selected, and null leaves all four at default.
            if (shareChannel == ShareChannel.WECHAT) setWechatSelected() else setWechatDefault()
            if (shareChannel == ShareChannel.PENYOUQUAN) setTimelineSelected() else setTimelineDefault()
            if (shareChannel == ShareChannel.WEIBO) setWeiboSelected() else setWeiboDefault()
            if (shareChannel == ShareChannel.QZONE) setQzoneSelected() else setQzoneDefault()
        }
    }

    private fun showLocation() {
        if (locationOpen) view?.setLocationOpen() else view?.setLocationClosed()
    }

    /** Location permission may have been taken away in the system settings meanwhile. */
    fun resume() {
        // Only the in-memory switch is turned off; the stored preference stays on.
        if (locationOpen && !PermissionUtils.checkPermissions(view, Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationOpen = false
            showLocation()
        }
    }

    fun saveState(outState: Bundle) {
        outState.putSerializable(KEY_STATE_SETTINGS, settings)
        outState.putInt(KEY_SHARE_CHANNEL, shareChannel?.ordinal ?: -1)
        outState.putBoolean(KEY_LOCATION, locationOpen)
        outState.putBoolean(KEY_STATE_GUIDING, guiding)
    }

    fun restoreState(savedInstanceState: Bundle) {
        (savedInstanceState.getSerializable(KEY_STATE_SETTINGS) as? LiveSettings)?.let { settings = it }
        shareChannel = ShareChannel.values().getOrNull(savedInstanceState.getInt(KEY_SHARE_CHANNEL, -1))
        locationOpen = savedInstanceState.getBoolean(KEY_LOCATION, locationOpen)
        guiding = savedInstanceState.getBoolean(KEY_STATE_GUIDING, guiding)
        view?.setLabel(labelText())
        showShareChannel()
        showLocation()
    }

    /** The label pair comes back from LiveSettingLabelActivity, the cover from the cover screen. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_LABEL -> {
                // A cancelled label screen keeps the old labels and does not advance the guide.
                if (resultCode != Activity.RESULT_OK || data == null) return
                // Missing ids fall back to 0, which labelText and createLive treat as "no label
                // chosen".
                settings.mainLabelId = data.getIntExtra("mainLabelId", 0)
                settings.mainLabelName = data.getStringExtra("mainLabelName")
                settings.subLabelId = data.getIntExtra("subLabelId", 0)
                settings.subLabelName = data.getStringExtra("subLabelName")
                view?.setLabel(labelText())
                if (guiding) view?.showTopicGuide()
            }
            REQUEST_COVER -> {
                // The cover result code is not checked: the settings are reloaded whatever it is,
                // and the guide moves to its start step.
                reloadSettings()
                if (guiding) view?.showStartGuide()
            }
        }
    }

    /** The cover screen saved the cover and background on the server; the rest stays as edited. */
    private fun reloadSettings() {
        ApiManager.apiService.getLiveSettings()
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LiveSettings>() {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(data: LiveSettings) {
                        // Only the cover and background are taken from the server, so the label
                        // and topic edited on this screen are not overwritten.
                        settings.coverUrl = data.coverUrl
                        settings.background = data.background
                        // An empty background from the server leaves the one already shown.
                        if (!data.background.isNullOrEmpty()) view?.loadBackground(data.background)
                    }
                })
    }

    /** While a live is being created, back waits for it. */
    fun handleBackPressed(): Boolean = creating

    fun handlePermissionsResult(activity: Activity, source: String, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        onRequestPermissionsResult(activity, source, requestCode, permissions, grantResults)
    }

    /**
     * Also called directly by toggleLocation when the permission is already held. It turns
     * location on, stores that, and updates the switch.
     */
    override fun onPermissionResult(requestCode: Int) {
        if (requestCode == REQUEST_LOCATION) {
            locationOpen = true
            PreferenceStore.putBoolean(view, KEY_LOCATION, true)
            showLocation()
        }
    }

    fun createLive(topic: String) {
        // A tap while a create request is under way is ignored.
        if (creating) return
        val text = topic.trim()
        // The checks run in order: an empty or all-space topic is refused before a missing label,
        // so only one toast shows.
        if (text.isEmpty()) {
            view?.showToast("请输入电台话题")
            return
        }
        if (settings.mainLabelId == 0) {
            view?.showToast("请选择电台标签")
            return
        }
        // The trimmed topic is kept in settings before the request, so saveState keeps it even if
        // creation fails.
        settings.topic = text
        val params = RequestParams.create()
                .put("topic", text)
                .put("mainLabelId", settings.mainLabelId)
                .put("mainLabelName", settings.mainLabelName)
                .put("subLabelId", settings.subLabelId)
                .put("subLabelName", settings.subLabelName)
                .put("coverUrl", settings.coverUrl)
                .put("background", settings.background)
        // Two calls run in sequence. First the settings are saved without the location flag; only
        // once that succeeds is the live created, with the same fields plus isLocation. A failure
        // in either call ends in onFailure.
        ApiManager.apiService.postLiveSettings(params.buildBody())
                .flatMap { ApiManager.apiService.createLive(params.put("isLocation", locationOpen).buildBody()) }
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        // Set on subscribe, before either request answers, so repeated taps return
                        // early.
                        creating = true
                        view?.showLoading(false)
                        addDisposable(d)
                    }

                    override fun onSuccess(data: JSONObject) {
                        creating = false
                        view?.dismissLoading()
                        // The JSON answer is turned into a LiveInfo by passing its string form
                        // through Gson.
                        enterCreatedLive(Gson().fromJson(data.toString(), LiveInfo::class.java))
                    }

                    override fun onFailure(error: me.zennerel.model.exception.PwError) {
                        creating = false
                        view?.dismissLoading()
                        // The loading dialog is closed first, and then the base class handles the
                        // error.
                        super.onFailure(error)
                    }

                    override fun errorMessage(): String = "创建电台失败"
                })
    }

    private fun enterCreatedLive(liveInfo: LiveInfo) {
        // If the activity is already gone, the room is not entered.
        val activity = view ?: return
        if (guiding) {
            guiding = false
            // The guide is marked as shown only here, so leaving before any live is created shows
            // it again next time.
            PreferenceStore.putBoolean(activity, KEY_GUIDE_SHOWN, true)
        }
        LiveRoomManager.withLiveInfo(liveInfo)
                .withLivePosition("my_live")
                .enterRoom(activity)
        // The create screen closes after the room is entered, so it is no longer in the back
        // stack.
        activity.finish()
    }

    /** The last guide step: the live starts with the topic typed by the guide. */
    fun startLive() {
        // The guide's topic field wins whenever it is in the layout, even if it is empty. The main
        // topic field is read only when no guide field is found.
        val guideTopic = view?.findViewById<EditText>(R.id.et_guide_live_topic)?.text?.toString()
        val topic = guideTopic ?: view?.findViewById<EditText>(R.id.et_live_topic)?.text?.toString()
        createLive(topic.orEmpty())
    }

    /** A second tap on the chosen channel clears it; the choice is kept for the next live. */
    fun share(channel: ShareChannel) {
        // Tapping WECHAT sets it, and tapping it again clears it to null. The choice is stored as
        // its ordinal, or -1 for none.
        shareChannel = if (shareChannel == channel) null else channel
        PreferenceStore.putInt(view, KEY_SHARE_CHANNEL, shareChannel?.ordinal ?: -1)
        showShareChannel()
    }

    fun toggleLocation() {
        // Turning location off needs no permission. Turning it on either uses a permission already
        // held at once, or asks for it with REQUEST_LOCATION.
        if (locationOpen) {
            locationOpen = false
            PreferenceStore.putBoolean(view, KEY_LOCATION, false)
            showLocation()
        } else if (PermissionUtils.checkPermissions(view, Manifest.permission.ACCESS_FINE_LOCATION)) {
            onPermissionResult(REQUEST_LOCATION)
        } else {
            view?.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION)
        }
    }

    fun editLabel() {
        val activity = view ?: return
        val intent = Intent(activity, LiveSettingLabelActivity::class.java).apply {
            // The current labels go to the label screen, and the result comes back under the same
            // keys in onActivityResult.
            putExtra("mainLabelId", settings.mainLabelId)
            putExtra("mainLabelName", settings.mainLabelName)
            putExtra("subLabelId", settings.subLabelId)
            putExtra("subLabelName", settings.subLabelName)
        }
        activity.startActivityForResult(intent, REQUEST_LABEL)
    }

    fun editCover() {
        val activity = view ?: return
        activity.startActivityForResult(Intent(activity, LiveSettingBackgroundActivity::class.java), REQUEST_COVER)
    }

    /** A topic from the server's list, other than the one shown; the list is fetched once. */
    fun randomTopic() {
        val cached = topics
        // The fetched list is cached in topics, and later taps reuse it through Observable.just.
        // The map and the io-to-main scheduling apply only to the fetch, so the cached branch
        // emits at once on the caller's thread.
        val source = if (cached != null) Observable.just(cached) else ApiManager.apiService.getLiveTopics()
                .map { json -> json.optJSONArray("topics")?.let { array -> List(array.length()) { array.optString(it) } }.orEmpty() }
                .compose(SchedulerProvider.ioToMain())
        addDisposable(source.subscribe({ list ->
            topics = list
            val current = view?.findViewById<EditText>(R.id.et_live_topic)?.text?.toString()
            // The topic now in the field is left out. So with a one-topic list equal to it, or
            // with an empty list, the field does not change.
            list.filter { it != current }.randomOrNull()?.let { view?.setTopic(it) }
        }, { view?.showToast("获取话题失败") }))
    }

    fun onCloseClick() {
        view?.finish()
    }

    fun release() {
        destroy()
    }

    companion object {
        /**
         * These request codes tell the label, cover and location-permission answers apart.
         */
        private const val REQUEST_LABEL = 4101
        private const val REQUEST_COVER = 4102
        private const val REQUEST_LOCATION = 2308
        /**
         * KEY_SHARE_CHANNEL and KEY_LOCATION name both the stored preferences and the saved-state
         * entries.
         */
        private const val KEY_SHARE_CHANNEL = "liveShareChannel"
        private const val KEY_LOCATION = "liveLocationOpen"
        private const val KEY_GUIDE_SHOWN = "liveCreateGuideShown"
        private const val KEY_STATE_SETTINGS = "liveSettings"
        private const val KEY_STATE_GUIDING = "liveCreateGuiding"
    }
}
