package app.call.common

/**
 * The distribution channel's switches. The app's channel is [app.call.common.AppConfig.flavor];
 * the main channel has every feature on.
 */
object ChannelUtil {

    private const val MAIN_CHANNEL = "official"

    @JvmStatic
    fun isMainChannel() = app.call.common.AppConfig.flavor == MAIN_CHANNEL

    object AppConfig {
        /** Lark invites reach the screens of this channel. */
        @JvmStatic
        fun isEnabled() = isMainChannel()
    }
}
