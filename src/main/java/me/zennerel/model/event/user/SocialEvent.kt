/*
 * Reports a sign-in result in one of two shapes. The success constructor fills openId, accessToken
 * and unionid, and the failure constructor fills errorCode and errorMsg. Both call the primary
 * constructor first, so the fields of the other shape stay null or 0.
 */
package me.zennerel.model.event.user

/**
 * The result of a third-party (WeChat) sign-in: result is an OperationResult value; on success
 * the open id, access token and union id, on failure the SDK's error.
 */
class SocialEvent(val result: Int) {
    var openId: String? = null
    var accessToken: String? = null
    var unionid: String? = null
    var errorCode: Int = 0
    var errorMsg: String? = null

    constructor(result: Int, openId: String?, accessToken: String?, unionid: String?) : this(result) {
        this.openId = openId
        this.accessToken = accessToken
        this.unionid = unionid
    }

    constructor(result: Int, errorCode: Int, errorMsg: String?) : this(result) {
        this.errorCode = errorCode
        this.errorMsg = errorMsg
    }
}
