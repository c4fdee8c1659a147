package app.moments

import app.core.Core
import app.download.PreferenceStore

object MomentsSettings {

    /**
     * Until a topic is stored, this returns the localized default post title.
     */
    var defaultTopic: String
        get() = PreferenceStore.get(
                Core.context,
                "moments_default_topic",
                Core.context.getString(R.string.moments_post_default_title))
        set(value) = PreferenceStore.put(Core.context, "moments_default_topic", value)

    /**
     * If the switch has never been set, location defaults to on.
     */
    var geoSwitchOn: Boolean
        get() = PreferenceStore.get(Core.context, "moments_geo_switch", true)
        set(value) = PreferenceStore.put(Core.context, "moments_geo_switch", value)
}
