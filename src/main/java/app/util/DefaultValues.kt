/*
 * Null-to-default extensions for common types, plus an int parser that returns 0 rather than
 * throwing on bad input.
 */
package app.util

fun Int?.orDefault(default: Int = 0): Int {
    return this ?: default
}

fun Boolean?.orDefault(default: Boolean = false): Boolean {
    return this ?: default
}

fun String?.orDefault(value: String = ""): String {
    return this ?: value
}

fun String?.default(value: String = ""): String = orDefault(value)

fun <T> List<T>?.orDefault(value: List<T> = listOf()): List<T> {
    return this ?: value
}

/**
 * Unlike the others, this one has no default value, so the caller always passes one.
 */
fun <T> Array<T?>?.orDefault(value: Array<T?>): Array<T?> {
    return this ?: value
}

/** The same, for callers that name the file: DefaultValues.orDefault(x). */
object DefaultValues {
    fun orDefault(value: Int?): Int = value.orDefault()
    fun orDefault(value: Boolean?): Boolean = value.orDefault()
    fun orDefault(value: String?): String = value.orDefault()
    fun <T> orDefault(value: List<T>?): List<T> = value.orDefault()
}

/**
 * "42" gives 42 and null gives 0 through orDefault. "4.2" or "abc" makes toInt throw, which is
 * caught and logged and also gives 0.
 */
fun String?.parseIntOrZero(): Int {
    var number = 0
    try {
        number = this?.toInt().orDefault()
    } catch (ex: Exception) {
        logError("Can not format to Number ->$this", ex)
        return number
    }
    return number
}
