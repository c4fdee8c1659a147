/*
 * Holds one page of guests with its start and end, whether more remain, and an interval.
 */
package me.zennerel.model.data.live

data class LiveGuestList(
        var guests:List<LiveGuest>? = null,
        var start:Int = 0,
        var end:Int = 0,
        var hasMore:Boolean = false,
        var interval:Int = 0)
