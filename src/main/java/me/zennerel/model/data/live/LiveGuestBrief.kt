/*
 * Holds a shorter guest profile with a motto, nested level details and four interaction states;
 * unlike LiveGuest it is neither a data class nor Parcelable, so two instances are equal only by
 * reference.
 */
package me.zennerel.model.data.live

import me.zennerel.model.data.user.LevelDetail

class LiveGuestBrief(var userId:Int = 0,

                     var name:String? = null,

                     var gender:Int = 0,

                     var avatar:String? = null,

                     var motto:String? = null,

                     var relationship:Int = 0,

                     var isLink:Boolean = false,

                     var isManager:Boolean = false,

                     var level:Level? = null,

                     var interactSwitch: InteractSwitch? = null) {

    /**
     * Groups four Int states, each 0 when not given.
     */
    data class InteractSwitch(
            var linkState:Int = 0,
            var managerState:Int = 0,
            var banState:Int = 0,
            var kickState:Int = 0)

    data class Level(var krypton: LevelDetail? = null,
                     var voice:LevelDetail? = null)
}
