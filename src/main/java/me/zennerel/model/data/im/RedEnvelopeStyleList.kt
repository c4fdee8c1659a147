package me.zennerel.model.data.im

/** The red envelope styles to choose from. */
data class RedEnvelopeStyleList(var iconGroups: List<RedEnvelope>? = null)
