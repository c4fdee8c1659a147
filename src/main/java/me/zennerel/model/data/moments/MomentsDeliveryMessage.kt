/*
 * Bundles a message type, source, two users, an optional moment and comment (each possibly with
 * audio), an action type, a secret flag and an optional TIMMessage, which alone supplies the
 * timestamp.
 */
package me.zennerel.model.data.moments

import com.tencent.imsdk.TIMMessage

class MomentsDeliveryMessage (var msgType: Int = 0, var source: String? = null, var host: User? = null,
                              var user: User? = null, var moment: Moment? = null, var comment: Comment? = null,
                              var actionType: Int = 0,
                              var secret: Int = 0, var timMessage: TIMMessage? = null, var isLoadAll: Boolean = false) {

    data class User (var userId: Int = 0, var name: String? = null, var avatar: String? = null,
                     var gender: Int = 0, var isAnonymous: Boolean = false, var relationship: Int = 0)

    data class Moment (var momentId: String? = null, var content: String? = null, var images: ArrayList<String>? = null, var audio: Audio? = null)

    data class Audio (var content: String? = null)

    data class Comment (var commentId: String? = null, var content: String? = null, var audio: Audio? = null)

    fun getTimestamp(): Long {
        /**
         * The message timestamp is scaled by 1000, so 1700 becomes 1700000; without a message the
         * result is 0.
         */
        return if (timMessage == null) 0 else timMessage!!.timestamp() * 1000
    }

    fun isPrivate(): Boolean {
        // Only a secret of exactly 1 counts as private, so the default 0 and every other value do
        // not.
        return secret == 1
    }
}
