package me.zennerel.model.data.setting

/** A way to reach customer service: operateType says what detail is (number, account, link). */
data class ServiceContact(
    var operateType: Int = 0,
    var desc: String? = null,
    var detail: String? = null
)
