/*
 * Holds process-wide configuration in a singleton; only enabled starts with a value (true), and
 * the rest must be assigned before first use.
 */
package app.config

object AppConfig {

    // 配置非保存参数
    var enabled = true

    /**
     * Each lateinit property below throws UninitializedPropertyAccessException if it is read
     * before it has been assigned.
     */
    lateinit var VERSION_CODE: String
    lateinit var VERSION_NAME: String
    lateinit var DEFAULT_HOST: String
    lateinit var DEFAULT_TCP: String
    lateinit var FLAVOR: String

    // 配置非保存参数
    lateinit var CLIENT_APP: String
    lateinit var CLIENT_ID: String
    lateinit var CLIENT_SECRET: String

    // 数据库名称
    lateinit var DB_NAME_APP: String
    lateinit var DB_NAME_USER: String

    // sp文件名称
    lateinit var SP_NAME_APP: String
    lateinit var SP_NAME_USER: String

    lateinit var WX_APP_ID: String
    lateinit var WX_APP_SECRET: String
    lateinit var QQ_APP_ID: String
    lateinit var DeviceId: String
}
