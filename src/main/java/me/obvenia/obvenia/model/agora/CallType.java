package me.obvenia.obvenia.model.agora;

/**
 * Declaration order sets ordinal and compareTo, so append new types at the end.
 */
public enum CallType {
    CALL_NONE,              // 无通话
    CALL_REAL,              // 真爱通话
    CALL_WILD,              // 野鸡通话
    CALL_LIVE_OWNER,        // 房间拥有者
    CALL_LIVE_GUEST,        // 房间嘉宾
}
