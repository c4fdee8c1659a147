/*
 * Call lifecycle states: idle, in a call, matching a wild call, or waiting for a real call.
 */
package me.obvenia.obvenia.model.agora;

public enum  CallState {
    STATE_IDEL,                 // 初始状态
    STATE_CALLING,              // 通话进行状态
    STATE_WILDCALL_MATCHING,    // 野鸡匹配状态
    STATE_REALCALL_WAITING      // 真爱等待通话状态
}
