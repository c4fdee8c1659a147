/*
 * Keeps two moments preferences in PreferenceStore under the app-wide context, reading or writing
 * the store on every property access.
 */
package app.moments

import app.call.common.AppState
import app.moments.R
import app.download.PreferenceStore

object MomentsSettings {

    /**
     * Falls back to the localized default post title when nothing is stored.
     */
    var defaultTopic: String
        get() = PreferenceStore.get(
                AppState.context,
                "moments_default_topic",
                AppState.context.getString(R.string.moments_post_default_title))
        set(value) = PreferenceStore.put(AppState.context, "moments_default_topic", value)

    /**
     * The location switch is on by default.
     */
    var geoSwitchOn: Boolean
        get() = PreferenceStore.get(AppState.context, "moments_geo_switch", true)
        set(value) = PreferenceStore.put(AppState.context, "moments_geo_switch", value)
}
