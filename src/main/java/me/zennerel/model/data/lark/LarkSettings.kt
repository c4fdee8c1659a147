/*
 * A plain class, so it has no generated equals, hashCode or copy.
 */
package me.zennerel.model.data.lark

/** The lark game settings: the quick chat phrases offered in the room's chat. */
class LarkSettings {
    var quickChats: List<String>? = null
}
