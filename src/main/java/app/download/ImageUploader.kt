/*
 * Uploads local files to Qiniu cloud storage and exposes each upload as an RxJava observable. Each
 * public method first checks its input, then asks the API built by RetrofitBuilder for upload
 * tokens through getQiNiuTokens. It then flatMaps the token list into one of three private mapper
 * classes, which run the actual UploadManager.put calls. The mappers share one UploadManager and
 * differ only in what they emit on success: the stored key, an Image, or one ImageUploadIndex per
 * file. Nothing uploads until the returned observable is subscribed, and empty paths, missing
 * tokens and rejected uploads all reach the subscriber as onError.
 */
package app.download

import app.net.api.RetrofitBuilder
import app.util.DefaultValues
import com.qiniu.android.storage.UploadManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function
import me.zennerel.model.data.media.Image
import me.zennerel.model.data.media.ImageUploadIndex
import me.zennerel.model.data.media.QiNiuTokenList
import java.io.IOException
import java.util.ArrayList

object ImageUploader {

    /**
     * One UploadManager is shared by all three mappers, so every upload from this object goes
     * through the same instance.
     */
    private val uploadManager = UploadManager()

    /**
     * Requests exactly one token and emits a single Image built from that token; a null or empty
     * path fails at once without contacting the server.
     */
    fun uploadImage(filePath: String?, width: Int): Observable<Image> {
        return if (filePath.isNullOrEmpty()) {
            Observable.error(IllegalArgumentException("empty file path"))
        } else {
            RetrofitBuilder.builder()
                    .getQiNiuTokens(width, 1)
                    .flatMap(ImageUploadMapper(filePath))
        }
    }

    /**
     * Makes the same single-token request as uploadImage, but the success value is only the
     * storage key, passed through DefaultValues.orDefault.
     */
    fun uploadFile(filePath: String?, width: Int): Observable<String> {
        return if (filePath.isNullOrEmpty()) {
            Observable.error(IllegalArgumentException("empty file path"))
        } else {
            RetrofitBuilder.builder()
                    .getQiNiuTokens(width, 1)
                    .flatMap(UploadKeyMapper(filePath))
        }
    }

    /**
     * Requests as many tokens as there are paths, then starts every upload at once. One
     * ImageUploadIndex is emitted per finished file, in the order the callbacks arrive rather than
     * list order.
     */
    fun uploadFiles(filePaths: ArrayList<String>, width: Int): Observable<ImageUploadIndex> {
        return if (filePaths.isEmpty()) {
            Observable.error(IllegalArgumentException("empty file path"))
        } else {
            RetrofitBuilder.builder()
                    .getQiNiuTokens(width, filePaths.size)
                    .flatMap(BatchUploadMapper(filePaths))
        }
    }

    /**
     * Turns a token list into the upload of one file whose result is the key it was stored under.
     */
    private class UploadKeyMapper(private val filePath: String) : Function<QiNiuTokenList, Observable<String>> {

        override fun apply(tokenList: QiNiuTokenList): Observable<String> {
            return toUploadObservable(tokenList)
        }

        private fun toUploadObservable(tokenList: QiNiuTokenList): Observable<String> {
            val tokens = tokenList.tokens
            // Only the first token is used; a null or empty list, or a first token lacking a key
            // or token, fails before any upload starts.
            return if (tokens.isNullOrEmpty()) {
                Observable.error(IllegalArgumentException("empty qiniu token"))
            } else {
                val qiNiuKey = tokens[0]
                if (qiNiuKey.key.isNullOrEmpty() || qiNiuKey.token.isNullOrEmpty()) {
                    Observable.error(IllegalArgumentException("empty qiniu key"))
                } else {
                    // Observable.create defers the put until subscription, and the completion
                    // callback is the only place a value or error is emitted.
                    Observable.create { emitter ->
                        uploadManager.put(filePath, qiNiuKey.key, qiNiuKey.token, { _, info, _ ->
                            if (!emitter.isDisposed) {
                                // A disposed emitter is skipped above, so a subscriber that left
                                // mid-upload gets no late events; success needs non-null response
                                // info that reports isOK.
                                if (info != null && info.isOK) {
                                    emitter.onNext(DefaultValues.orDefault(qiNiuKey.key))
                                    emitter.onComplete()
                                } else {
                                    // The status code and error text are folded into the
                                    // IOException message, with null written out for both when no
                                    // response info arrived.
                                    emitter.onError(IOException("statusCode = " + (info?.statusCode ?: null) + ", message = " + (info?.error ?: null)))
                                }
                            }
                        }, null)
                    }
                }
            }
        }
    }

    /**
     * Same checks and single-token upload as UploadKeyMapper, but builds an Image instead of
     * returning the key.
     */
    private class ImageUploadMapper(private val filePath: String) : Function<QiNiuTokenList, Observable<Image>> {

        override fun apply(tokenList: QiNiuTokenList): Observable<Image> {
            return toImageObservable(tokenList)
        }

        private fun toImageObservable(tokenList: QiNiuTokenList): Observable<Image> {
            val tokens = tokenList.tokens
            return if (tokens.isNullOrEmpty()) {
                Observable.error(IllegalArgumentException("empty qiniu token"))
            } else {
                val qiNiuKey = tokens[0]
                if (qiNiuKey.key.isNullOrEmpty() || qiNiuKey.token.isNullOrEmpty()) {
                    Observable.error(IllegalArgumentException("empty qiniu key"))
                } else {

                    Observable.create { emitter ->
                        uploadManager.put(filePath, qiNiuKey.key, qiNiuKey.token, { _, info, _ ->
                            if (!emitter.isDisposed) {
                                if (info != null && info.isOK) {
                                    // The name and URL come from the token, not from the upload
                                    // response.
                                    val image = Image()
                                    image.name = qiNiuKey.key
                                    image.imageUrl = qiNiuKey.url
                                    emitter.onNext(image)
                                    emitter.onComplete()
                                } else {
                                    emitter.onError(IOException("statusCode = " + (info?.statusCode ?: null) + ", message = " + (info?.error ?: null)))
                                }
                            }
                        }, null)
                    }
                }
            }
        }
    }

    /**
     * Uploads every path in filePaths, pairing path i with token i.
     */
    private class BatchUploadMapper(val filePaths: ArrayList<String>) : Function<QiNiuTokenList, Observable<ImageUploadIndex>> {
        override fun apply(tokenList: QiNiuTokenList): Observable<ImageUploadIndex> {
            return toImageIndexObservable(tokenList)
        }

        private fun toImageIndexObservable(tokenList: QiNiuTokenList): Observable<ImageUploadIndex> {
            val tokens = tokenList.tokens
            return if (tokens.isNullOrEmpty()) {
                Observable.error(IllegalArgumentException("empty qiniu token"))
            } else {
                // Extra tokens are allowed: with 3 files and 4 tokens, tokens 0 to 2 are used and
                // token 3 is ignored, while fewer tokens than files fails up front.
                if (tokens.size < filePaths.size) {
                    Observable.error(IllegalArgumentException("tokens number less than files number"))
                } else {
                    Observable.create { emitter ->
                        var counter = 0
                        // counter and hasError live inside this create block, so each subscription
                        // tracks its own progress across the callbacks of all its puts.
                        var hasError = false
                        // All puts are issued in this loop without waiting for earlier ones to
                        // finish.
                        filePaths.indices.forEach { index ->

                            uploadManager.put(filePaths[index], DefaultValues.orDefault(tokens[index].key), DefaultValues.orDefault(tokens[index].token), { _, info, _ ->
                                if (!hasError && !emitter.isDisposed) {
                                    if (info != null && info.isOK) {
                                        val imageIndex = ImageUploadIndex()
                                        imageIndex.filePath = filePaths[index]
                                        imageIndex.key = DefaultValues.orDefault(tokens[index].key)
                                        emitter.onNext(imageIndex)

                                        // The stream completes once successes equal the file
                                        // count: with 3 files, the third success emits its index
                                        // and then onComplete.
                                        counter++
                                        if (counter == filePaths.size) {
                                            emitter.onComplete()
                                        }
                                    } else {
                                        if (hasError) {
                                            return@put
                                        }
                                        // The first failure ends the stream with onError, and
                                        // setting the flag makes the outer check drop every later
                                        // callback, success or failure.
                                        hasError = true
                                        emitter.onError(IOException("statusCode = " + (info?.statusCode ?: null) + ", message = " + (info?.error ?: null)))
                                    }
                                }}, null)
                        }
                    }
                }
            }
        }
    }
}
