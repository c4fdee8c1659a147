/*
 * Each login method carries a fixed integer set explicitly, not by ordinal.
 */
package app.resources

/**
 * 登录方式，value 即登录接口的 snsType(也存于 third_login)
 */
enum class LoginType(val value: Int) {
    WEIBO(1),
    QQ(2),
    PHONE(3),
    WECHAT(4),
    HUAWEI(5)
}
