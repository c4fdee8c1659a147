/*
 * Listens on RxBus for gift and red-theme material download events and stores each one in
 * LiveCache on the main thread. The caller's CompositeDisposable owns both subscriptions, so
 * disposing it stops the updates. Each call to bindEvents adds another pair of subscriptions.
 */
package app.live.core

import app.rx.RxBus
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import me.zennerel.model.event.GiftMaterialDownEvent
import me.zennerel.model.event.live.RedThemeMaterialDownEvent

internal object MaterialEventSubscriber {
    var liveHint: String? = null

    fun bindEvents(cd: CompositeDisposable) {
        cd.add(RxBus.getDefault().toObservable(GiftMaterialDownEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(GiftMaterialDownHandler))

        cd.add(RxBus.getDefault().toObservable(RedThemeMaterialDownEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(RedThemeMaterialDownHandler))
    }

    private object GiftMaterialDownHandler : Consumer<GiftMaterialDownEvent> {

        override fun accept(event: GiftMaterialDownEvent) {
            val giftMaterial = event.giftMaterial
            // The name sets one of the special effect ids. Every gift material is still stored by
            // giftId.
            if (giftMaterial.name == "dynamic_effect") {
                LiveCache.dynamicEffectGiftId = giftMaterial.giftId
            } else if (giftMaterial.name == "fullscreen_effect") {
                LiveCache.fullscreenEffectGiftId = giftMaterial.giftId
            }
            LiveCache.giftMaterials.put(giftMaterial.giftId, giftMaterial)
        }
    }

    private object RedThemeMaterialDownHandler : Consumer<RedThemeMaterialDownEvent> {

        override fun accept(event: RedThemeMaterialDownEvent) {
            // Keyed by theme id; a later event with the same id replaces the earlier one.
            LiveCache.redThemeMaterials.put(event.liveRedTheme.id, event.liveRedTheme)
        }
    }
}
