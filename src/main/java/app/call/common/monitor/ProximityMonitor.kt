/*
 * Registers one proximity-sensor listener per subscription at SENSOR_DELAY_NORMAL and maps each
 * reading to a boolean; disposing unregisters the listener.
 */
package app.call.common.monitor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.reactivex.rxjava3.core.Observable

/**
 * Something near the screen (true, e.g. the ear during a call) or not (false), from the
 * proximity sensor. Without a sensor nothing is emitted.
 */
object ProximityMonitor {

    @JvmStatic
    fun observe(context: Context): Observable<Boolean> = Observable.create { emitter ->
        val manager = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = manager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        // Returns without an error or completion, so the subscriber waits with no values instead
        // of seeing the stream fail.
        if (manager == null || sensor == null) {
            return@create
        }
        val listener = object : SensorEventListener {
            // A reading below the sensor's maximum range counts as near: with a maximumRange of 5,
            // a reading of 0 gives true and 5 gives false.
            override fun onSensorChanged(event: SensorEvent) {
                // Most sensors report only "near" (0) or their maximum range.
                emitter.onNext(event.values[0] < sensor.maximumRange)
            }

            // Accuracy changes carry no distance and are ignored.
            override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {
            }
        }
        manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        emitter.setCancellable { manager.unregisterListener(listener) }
    }
}
