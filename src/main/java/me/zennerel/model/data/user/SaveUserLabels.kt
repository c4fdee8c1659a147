package me.zennerel.model.data.user

/** The labels saved for the user. */
data class SaveUserLabels(var labels: List<SubLabel>? = null)
