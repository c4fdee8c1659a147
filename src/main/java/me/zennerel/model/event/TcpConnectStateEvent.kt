package me.zennerel.model.event

/** Posted when the TCP link changes: netType 0 is no network; isLogin, whether it is logged in. */
class TcpConnectStateEvent(var netType: Int = 0, var isLogin: Boolean = false)
