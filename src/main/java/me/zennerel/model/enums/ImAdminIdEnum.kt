/*
 * Pairs each of five constants with a fixed string id.
 */
package me.zennerel.model.enums

enum class ImAdminIdEnum(val value: String) {
	SYSTEM_NORMAL_ID("1"),
	SYSTEM_LIVE_ID("2"),
	SYSTEM_EMOTION_ID("4"),
	LOCAL_GREETING_ID("-1"),
	LOCAL_MOVED_ID("-2");
}
