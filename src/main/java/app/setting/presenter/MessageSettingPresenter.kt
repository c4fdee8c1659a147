/*
 * Drives the message-settings screen: building the presenter reports cache sizes, shows the
 * notification switches from the session copy and then from the server once a user id arrives, and
 * loads the level switches from the server. The switch setters only change the one in-memory
 * NotificationSettings. Nothing is stored or sent until saveNotificationSettings writes it to
 * preferences under userId, copies it into the session and posts it with uploadSettings.
 * uploadSettings also sends notificationEnabled, which stays false until checkNotificationEnabled
 * has run. The cache-clearing methods delete files and then report "0K" without measuring again.
 */
package app.setting.presenter

import android.content.Intent
import android.net.Uri
import app.call.common.UserSession
import app.rx.SchedulerProvider
import app.download.PreferenceStore
import app.download.StorageUtils
import app.imageurl.BasePresenter
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import androidx.core.app.NotificationManagerCompat
import com.bumptech.glide.Glide
import com.google.gson.Gson
import me.obvenia.obvenia.ObveniaApp
import me.obvenia.obvenia.setting.activity.BlockListActivity
import me.obvenia.obvenia.setting.activity.DeviceHelpActivity
import me.obvenia.obvenia.setting.activity.MessageSettingActivity
import me.zennerel.model.data.setting.LevelSettings
import me.zennerel.model.data.setting.NotificationSettings
import me.zennerel.model.exception.PwError
import org.json.JSONObject
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

class MessageSettingPresenter(activity: MessageSettingActivity) : BasePresenter<MessageSettingActivity>(activity) {
    /**
     * Non-null handle on the activity, used where a Context is required (Glide,
     * NotificationManagerCompat), while every other view access goes through the nullable view.
     */
    private val settingActivity = activity

    /**
     * One instance for the presenter's whole life, changed in place by copy calls and by the
     * setters, and read by saveNotificationSettings and uploadSettings.
     */
    private var notificationSettings = NotificationSettings()
    /**
     * Sent to the server as notificationSwitch; only checkNotificationEnabled sets it, so a save
     * made before that call uploads false.
     */
    private var notificationEnabled = false
    /**
     * Stays 0 until the observeUserId callback in initView runs; a save made earlier stores
     * preferences under id 0.
     */
    private var userId = 0

    /**
     * The property initializers above run before this block, so initView sees notificationSettings
     * already built; moving the block above them would run the loads against null fields.
     */
    init {
        initView()
    }

    /**
     * Deletes every child of the cache directory recursively but keeps the directory itself, then
     * clears app-level caches, and finally reports zero without re-measuring.
     */
    fun clearCache() {
        val file = StorageUtils.getCacheDir()
        if (file.exists()) {
            val files = file.listFiles()
            // listFiles returns null when the path is not a readable directory; both null and
            // empty skip the loop.
            if (files != null && files.isNotEmpty()) {
                for (item in files) {
                    item.deleteRecursively()
                }
            }
        }
        ObveniaApp.instance.clearCaches()

        view?.showToast("清除成功")
        view?.showCacheSize("0K")
    }

    fun clearImageCache() {
        val file = StorageUtils.getImageCacheDir()
        if (file.exists()) {
            val files = file.listFiles()
            if (files != null && files.isNotEmpty()) {
                for (item in files) {
                    // File.delete removes files and only empty subdirectories, unlike
                    // deleteRecursively in clearCache, so a subdirectory that still has content
                    // stays in place.
                    item.delete()
                }
            }
        }

        view?.showToast("清除成功")
        view?.showImageCacheSize("0K")
    }

    /**
     * The size shown is Glide's photo cache plus the app cache directory; if the app cache is
     * missing, only the Glide size is shown.
     */
    private fun loadCacheSize() {
        // Glide's photo cache directory
        val glideCache = Glide.getPhotoCacheDir(settingActivity)
        val glideImgCacheSize = StorageUtils.getFolderSize(glideCache)
        val file = StorageUtils.getCacheDir()
        if (file.exists()) {
            val size = StorageUtils.getFolderSize(file) + glideImgCacheSize
            val formatSize = StorageUtils.formatStorageSize(size)
            view?.showCacheSize(formatSize)
        } else {
            val formatSize = StorageUtils.formatStorageSize(glideImgCacheSize)
            view?.showCacheSize(formatSize)
        }
    }

    private fun loadImageCacheSize() {
        val file = StorageUtils.getImageCacheDir()
        if (file.exists()) {
            val size = StorageUtils.getFolderSize(file)
            val formatSize = StorageUtils.formatStorageSize(size)
            view?.showImageCacheSize(formatSize.toString())
        } else {
            // A missing image cache directory shows an empty label rather than a zero size.
            view?.showImageCacheSize("")
        }
    }

    /**
     * Shows values in two steps: the session's settings at once, then the server's values when
     * they arrive. The result of copy is discarded, so this relies on copy changing the receiver
     * in place.
     */
    private fun loadNotificationSettings() {
        notificationSettings.copy(UserSession.getSettings())
        notificationSettings.apply {
            view?.updateCallSwitch(callSwitch)
            view?.updateLiveSwitch(liveSwitch)
            view?.updateEmotionSwitch(emotionSwitch)
        }
        // Only the call, live and emotion switches reach the view here; contactSwitch and
        // groupSwitch are carried along for uploadSettings but never displayed.
        ApiManager.apiService.getNotificationSettings()
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<NotificationSettings>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(settings: NotificationSettings) {
                        notificationSettings.copy(settings)
                        notificationSettings.apply {
                            view?.updateCallSwitch(callSwitch)
                            view?.updateLiveSwitch(liveSwitch)
                            view?.updateEmotionSwitch(emotionSwitch)
                        }
                    }
                })
    }

    /**
     * The loading indicator starts in onSubscribe and is dismissed in onNext or onError, so it
     * does not stay on screen if the request fails.
     */
    fun loadLevelSettings() {
        ApiManager.apiService.getLevelSettings()
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : Observer<LevelSettings> {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        disposables.add(d)
                    }

                    override fun onComplete() {
                    }

                    override fun onError(e: Throwable) {
                        view?.dismissLoading()
                    }

                    override fun onNext(data: LevelSettings) {
                        view?.apply {
                            dismissLoading()

                            val voiceSwitch = data.voiceSwitch
                            val kryptonSwitch = data.kryptonSwitch
                            // The section is hidden only when both switches are present and
                            // hidden. Example: voiceSwitch null and kryptonSwitch hidden gives
                            // null == true, which is false, so showLevelLimit runs.
                            if (voiceSwitch?.isHided == true && kryptonSwitch?.isHided == true) {
                                hideLevelLimit()
                            } else {
                                showLevelLimit()
                            }

                            // Both branches set the same limit text; the voice branch runs second,
                            // so its desc wins when both switches are present.
                            if (kryptonSwitch != null) {
                                setLevelLimitText(kryptonSwitch.desc)
                                setKryptonSwitch(kryptonSwitch.isOpened, !kryptonSwitch.isHided)
                            }

                            if (voiceSwitch != null) {
                                setLevelLimitText(voiceSwitch.desc)
                                setVoiceSwitch(voiceSwitch.isOpened, !voiceSwitch.isHided)
                            }

                            val banGift = data.banGift
                            // With banGift null, neither showBanGift nor hideBanGift runs, and the
                            // view keeps its current state.
                            if (banGift != null) {
                                if (!banGift.isHided) {
                                    showBanGift()
                                    setBanGiftOpened(banGift.isOpened)
                                    setBanGiftInfo(banGift.title, banGift.desc)
                                } else {
                                    hideBanGift()
                                }
                            }
                        }
                    }
                })
    }

    /**
     * Changes only the in-memory copy; nothing is stored or sent until saveNotificationSettings.
     */
    fun setCallSwitch(opened: Boolean) {
        notificationSettings.callSwitch = opened
    }

    fun setLiveSwitch(opened: Boolean) {
        notificationSettings.liveSwitch = opened
    }

    fun setEmotionSwitch(opened: Boolean) {
        notificationSettings.emotionSwitch = opened
    }

    /**
     * Order: local JSON under key "push_str" for userId, then the session's settings, then the
     * server. A failed upload does not undo the two local writes.
     */
    fun saveNotificationSettings() {
        val json = Gson().toJson(notificationSettings)
        PreferenceStore.putString(view, userId, "push_str", json)
        UserSession.getSettings().copy(notificationSettings)
        uploadSettings()
    }

    /**
     * type selects the failure callback: 1 voice, 2 krypton, 3 ban gift. Any other value is still
     * posted, but a failure only dismisses loading.
     */
    fun updateLevelHidden(hided: Boolean, type: Int) {
        val params = RequestParams.create()
        params.put("hide", hided)
        params.put("type", type)
        val body = params.buildBody()
        ApiManager.apiService.postLevelSwitchSettings(body)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        disposables.add(d)
                    }

                    override fun onNext(result: JSONObject) {
                        view?.dismissLoading()
                    }

                    override fun onFailure(error: PwError) {
                        view?.dismissLoading()
                        when (type) {
                            1 -> view?.onVoiceHideFailed()
                            2 -> view?.onKryptonHideFailed()
                            3 -> view?.onBanGiftHideFailed()
                        }
                    }
                })
    }

    /**
     * Sends all six flags at once; notificationSwitch comes from notificationEnabled, not from
     * notificationSettings.
     */
    private fun uploadSettings() {
        val body = RequestParams.create().run {
            put("notificationSwitch", notificationEnabled)
            put("callSwitch", notificationSettings.callSwitch)
            put("contactSwitch", notificationSettings.contactSwitch)
            put("groupSwitch", notificationSettings.groupSwitch)
            put("liveSwitch", notificationSettings.liveSwitch)
            put("emotionSwitch", notificationSettings.emotionSwitch)

            buildBody()
        }
        ApiManager.apiService.postNotificationSwitch(body)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : Observer<JSONObject> {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(json: JSONObject) {
                    }

                    override fun onError(e: Throwable) {
                        view?.showToast("")
                    }

                    override fun onComplete() {
                    }
                })
    }

    /**
     * Starts the help screen and then the system app-details settings for this package, one after
     * the other.
     */
    fun openPermissionSettings() {
        val intent = Intent(view, DeviceHelpActivity::class.java)
        view?.startActivity(intent)

        val settingsIntent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${view?.packageName}"))
        view?.startActivity(settingsIntent)
    }

    fun openBlockList() {
        val intent = Intent(view, BlockListActivity::class.java)
        view?.startActivity(intent)
    }

    /**
     * Cache sizes are measured synchronously; notification settings wait for the user id, because
     * saving needs it; level settings start right away.
     */
    private fun initView() {
        loadCacheSize()
        loadImageCacheSize()

        observeUserId {
            userId = it
            loadNotificationSettings()
        }

        loadLevelSettings()
    }

    /**
     * Must run before saveNotificationSettings for the upload to carry the real system state,
     * since notificationEnabled starts false.
     */
    fun checkNotificationEnabled() {
        // whether the system allows notifications for this app
        notificationEnabled = NotificationManagerCompat.from(settingActivity).areNotificationsEnabled()
        if (notificationEnabled)
            view?.showNotificationEnabled()
        else
            view?.showNotificationDisabled()
    }
}
