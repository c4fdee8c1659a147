/*
 * Every post goes through one serialized PublishSubject. Typed streams filter it with ofType, and
 * sticky events are also kept in a map keyed by their exact class.
 */
package app.rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.util.concurrent.ConcurrentHashMap

/**
 * The app-wide event bus: any object posted is delivered to the subscribers of its class (and of
 * its superclasses). A sticky event is also kept, one per class, and handed to later subscribers
 * of the sticky streams until [reset] or [removeSticky].
 */
object RxBus {

    /**
     * PublishSubject replays nothing, so a plain subscriber sees only events posted after it
     * subscribed.
     */
    private val bus: Subject<Any> = PublishSubject.create<Any>().toSerialized()
    private val stickyEvents = ConcurrentHashMap<Class<*>, Any>()

    @JvmStatic fun getDefault(): RxBus = this

    fun post(event: Any) {
        bus.onNext(event)
    }

    fun postSticky(event: Any) {
        // Keyed by the exact runtime class. A sticky subclass event reaches live subscribers of
        // its superclass, but only toStickyObservable of the subclass replays it.
        stickyEvents[event.javaClass] = event
        post(event)
    }

    fun <T : Any> toObservable(eventType: Class<T>): Observable<T> = bus.ofType(eventType)

    /**
     * The last sticky event of this class (if any) first, then every later event of the class.
     */
    fun <T : Any> toStickyObservable(eventType: Class<T>): Observable<T> {
        // The sticky event is read when this method runs, not when the returned stream is
        // subscribed.
        val last = stickyEvents[eventType]
        val events = toObservable(eventType)
        return if (last == null) events else events.startWithItem(eventType.cast(last)!!)
    }

    fun <T : Any> removeSticky(eventType: Class<T>): T? = eventType.cast(stickyEvents.remove(eventType))

    /** Drops every kept sticky event (the main screen calls it when it is destroyed). */
    fun reset() {
        stickyEvents.clear()
    }
}
