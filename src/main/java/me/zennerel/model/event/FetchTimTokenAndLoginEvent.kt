package me.zennerel.model.event

/** Asks for a new IM token for userId and an IM login with it. */
class FetchTimTokenAndLoginEvent(val userId: Int)
