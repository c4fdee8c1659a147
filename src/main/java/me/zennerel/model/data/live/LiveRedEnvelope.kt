/*
 * Holds a room's red envelope. Packager holds only the id, name and avatar of whoever packed it.
 */
package me.zennerel.model.data.live

/** A live room's red envelope: who packed it and the packet. */
data class LiveRedEnvelope(
    var packager: Packager? = null,
    var packet: LiveRedEnvelopePacket? = null
) {
    data class Packager(var userId: Int = 0, var name: String? = null, var avatar: String? = null)
}
