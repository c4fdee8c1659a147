package me.zennerel.model.data.setting

/** The ways to reach customer service. */
data class ServiceContactList(var contactWay: List<ServiceContact>? = null)
