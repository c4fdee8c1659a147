/*
 * Maps the build's flavor string to feature switches. Each switch compares
 * app.call.common.AppConfig.flavor with "official" (or "google" for isGoogleVersion) on every
 * call, so nothing is cached. A flavor other than "official" counts as a channel build. The nested
 * AppConfig object holds further switches, and @JvmStatic lets Java call all of them as static
 * methods.
 */
package app.call.common

/**
 * The distribution channel's switches. The app's channel is [app.call.common.AppConfig.flavor];
 * the main channel has every feature on.
 */
object ChannelUtil {

    /**
     * The only flavor treated as the main channel; any other value gives the channel-build
     * behaviour.
     */
    private const val MAIN_CHANNEL = "official"
    /**
     * "google" is not "official", so the Google Play build also gets every channel-build
     * behaviour, e.g. isPhoneLogin true and imageCornerRadius 0.
     */
    private const val GOOGLE_CHANNEL = "google"

    /**
     * Written with its package because inside ChannelUtil the bare name AppConfig resolves to the
     * nested object below, which has no flavor.
     */
    @JvmStatic
    fun isMainChannel() = app.call.common.AppConfig.flavor == MAIN_CHANNEL

    /** Channel builds sign in with an SMS code (PhoneLoginActivity) instead of a password. */
    @JvmStatic
    fun isPhoneLogin() = !isMainChannel()

    /** Channel builds: QQ sign-in also asks for the union id, and QQ/Weibo sign-in run without their apps. */
    @JvmStatic
    fun isChannelAvailable() = !isMainChannel()

    /** Channel builds show the second help icon. */
    @JvmStatic
    fun showNewHelpStyle() = !isMainChannel()

    /** Search results show the users' gender in the main channel. */
    @JvmStatic
    fun shouldShowGender() = isMainChannel()

    /** The live room's share button: main channel only. */
    @JvmStatic
    fun isKryptonChannel() = isMainChannel()

    /** Channel builds draw no divider under the title bar. */
    @JvmStatic
    fun shouldHideLine() = !isMainChannel()

    /**
     * Shares its name with app.call.common.AppConfig, which is why that class is always spelled
     * out with its package in this object; callers reach these switches as ChannelUtil.AppConfig.
     */
    object AppConfig {
        /** Channel builds size the live share sheet to its content. */
        @JvmStatic
        fun useWrapContent() = !isMainChannel()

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

        /** The main channel shows profile labels as separate chips; channel builds as one "# a # b" line. */
        @JvmStatic
        fun isFlowLabelEnabled() = isMainChannel()

        /** The Google Play build, which links to no outside pages. */
        @JvmStatic
        fun isGoogleVersion() = app.call.common.AppConfig.flavor == GOOGLE_CHANNEL

        /** The live statistics screen offers its share row (WeChat, Weibo, QZone) in the main channel. */
        @JvmStatic
        fun isHorseRaceInstalled() = isMainChannel()

        /** Channel builds: simpler screens (no action menus, text in place of pictures). */
        @JvmStatic
        fun isSimpleMode() = !isMainChannel()

        /** Channel builds: comments start as text, without the voice recorder first. */
        @JvmStatic
        val isIneligible get() = !isMainChannel()

        /** Channel builds: plain gender icons instead of the circled ones. */
        @JvmStatic
        fun useFlatGenderIcon() = !isMainChannel()

        /** The main build marks the picked topic. */
        @JvmStatic
        fun isTopicHighlightEnabled() = isMainChannel()

        /** Corner radius (dp) of moment pictures. */
        @JvmStatic
        fun imageCornerRadius() = if (isMainChannel()) 4 else 0

        /**
         * Channel builds show a recorded voice comment by showing its send button, which goes by
         * visibility there (isIneligible); the main build enables the button instead.
         */
        @JvmStatic
        fun isSpeechEnabled() = !isMainChannel()

        /** Channel builds put the anonymous-call entry on top of the recommended feed. */
        @JvmStatic
        fun isChannelDataEnabled() = !isMainChannel()
    }
}
