/*
 * Pairs a topic id with its text and a separate selection flag.
 */
package me.zennerel.model.data.moments

data class MomentsTopic(var topicId: Int = 0, var content: String? = null){
    /**
     * Declared outside the constructor, so data-class equals, hashCode and copy ignore it.
     */
    var isSelected: Boolean = false
}
