package me.zennerel.model.data.gift

/**
 * The result of sending a gift to several receivers: which of them got it, which were off the
 * mic, which refuse gifts; the new balance and, for award gifts, the amount left (-1 if none).
 */
data class SendGiftResult(
    var orderId: String? = null,
    var success: List<Int>? = null,
    var offLink: List<Int>? = null,
    var banGift: List<Int>? = null,
    var balance: Int = 0,
    var amount: Int = -1
)
