/*
 * One helper behind the streams of both input widgets. Each subscription adds its own TextWatcher,
 * emits one event per edit and removes the watcher when disposed.
 */
package me.zennerel.user.widget

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.jakewharton.rxbinding4.widget.TextViewAfterTextChangeEvent
import io.reactivex.rxjava3.android.MainThreadDisposable
import io.reactivex.rxjava3.core.Observable

/**
 * The text-change events of a TextView (the current text first, then one per change), as the
 * input widgets here hand them out.
 */
internal fun afterTextChanges(view: TextView): Observable<TextViewAfterTextChangeEvent> =
    Observable.create { emitter ->
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                emitter.onNext(TextViewAfterTextChangeEvent(view, s))
            }
        }
        view.addTextChangedListener(watcher)
        // MainThreadDisposable runs onDispose on the main thread even when disposal happens
        // elsewhere, so the view is only touched there.
        emitter.setDisposable(object : MainThreadDisposable() {
            override fun onDispose() {
                view.removeTextChangedListener(watcher)
            }
        })
        // Sent after the watcher is attached, so no edit can fall between the first value and the
        // later ones.
        emitter.onNext(TextViewAfterTextChangeEvent(view, view.editableText))
    }
