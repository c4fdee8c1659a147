/*
 * A label can hold child labels, so labels can nest to any depth.
 */
package me.zennerel.model.data.live

data class LiveLabel(
        var labelId: Int = 0,
        var name: String? = null,
        var children: List<LiveLabel>? = null)
