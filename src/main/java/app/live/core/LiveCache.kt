/*
 * Holds live-room data shared across the process in memory. It keeps gift and red-envelope theme
 * materials by id, plus the ids of the dynamic and fullscreen effect gifts;
 * MaterialEventSubscriber fills these. saveLiveSettings copies server settings into
 * PreferenceStore.
 */
package app.live.core

import android.util.SparseArray
import app.call.common.AppState
import app.download.PreferenceStore
import me.zennerel.model.data.gift.GiftMaterial
import me.zennerel.model.data.live.LiveRedEnvelopeMaterial
import me.zennerel.model.data.setting.AppCommonSettings

internal object LiveCache {

    /**
     * Keyed by giftId; an entry with the same id replaces the older one.
     */
    var giftMaterials: SparseArray<GiftMaterial> = SparseArray()
    var redThemeMaterials: SparseArray<LiveRedEnvelopeMaterial> = SparseArray()
    /**
     * Both ids stay 0 until a material with the matching name arrives.
     */
    var dynamicEffectGiftId: Int = 0
    var fullscreenEffectGiftId: Int = 0

    fun saveLiveSettings(settings: AppCommonSettings) {
        // When giftComboEffect or powers is null, their keys are not written, so earlier stored
        // values remain.
        settings.giftComboEffect?.let { giftComboEffect ->
            PreferenceStore.instance.put(
                AppState.context,
                "liveGiftStaticNumEffect",
                giftComboEffect.staticNum
            )
            PreferenceStore.instance.put(
                AppState.context,
                "liveGiftDynamicNumEffect",
                giftComboEffect.dynamicNum
            )
            PreferenceStore.instance.put(
                AppState.context,
                "liveGiftFullscreenNumEffect",
                giftComboEffect.fullScreenNum
            )
        }

        settings.powers?.let { powers ->
            PreferenceStore.instance.put(AppState.context, "liveLightAvatarLevel", powers.lightEffect)
            PreferenceStore.instance.put(AppState.context, "liveAirborneLevel", powers.airborneEffect)
        }

        // These two keys are written on every call.
        PreferenceStore.instance.put(AppState.context, "liveLaunchTab", settings.liveDefaultTab)
        PreferenceStore.instance.put(AppState.context, "liveBroadcastRoomId", settings.liveBroadcastRoomId)
    }
}
