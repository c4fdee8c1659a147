/*
 * Returns whatever service ApiManager holds at that moment; nothing is cached here.
 */
package app.net.api

/**
 * Gives the current [ApiService]. It is read from [ApiManager] at each call, because switching
 * hosts replaces the service.
 */
object RetrofitBuilder {
    @JvmStatic
    fun builder(): ApiService = ApiManager.apiService
}
