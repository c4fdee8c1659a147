package app.call.common

/**
 * The distribution channel's switches. The app's channel is [app.call.common.AppConfig.flavor];
 * the main channel has every feature on.
 */
object ChannelUtil {

    private const val MAIN_CHANNEL = "official"
    private const val GOOGLE_CHANNEL = "google"

    @JvmStatic
    fun isMainChannel() = app.call.common.AppConfig.flavor == MAIN_CHANNEL

    /** Channel builds sign in with an SMS code (PhoneLoginActivity) instead of a password. */
    @JvmStatic
    fun isPhoneLogin() = !isMainChannel()

    /** Channel builds: QQ sign-in also asks for the union id, and QQ/Weibo sign-in run without their apps. */
    @JvmStatic
    fun isChannelAvailable() = !isMainChannel()

    /** Search results show the users' gender in the main channel. */
    @JvmStatic
    fun shouldShowGender() = isMainChannel()

    object AppConfig {
        /** The chat's image and red-envelope buttons and the live input's dimmed send icon: main channel only. */
        @JvmStatic
        fun isFeatureEnabled() = isMainChannel()

        /** Channel builds show the voice greeting dialog at the bottom, full width. */
        @JvmStatic
        fun isBottomDialogStyle() = !isMainChannel()

        /** Channel builds use the dark search fields. */
        @JvmStatic
        fun isDarkMode() = !isMainChannel()

        /** Lark invites reach the screens of this channel. */
        @JvmStatic
        fun isEnabled() = isMainChannel()

        /** Channel builds keep private comment counts out of rich text. */
        @JvmStatic
        fun isRestricted() = !isMainChannel()

        /** Channel builds write durations with a unit ("12s") instead of 12". */
        @JvmStatic
        fun useSecondUnit() = !isMainChannel()

        /** The Google Play build, which links to no outside pages. */
        @JvmStatic
        fun isGoogleVersion() = app.call.common.AppConfig.flavor == GOOGLE_CHANNEL
    }
}
