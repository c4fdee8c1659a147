/*
 * Holds a plain user summary without Parcelable support. isSelected sits outside the constructor,
 * so equals, hashCode and copy ignore it.
 */
package me.zennerel.model.data.user

data class UserBrief(
    var userId: Int = 0,
    var name: String? = null,
    var avatar: String? = null,
    var gender: Int = 0,
    var loginTime: String? = null,
    var note: String? = null,
    var relationship: Int = 0
) {
    //是否被选中
    var isSelected: Boolean = false
}
