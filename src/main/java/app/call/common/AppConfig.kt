package app.call.common

/**
 * The lateinit fields throw UninitializedPropertyAccessException if they are read before startup
 * assigns them.
 */
object AppConfig {

    lateinit var defaultHost: String // 默认主机地址

    lateinit var wxAppId: String // 微信登录AppId
    lateinit var qqAppId: String // QQ登录AppId
    lateinit var wxAppSecret: String // 微信登录App密钥

    lateinit var defaultTcp: String
    var DB_NAME_APP = "app"
    var DB_NAME_USER = "user"
    var SP_NAME_APP = "app_configure"
    var SP_NAME_USER = "user_configure"
    var isDebugMode = true
    var isCrashReport = true
    var dbVersion: Int = 31
    var deviceId: String = ""

    lateinit var versionName: String
    lateinit var versionCode: String
    lateinit var clientApp: String
    lateinit var clientId: String
    lateinit var clientSecret: String
    lateinit var flavor: String

    /** A store-review build hides some entries (the save menu of the password screen). */
    var reviewMode = false
    fun isReviewMode() = reviewMode

    /** The phone-number screens require the user-agreement box to be ticked. */
    var agreementCheck = true
    fun needAgreementCheck() = agreementCheck

    /** A voice-only build: the relationship list shows its divider and exits to the call history. */
    var voiceMode = false
    fun isVoiceMode() = voiceMode

    /** Corner radius (dp) of the rounded photo thumbnails. */
    var photoCornerRadius = 4
    fun cornerRadius() = photoCornerRadius
}
