/*
 * An OkHttp interceptor that first adds the session token as the Authorization header when the
 * token is not empty. It then moves the request to the configured scheme, host and port. setHost
 * may be called from any thread, and the volatile field lets the next request see the new value.
 */
package app.net.host

import app.call.common.UserSession
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends every request to the host set here (scheme, host and port), keeping its path and query.
 * An empty host leaves requests as they are. Requests carry the signed-in account's token.
 */
class HostSetting : Interceptor {

    @Volatile
    private var host: String = ""

    fun setHost(host: String) {
        this.host = host
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = UserSession.getAccessToken()
        val request = if (token.isEmpty()) chain.request()
            else chain.request().newBuilder().header("Authorization", token).build()
        // A host that does not parse as a URL, e.g. one without a scheme, gives null here, and the
        // request goes out to its own host.
        val target = host.takeIf { it.isNotEmpty() }?.toHttpUrlOrNull()
            ?: return chain.proceed(request)
        val url = request.url.newBuilder()
            .scheme(target.scheme)
            .host(target.host)
            .port(target.port)
            .build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}
