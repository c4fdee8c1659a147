package me.zennerel.model.event

/** Posted when a WeChat payment finished. */
class WeChatPaymentDownEvent
