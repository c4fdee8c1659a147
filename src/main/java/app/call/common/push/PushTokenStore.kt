/*
 * A lazily created singleton holding the push token and type. Both properties are loaded from
 * preferences when the instance is created, changed by assignment, persisted only by save and sent
 * by apply. apply reads the in-memory values, so it sends what was assigned even if save was not
 * called.
 */
package app.call.common.push

import app.cache.user.UserDao
import app.call.common.AppState
import app.download.PreferenceStore
import app.net.api.ApiManager
import app.net.sign.RequestParams
import app.rx.SchedulerProvider
import org.json.JSONObject
import timber.log.Timber

/**
 * The device's push token and the channel it came from (1 xiaomi, 2 huawei, 4 vivo), as the push
 * receivers report them. [save] keeps them on the device; [apply] binds them to the signed-in
 * account on the server (v1/users/settings/push/bind) so pushes reach this device.
 */
class PushTokenStore private constructor() {

    /**
     * An empty string, not null, when nothing was saved; apply treats both the same.
     */
    var pushToken: String? = PreferenceStore.getString(AppState.context, KEY_TOKEN, "")
    /**
     * 0 when no type was saved.
     */
    var pushType: Int = PreferenceStore.getInt(AppState.context, KEY_TYPE, 0)

    fun save() {
        PreferenceStore.putString(AppState.context, KEY_TOKEN, pushToken)
        PreferenceStore.putInt(AppState.context, KEY_TYPE, pushType)
    }

    /** Nothing is sent without a token or while nobody is signed in; sign-in binds it later. */
    fun apply() {
        val token = pushToken
        if (token.isNullOrEmpty() || !UserDao.isUserLoggedIn()) return
        val params = RequestParams.create()
        params.put("pushToken", token)
        params.put("pushType", pushType)
        // The result is only logged and a failed bind is not retried; pushType in the log message
        // is read when the callback runs.
        ApiManager.apiService.postPushBind(params.buildBody())
                .compose(SchedulerProvider.ioToMain<JSONObject>())
                .subscribe({ Timber.d("push token bound, type $pushType") },
                        { Timber.w("push token bind failed: ${it.message}") })
    }

    companion object {
        private const val KEY_TOKEN = "push_token"
        private const val KEY_TYPE = "push_type"

        /**
         * Volatile plus the second null check inside synchronized makes every thread get the same
         * fully built instance.
         */
        @Volatile
        private var instance: PushTokenStore? = null

        @JvmStatic
        fun getInstance(): PushTokenStore =
                instance ?: synchronized(this) { instance ?: PushTokenStore().also { instance = it } }
    }
}
