/* Stand-in for Tencent IM SDK (old TIM API, IMSDK 4.x), which is not served: in-process, messages kept in memory. */
package com.tencent.imsdk;

import java.util.List;

public interface TIMMessageListener {
    /** Returns true to stop handing the messages to the listeners added before this one. */
    boolean onNewMessages(List<TIMMessage> messages);
}
