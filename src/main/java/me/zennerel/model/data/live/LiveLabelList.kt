/*
 * Wraps a nullable list of labels, which stays null rather than empty by default.
 */
package me.zennerel.model.data.live

data class LiveLabelList(var labels: ArrayList<LiveLabel>? = null)
