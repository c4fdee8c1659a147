/*
 * Wraps the Baidu LocationClient in a cold Observable. Each subscription makes a new client and
 * starts it. On the first callback it stops the client and then either emits the fix and
 * completes, or errors when the location is null.
 */
package app.modules.core.system

import app.call.common.AppState
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import io.reactivex.rxjava3.core.Observable

/**
 * One position fix from the Baidu location client (city, province and coordinates), for the
 * profile's "show my location" switch. Disposing stops the client.
 */
object LocationHelper {

    fun locate(): Observable<BDLocation> = Observable.create { emitter ->
        val client = LocationClient(AppState.context)
        client.registerLocationListener(object : BDAbstractLocationListener() {
            override fun onReceiveLocation(location: BDLocation?) {
                client.stop()
                if (location == null) {
                    emitter.onError(IllegalStateException("no location"))
                } else {
                    emitter.onNext(location)
                    emitter.onComplete()
                }
            }
        })
        // Set before start, so disposing at any point stops the client.
        emitter.setCancellable { client.stop() }
        client.start()
    }
}
