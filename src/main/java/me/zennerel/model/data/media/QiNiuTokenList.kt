/*
 * Wraps the upload tokens in a list; each QiNiuToken pairs a storage key with its token and
 * serving url.
 */
package me.zennerel.model.data.media

/**
 * Upload tokens for Qiniu storage: each gives the key to store under, the upload token and the
 * url the file will be served from.
 */
data class QiNiuTokenList(var tokens: List<QiNiuToken>? = null) {
    data class QiNiuToken(
        var key: String? = null,
        var token: String? = null,
        var url: String? = null
    )
}
