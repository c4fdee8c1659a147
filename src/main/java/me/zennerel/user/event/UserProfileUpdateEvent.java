/*
 * Empty event class; its type alone is the signal.
 */
package me.zennerel.user.event;

public class UserProfileUpdateEvent {
    // 本类作用：只用于同步更新用户信息的广播
}
