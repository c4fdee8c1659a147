/*
 * Holds one LiveRedEnvelopeMaterial under the property name liveRedTheme.
 */
package me.zennerel.model.event.live

import me.zennerel.model.data.live.LiveRedEnvelopeMaterial

class RedThemeMaterialDownEvent(val liveRedTheme: LiveRedEnvelopeMaterial)
