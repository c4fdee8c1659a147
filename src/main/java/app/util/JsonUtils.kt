package app.util

import com.google.gson.Gson

/**
 * Returns an empty string for null input and on serialization errors.
 */
fun toJson2(value: Any?): String {
    if (value != null) try {
        val gson = Gson()
        val json = gson.toJson(value)
        if (json != null) {
            return json
        }
    } catch (e: Exception) {
        logError("toJson", e)
    }
    return ""
}

/** The same, for callers that name the file: JsonUtils.toJson(value). */
object JsonUtils {
    fun toJson(value: Any?): String = toJson2(value)
}
