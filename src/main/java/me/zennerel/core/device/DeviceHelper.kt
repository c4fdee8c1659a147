package me.zennerel.core.device

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import app.call.common.AppConfig
import app.call.common.AppState
import app.download.PreferenceStore
import java.util.UUID

/**
 * Facts about the device: its id, maker, mobile operator and form factor.
 *
 * The context arguments accept what [PreferenceStore.contextOf] accepts.
 */
object DeviceHelper {

    private const val KEY_DEVICE_ID = "device_id"

    /**
     * A stable id for this install: [AppConfig.deviceId] when set, else ANDROID_ID, else a random
     * id kept in the preferences. Computed once.
     */
    @JvmStatic
    val deviceId: String by lazy {
        if (AppConfig.deviceId.isNotEmpty()) return@lazy AppConfig.deviceId
        val context = AppState.context
        @SuppressLint("HardwareIds")
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val id = if (!androidId.isNullOrEmpty()) androidId else {
            PreferenceStore.getString(context, KEY_DEVICE_ID, "").ifEmpty {
                UUID.randomUUID().toString().also { PreferenceStore.putString(context, KEY_DEVICE_ID, it) }
            }
        }
        AppConfig.deviceId = id
        id
    }

    @JvmStatic
    fun getDeviceId(@Suppress("UNUSED_PARAMETER") context: Any?): String = deviceId

    private val manufacturer: String get() = Build.MANUFACTURER.orEmpty().lowercase()

    @JvmStatic
    fun isHuawei(): Boolean = manufacturer.contains("huawei") || Build.BRAND.orEmpty().lowercase().contains("honor")

    @JvmStatic
    fun isHuaweiDevice(): Boolean = isHuawei()

    /**
     * Huawei's push opens the launcher with the payload ("pushType", "pushMsg") in the extras
     * bundle.
     */
    @JvmStatic
    fun usesBundlePushExtras(): Boolean = isHuawei()

    /** Vivo's and Oppo's pushes put the payload into the intent's extras. */
    @JvmStatic
    fun usesIntentPushExtras(): Boolean =
            manufacturer.contains("vivo") || manufacturer.contains("oppo") || manufacturer.contains("oneplus")

    /** The SIM operator (MCC+MNC, e.g. "46000"), or "" without a SIM. */
    @JvmStatic
    fun getIsp(context: Any?): String {
        val tm = PreferenceStore.contextOf(context).applicationContext
                .getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        return tm?.simOperator.orEmpty()
    }

    /** What the server receives as the device's "isp" entry. */
    @JvmStatic
    fun getDeviceInfo(context: Any?): String = getIsp(context)

    /** A large screen (a tablet). */
    @JvmStatic
    fun isPad(context: Any?): Boolean {
        val layout = PreferenceStore.contextOf(context).resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK
        return layout >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }
}
