/*
 * Holds one page of the live index, with ads, rank owners, labels and brief live entries, plus a
 * start and end window, a hasMore flag and an optional Lark summary.
 */
package me.zennerel.model.data.live

data class LiveIndexList(var ads: ArrayList<LiveAds>? = null,
                         var rank: ArrayList<LiveRankOwner>? = null,
                         var labels: ArrayList<LiveLabel>? = null,
                         var lives: ArrayList<LiveInfoBrief>? = null,
                         var lark: Lark? = null,
                         var start: Int = 0,
                         var end: Int = 0,
                         var hasMore: Boolean = false) {
    /**
     * Lark keeps its total as a String, not a number, next to an image URL.
     */
    data class Lark(var total: String? = null, var imageUrl: String? = null)
}
