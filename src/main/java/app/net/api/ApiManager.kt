/*
 * Builds and holds the Retrofit ApiService used for network calls, and rebuilds it when the app
 * moves to another host. One shared OkHttpClient.Builder, created lazily with an in-memory cookie
 * jar, 20-second timeouts and the hostSetting interceptor, feeds both the client made in init and
 * every client switchHost builds. switchHost installs a trust manager and a hostname check for the
 * new domain, then replaces currentHost and apiService, so a service reference taken before a
 * switch keeps using the old client and base URL. refreshHosts picks one entry of
 * AppState.httpHosts at random and switches to it.
 */
package app.net.api

import app.call.common.AppConfig
import app.call.common.AppState
import app.net.host.HostSetting
import app.util.randomElement
import com.google.gson.GsonBuilder
import java.net.URI
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import me.zennerel.model.data.setting.HttpHost
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.internal.tls.OkHostnameVerifier
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ApiManager {
    /**
     * Only init reads this; switchHost does not change it, so after a switch it no longer matches
     * currentHost.domain.
     */
    var baseUrl: String = AppConfig.defaultHost
    /**
     * Its domain picks the certificate for the debug-mode trust manager and is what the hostname
     * verifier compares against.
     */
    var currentHost: HttpHost = HttpHost(baseUrl, "")
    private val hostSetting: HostSetting = HostSetting()

    /**
     * Cookies live only in memory and are lost when the process ends. Entries are keyed by
     * url.host, so URLs giving the same key share one list.
     */
    private val cookieJar: CookieJar = object : CookieJar {
        // Every read and write goes through a @Synchronized method, so all access holds the lock
        // of the jar object; saveFromResponse delegates for that reason.
        private val cache = HashMap<String, ArrayList<Cookie>>()

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            saveCookies(url, cookies)
        }

        @Synchronized
        private fun saveCookies(url: HttpUrl, cookies: List<Cookie>) {
            if (cache[url.host] == null) {
                cache[url.host] = ArrayList()
            }
            // Replaces any stored cookie with the same name, domain and path; expired ones are dropped.
            cache[url.host]?.removeAll { old ->
                cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path }
            }
            // Expiry is checked only when cookies are saved: a response resending a stored cookie
            // with a past expiresAt removes the old entry and adds nothing back.
            cache[url.host]?.addAll(cookies.filter { it.expiresAt > System.currentTimeMillis() })
        }

        @Synchronized
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            // Returns a copy so the request uses a snapshot while another thread may save; stored
            // cookies are not re-checked for expiry here.
            return cache[url.host]?.let { ArrayList(it) } ?: ArrayList()
        }
    }

    /**
     * This one builder instance is mutated by every switchHost call, so a socket factory or
     * verifier set for one host stays in place until a later switch overwrites it.
     */
    private val httpClientBuilder: OkHttpClient.Builder by lazy {
        val result = OkHttpClient.Builder().cookieJar(cookieJar).connectTimeout(
            20,
            TimeUnit.SECONDS
        ).readTimeout(20, TimeUnit.SECONDS).addInterceptor(hostSetting)
        // When the certificate cannot be loaded the trust manager is null and the platform's
        // default trust is kept.
        if (AppConfig.isDebugMode) {
            val trustManager = SslTrustManagerHolder(currentHost.domain).trustManager
            trustManager?.apply {
                result.sslSocketFactory(SslTrustManagerHolder.createSocketFactory(this), this)
            }
        }
        // Level BODY logs full request and response bodies and headers.
        if (AppConfig.isCrashReport) {
            val mLoggingInterceptor = HttpLoggingInterceptor()
            mLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            result.addInterceptor(mLoggingInterceptor)
        }
        result
    }

    private var retrofitBuilder: Retrofit.Builder

    @get:JvmName("apiService")
    var apiService: ApiService

    /** Kotlin callers read the service as `apiService`, `getApiService()` and `service()`. */
    fun getApiService(): ApiService = apiService

    fun service(): ApiService = apiService

    /**
     * A null or empty host list leaves the current host and service unchanged.
     */
    fun refreshHosts() {
        val hosts = AppState.httpHosts
        if (hosts.isNullOrEmpty()) {
            return
        }
        switchHost(hosts.randomElement())
    }

    /**
     * Runs after the lazy builder is declared, so the first access here creates it;
     * retrofitBuilder and apiService have no initializer and get their first values only here.
     */
    init {
        retrofitBuilder = Retrofit.Builder().apply {
            addConverterFactory(JSONObjectConverterFactory)
            addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            client(httpClientBuilder.build())
            baseUrl(baseUrl)
        }
        apiService = retrofitBuilder.build().create(ApiService::class.java)
    }

    fun switchHost(httpHost: HttpHost) {
        hostSetting.setHost("")
        // A null result, for example when the certificate file is unreadable, skips setting a
        // socket factory, so the one from an earlier call stays.
        val trustManager = SslTrustManagerHolder(httpHost.domain).trustManager
        trustManager?.apply {
            val sslSocketFactory = SslTrustManagerHolder.createSocketFactory(this)
            httpClientBuilder.sslSocketFactory(sslSocketFactory, this)
        }

        // Only accept the host of the current domain
        httpClientBuilder.hostnameVerifier(HostnameVerifier { hostname, session ->
            hostname.equals(URI(currentHost.domain).host, true) &&
                OkHostnameVerifier.verify(hostname, session)
        })

        // Retrofit requires a base URL whose path ends in '/', so httpHost.domain must be in that
        // form or build fails.
        retrofitBuilder = retrofitBuilder.client(httpClientBuilder.build()).apply {
            addConverterFactory(JSONObjectConverterFactory)
            addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            client(httpClientBuilder.build())
            baseUrl(httpHost.domain)
        }
        currentHost = httpHost
        apiService = retrofitBuilder.build().create(ApiService::class.java)
    }
}
