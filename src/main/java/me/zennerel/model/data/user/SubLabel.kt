/*
 * isChosen sits in the class body, so equality and copy() leave it out.
 */
package me.zennerel.model.data.user

/** A label the user can pick within a label group; isChosen is the local pick. */
data class SubLabel(
    var labelId: Int = 0,
    var name: String? = null,
    var groupId: Int = 0,
    var selection: Int = 0,
    var scope: Int = 0
) {
    var isChosen: Boolean = false
}
