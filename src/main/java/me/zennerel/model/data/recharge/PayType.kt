/*
 * Pairs each payment method with its int value, read through value.
 */
package me.zennerel.model.data.recharge

/** How a recharge is paid. */
enum class PayType(val value: Int) {
    ALIPAY(1),
    WECHAT(2);
}
