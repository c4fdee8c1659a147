/*
 * Live-module entry points; NotifyBanner calls stopLive before it starts a call activity.
 */
package app.service.api

import android.content.Context
import android.os.Bundle

interface LiveService {
    fun stopLive()
    fun openLiveReplay(context: Context, bundle: Bundle)
    fun openLiveRoom(context: Context, bundle: Bundle)
    fun openLiveRoomForResult(context: Context, bundle: Bundle, requestCode: Int)
}
