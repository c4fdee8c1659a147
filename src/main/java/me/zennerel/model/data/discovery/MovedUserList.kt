/*
 * Holds one page of MovedUserGroup entries with start and end bounds and a hasMore flag.
 */
package me.zennerel.model.data.discovery

data class MovedUserList(var data: ArrayList<MovedUserGroup>? = null,
                         var start: Int = 0,
                         var end: Int = 0,
                         var hasMore: Boolean = false)
