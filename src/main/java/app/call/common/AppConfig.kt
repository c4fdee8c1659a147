package app.call.common

/**
 * The lateinit fields throw UninitializedPropertyAccessException if they are read before startup
 * assigns them.
 */
object AppConfig {

    lateinit var DEFAULT_HOST: String // 默认主机地址

    lateinit var WX_APP_ID: String // 微信登录AppId
    lateinit var QQ_APP_ID: String // QQ登录AppId
    lateinit var WX_APP_SECRET: String // 微信登录App密钥

    lateinit var DEFAULT_TCP: String
    var DB_NAME_APP = "app"
    var DB_NAME_USER = "user"
    var SP_NAME_APP = "app_configure"
    var SP_NAME_USER = "user_configure"
    var debugMode = true
    var crashReport = true
    var dbVersion: Int = 31
    var deviceId: String = ""

    lateinit var VERSION_NAME: String
    lateinit var VERSION_CODE: String
    lateinit var CLIENT_APP: String
    lateinit var CLIENT_ID: String
    lateinit var CLIENT_SECRET: String
    lateinit var FLAVOR: String
}
