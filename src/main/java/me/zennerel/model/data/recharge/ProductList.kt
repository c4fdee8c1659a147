package me.zennerel.model.data.recharge

/** The recharge items on sale. */
data class ProductList(var products: List<Product>? = null)
