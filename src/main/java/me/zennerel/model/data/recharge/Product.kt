package me.zennerel.model.data.recharge

/**
 * A recharge item: price in fen; send is the bonus (口粮) given with it, and rewardKind 1 marks
 * a first-recharge bonus.
 */
data class Product(
    var productId: String? = null,
    var name: String? = null,
    var price: Int = 0,
    var send: Int = 0,
    var rewardKind: Int = 0
)
