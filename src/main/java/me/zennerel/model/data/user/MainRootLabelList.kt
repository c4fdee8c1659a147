package me.zennerel.model.data.user

/** The top-level label groups. */
data class MainRootLabelList(var labels: List<MainLabel>? = null)
