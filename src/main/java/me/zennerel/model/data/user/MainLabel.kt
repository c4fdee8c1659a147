/*
 * Describes a label group. positionY, isClicked and isChosen sit in the class body, so copies and
 * equality ignore them.
 */
package me.zennerel.model.data.user

/**
 * A label group with its labels. selection is how many may be picked; positionY, isClicked and
 * isChosen are local (the label editor's layout).
 */
data class MainLabel(
    var groupId: Int = 0,
    var name: String? = null,
    var selection: Int = 0,
    var labels: ArrayList<SubLabel>? = null
) {
    var positionY: Int = 0
    var isClicked: Boolean = false
    var isChosen: Boolean = false
}
