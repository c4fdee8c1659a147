/*
 * Wraps RxJava's standard schedulers and builds one transformer class that implements all five
 * RxJava transformer interfaces, so a single instance can be passed to compose on any stream type.
 * Each factory call returns a new SchedulerTransformer holding a subscribe scheduler and an
 * optional observe scheduler.
 */
package app.rx

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.core.CompletableTransformer
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.FlowableTransformer
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.core.MaybeTransformer
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.core.SingleTransformer
import io.reactivex.rxjava3.schedulers.Schedulers
import org.reactivestreams.Publisher

/**
 * The schedulers the app runs its streams on, and `compose` transformers that subscribe on one
 * scheduler and deliver on another.
 *
 * io(), mainThread(), computation() and newThread() are schedulers (for subscribeOn/observeOn);
 * ioToMain(), ioOnly() and io2computation() are transformers; they work on Observable, Single,
 * Maybe, Flowable and Completable alike.
 */
object SchedulerProvider {

    /**
     * Each returns the library's shared scheduler rather than building a new pool; newThread gives
     * each worker its own new thread.
     */
    @JvmStatic fun io(): Scheduler = Schedulers.io()
    @JvmStatic fun mainThread(): Scheduler = AndroidSchedulers.mainThread()
    @JvmStatic fun computation(): Scheduler = Schedulers.computation()
    @JvmStatic fun newThread(): Scheduler = Schedulers.newThread()

    /** Work (a network call, a file, a bitmap) on io; the result on the main thread. */
    @JvmStatic fun <T> ioToMain(): SchedulerTransformer<T> =
            SchedulerTransformer(Schedulers.io(), AndroidSchedulers.mainThread())

    /** Subscribes on io and leaves the result there (fire-and-forget calls, inner streams). */
    @JvmStatic fun <T> ioOnly(): SchedulerTransformer<T> = SchedulerTransformer(Schedulers.io(), null)

    /** Work on io, the result on the computation pool. */
    @JvmStatic fun <T> io2computation(): SchedulerTransformer<T> =
            SchedulerTransformer(Schedulers.io(), Schedulers.computation())

    /**
     * Subscribes on [subscribeOn] and, when [observeOn] is given, delivers there.
     */
    class SchedulerTransformer<T>(
            private val subscribeOn: Scheduler,
            private val observeOn: Scheduler?
    ) : ObservableTransformer<T, T>, SingleTransformer<T, T>, MaybeTransformer<T, T>,
            FlowableTransformer<T, T>, CompletableTransformer {

        override fun apply(upstream: Observable<T>): ObservableSource<T> {
            // When the upstream already has a subscribeOn of its own, the one nearest the source
            // decides where subscription work runs, so this one then has no effect on the source.
            val s = upstream.subscribeOn(subscribeOn)
            // With observeOn null, results are delivered on whatever thread emits them, normally
            // an io thread, so callers must not touch views from there.
            return if (observeOn == null) s else s.observeOn(observeOn)
        }

        override fun apply(upstream: Single<T>): SingleSource<T> {
            val s = upstream.subscribeOn(subscribeOn)
            return if (observeOn == null) s else s.observeOn(observeOn)
        }

        override fun apply(upstream: Maybe<T>): MaybeSource<T> {
            val s = upstream.subscribeOn(subscribeOn)
            return if (observeOn == null) s else s.observeOn(observeOn)
        }

        // Flowable.observeOn buffers items between threads with the default buffer size and
        // honours the downstream's requests.
        override fun apply(upstream: Flowable<T>): Publisher<T> {
            val s = upstream.subscribeOn(subscribeOn)
            return if (observeOn == null) s else s.observeOn(observeOn)
        }

        // Completable carries no items, so the same transformer works here whatever T was chosen;
        // only completion and errors change thread.
        override fun apply(upstream: Completable): CompletableSource {
            val s = upstream.subscribeOn(subscribeOn)
            return if (observeOn == null) s else s.observeOn(observeOn)
        }
    }
}
