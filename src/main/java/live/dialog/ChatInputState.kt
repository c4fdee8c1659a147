/*
 * Holds a process-wide keepInput flag, which ChatInputDialog clears.
 */
package live.dialog

/**
 * 评论输入保留状态对象
 */
public class ChatInputState {

    companion object {
        @JvmStatic
        public var keepInput = false
    }
}
