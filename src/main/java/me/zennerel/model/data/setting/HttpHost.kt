/*
 * Host pair compared by domain alone, so equals and hashCode ignore sslAddress.
 */
package me.zennerel.model.data.setting

data class HttpHost(var domain: String = "", var sslAddress: String = "") {
    override fun equals(other: Any?): Boolean {
        return if (other is HttpHost) {
            (other as HttpHost).domain == domain
        } else {
            false
        }
    }

    /**
     * Hashes only domain to stay consistent with equals.
     */
    override fun hashCode(): Int {
        var result = domain.hashCode()
        return result
    }
}
