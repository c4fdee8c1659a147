package me.zennerel.model.data.user

/** The relationship with a user after a follow, block or lookup ([UserRelationship] values). */
data class RelationshipResult(var relationship: Int = 0)
