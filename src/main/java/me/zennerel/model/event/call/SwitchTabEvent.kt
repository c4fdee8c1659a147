/*
 * Carries one integer tag, which is zero when none is given.
 */
package me.zennerel.model.event.call

class SwitchTabEvent(val tag: Int = 0)
