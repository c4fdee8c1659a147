/*
 * Discards every Throwable passed to it, so Rx errors go unreported.
 */
package app.ui.recording

import io.reactivex.rxjava3.functions.Consumer

/**
 * Rx 语音录制弹框错误处理
 */
object NoOpErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {}
}
