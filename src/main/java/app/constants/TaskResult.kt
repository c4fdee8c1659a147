/*
 * The three outcomes are told apart by constant, with no int value.
 */
package app.constants

/**
 * 分享等任务的结果。The share presenters get it from the ShareEvent the entry activities post
 * (0 success, -1 cancel, anything else failure).
 */
enum class TaskResult {
    SUCCESS,
    FAILED,
    CANCEL
}
