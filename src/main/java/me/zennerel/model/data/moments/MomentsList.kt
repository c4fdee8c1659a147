/*
 * Holds a moments list with a title and next, end and hasMore values.
 */
package me.zennerel.model.data.moments

data class MomentsList(var moments: List<Moment>? = null,
                       var title: String? = null,
                       var next: Long = 0,
                       var end: Int = 0,
                       var hasMore: Boolean = false)
