/*
 * Callback that receives the captcha result fields together with the unbind flag.
 */
package account.login

/**
 * 极验校验通过后请求短信验证码
 */
interface GeetestListener {
    fun onRequestSMS(unbind: Boolean, geetestChallenge: String, geetestValidate: String, geetestSeccode: String)
}
