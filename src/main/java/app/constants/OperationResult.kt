/*
 * Each result carries a fixed int value: 0, 1 or 2.
 */
package app.constants

/**
 * 第三方授权等操作的结果
 */
enum class OperationResult(val value: Int) {
    SUCCESS(0),
    FAILED(1),
    CANCEL(2)
}
