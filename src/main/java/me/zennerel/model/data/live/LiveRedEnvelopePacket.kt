package me.zennerel.model.data.live

/** The red envelope waiting in a live room: total is its amount (口粮). */
data class LiveRedEnvelopePacket(var total: Int = 0)
