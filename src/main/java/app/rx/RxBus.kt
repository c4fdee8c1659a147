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

    private val bus: Subject<Any> = PublishSubject.create<Any>().toSerialized()
    private val stickyEvents = ConcurrentHashMap<Class<*>, Any>()

    // Callers reach the bus through several accessor names; all are this one object.
    @JvmStatic fun getDefault(): RxBus = this
    @JvmStatic fun getInstance(): RxBus = this
    @JvmStatic fun get(): RxBus = this
    @JvmStatic fun provider(): RxBus = this
    @JvmStatic fun bus(): RxBus = this
    @JvmStatic fun getBus(): RxBus = this
    @get:JvmName("instance")
    val instance: RxBus get() = this

    fun post(event: Any) {
        bus.onNext(event)
    }

    fun send(event: Any) = post(event)

    fun postSticky(event: Any) {
        stickyEvents[event.javaClass] = event
        post(event)
    }

    fun <T : Any> toObservable(eventType: Class<T>): Observable<T> = bus.ofType(eventType)

    fun <T : Any> register(eventType: Class<T>): Observable<T> = toObservable(eventType)

    fun <T : Any> observe(eventType: Class<T>): Observable<T> = toObservable(eventType)

    fun <T : Any> ofType(eventType: Class<T>): Observable<T> = toObservable(eventType)

    /**
     * The last sticky event of this class (if any) first, then every later event of the class.
     */
    fun <T : Any> toStickyObservable(eventType: Class<T>): Observable<T> {
        val last = stickyEvents[eventType]
        val events = toObservable(eventType)
        return if (last == null) events else events.startWithItem(eventType.cast(last)!!)
    }

    fun <T : Any> toObservableSticky(eventType: Class<T>): Observable<T> = toStickyObservable(eventType)

    fun <T : Any> removeSticky(eventType: Class<T>): T? = eventType.cast(stickyEvents.remove(eventType))

    /** Drops every kept sticky event (the main screen calls it when it is destroyed). */
    fun reset() {
        stickyEvents.clear()
    }
}
