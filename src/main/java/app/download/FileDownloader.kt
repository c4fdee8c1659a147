/*
 * Downloads a url into a file with one shared OkHttp client and exposes each download as an RxJava
 * Observable built with Observable.create. Each method checks the url on subscribe, enqueues an
 * asynchronous call, and signals its result from OkHttp's callback through the emitter, checking
 * isDisposed before emitting. downloadWithProgress reports percentages through progressSink,
 * downloadToFile returns the file path and rejects duplicate urls through the calls map, and
 * downloadZip returns the path with an index in its error messages. Only downloadToFile switches
 * threads with ioToMain; downloadWithProgress cancels its call on dispose directly, and
 * downloadZip sets no cancellation.
 */
package app.download

import app.rx.SchedulerProvider
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import okio.ForwardingSink
import okio.Sink
import okio.buffer
import okio.sink
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.HashMap

object FileDownloader {

    /**
     * All three methods share this client, which is limited to HTTP/1.1.
     */
    private val client = OkHttpClient.Builder()
        .protocols(Collections.singletonList(Protocol.HTTP_1_1))
        .build()

    /**
     * Keyed by url, this map holds the in-flight calls of downloadToFile() only, so the same url cannot
     * run twice there.
     */
    private val calls = HashMap<String, Call>(16)

    /**
     * Emits a whole percentage after each chunk reaches the file sink. The completion comes from
     * progressSink's close, not from this callback.
     */
    fun downloadWithProgress(url: String, file: File): Observable<Int> {
        return Observable.create<Int> { emitter ->
            if (url.toHttpUrlOrNull() == null) {
                emitter.onError(IOException("url parse error"))
                return@create
            }
            val request = Request.Builder().url(url).build()
            val call = client.newCall(request)
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (!emitter.isDisposed) {
                        emitter.onError(e)
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val body = response.body
                        if (body == null) {
                            if (!emitter.isDisposed) {
                                emitter.onError(IOException("body is null"))
                            }
                        } else {
                            val length = body.contentLength()
                            // A length of -1 means the server sent no length, and no percentage
                            // can be computed without a positive length, so the download fails
                            // before the file is opened.
                            if (length <= 0) {
                                if (!emitter.isDisposed) {
                                    emitter.onError(IOException("can not read content length"))
                                }
                            } else {
                                // The progress sink sits under the buffer, so it counts bytes as
                                // they are flushed to the file. Closing the buffer flushes the
                                // rest and triggers onComplete.
                                val sink = progressSink(file.sink(), length, emitter).buffer()
                                sink.writeAll(body.source())
                                sink.close()
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception while writing, including one from opening the file, ends
                        // the stream with that error.
                        if (!emitter.isDisposed) {
                            emitter.onError(e)
                        }
                    }

                }
            })

            // cancel
            emitter.setCancellable {
                // A cancelled call then reaches onFailure or throws inside onResponse, and the
                // isDisposed checks keep those paths from emitting.
                try {
                    call.cancel()
                } catch (ignored: Exception) {
                }
            }
        }
    }

    /**
     * Writes the body of a successful response to target, emits its absolute path once and
     * completes. Delivery follows ioToMain.
     */
    fun downloadToFile(url: String?, target: File): Observable<String> {
        return Observable.create<String> { emitter ->
            if (url == null || url.isEmpty()) {
                emitter.onError(IllegalArgumentException("empty url"))
                return@create
            }
            // The duplicate check runs before the url is parsed. Each error path returns before a
            // call is created, so a rejected url never enters calls.
            if (calls.containsKey(url)) {
                emitter.onError(IllegalStateException("already had a same download task"))
                return@create
            }
            if (url.toHttpUrlOrNull() == null) {
                emitter.onError(IllegalArgumentException("invalid url format"))
                return@create
            }
            val request = Request.Builder().url(url).build()
            val call = client.newCall(request)
            // 保存任务
            calls[url] = call
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // remove call
                    calls.remove(url)
                    if (!emitter.isDisposed) {
                        emitter.onError(e)
                    }
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    try {
                        // A non-2xx response is closed unread and reported with its status code,
                        // for example "http error 404".
                        if (!response.isSuccessful) {
                            // remove call
                            calls.remove(url)
                            response.close()
                            if (!emitter.isDisposed) {
                                emitter.onError(IOException("http error ${response.code}"))
                            }
                            return
                        }
                        // The target file is opened before the body is checked, so an empty body
                        // still leaves target created or truncated.
                        val sink = target.sink().buffer()
                        val body = response.body
                        val source = body?.source()

                        if (source == null) {
                            // remove call
                            calls.remove(url)
                            sink.close()
                            if (!emitter.isDisposed) {
                                emitter.onError(IOException("empty http body"))
                            }
                        } else {
                            // remove call
                            calls.remove(url)
                            // The map entry is already gone here, so a new downloadToFile for the
                            // same url is accepted while this body is still being written.
                            sink.writeAll(source)
                            sink.close()
                            if (!emitter.isDisposed) {
                                emitter.onNext(target.absolutePath)
                                emitter.onComplete()
                            }
                        }
                    } catch (e: Exception) {
                        // remove call
                        calls.remove(url)
                        if (!emitter.isDisposed) {
                            emitter.onError(e)
                        }
                    }
                }
            })

            // Disposing calls cancel(url), which stops whatever call is registered under url and
            // removes that entry.
            emitter.setCancellable { cancel(url) }
        }.compose(SchedulerProvider.ioToMain())
    }

    /**
     * Cancels the call registered for url, ignoring exceptions from cancel, and removes the entry
     * even when no call was found. Null or empty urls are skipped.
     */
    private fun cancel(url: String?) {
        if (!url.isNullOrEmpty()) {
            val call = calls[url]
            if (call != null) {
                try {
                    call.cancel()
                } catch (ignored: Exception) {
                }

            }
            calls.remove(url)
        }
    }

    /**
     * Follows the same flow as downloadToFile but has no calls map, no status check and no cancel
     * hook. Any response with a body is saved to zipFile, whatever its code, and index only labels
     * the error messages.
     */
    fun downloadZip(index: Int, url: String?, zipFile: File): Observable<String> {
        return Observable.create<String> { emitter ->
            if (url == null || url.isEmpty()) {
                emitter.onError(IllegalArgumentException("$index 's url is null or empty!"))
                return@create
            }
            if (url.toHttpUrlOrNull() == null) {
                emitter.onError(IOException("$index 's url parse error"))
                return@create

            }
            val request = Request.Builder().url(url).build()
            client.newCall(request).enqueue(
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        if (!emitter.isDisposed) {
                            emitter.onError(e)
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val sink = zipFile.sink().buffer()
                            val body = response.body
                            val source = body?.source()

                            if (source == null) {
                                sink.close()
                                if (!emitter.isDisposed) {
                                    emitter.onError(IOException("body is null"))
                                }
                            } else {
                                sink.writeAll(source)
                                sink.close()
                                if (!emitter.isDisposed) {
                                    emitter.onNext(zipFile.absolutePath)
                                    emitter.onComplete()
                                }
                            }
                        } catch (e: Exception) {
                            if (!emitter.isDisposed) {
                                emitter.onError(e)
                            }
                        }

                    }
                }
            )
        }
    }

    /**
     * Wraps sink so that each write adds byteCount to written and emits written as a truncated
     * percent of length. With length 1000, writes of 400 then 600 emit 40 then 100.
     */
    private fun progressSink(sink: Sink, length: Long, emitter: ObservableEmitter<Int>?): Sink {
        return object : ForwardingSink(sink) {
            // 书写的数据了
            private var written: Long = 0

            @Throws(IOException::class)
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                // Multiplying by 1.0 makes the division floating point. Integer division would
                // give 0 until the last byte.
                val precent = (written * 1.0 / length * 100.0f).toInt()
                if (emitter == null || !emitter.isDisposed) {
                    emitter?.onNext(precent)
                }
            }

            @Throws(IOException::class)
            override fun close() {
                super.close()
                // Closing completes the stream, so this sink must be closed once, after the whole
                // body is written. A null emitter makes both emits no-ops.
                if (emitter == null || !emitter.isDisposed) {
                    emitter?.onComplete()
                }
            }
        }
    }
}
