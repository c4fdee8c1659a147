/*
 * Wraps one org.json JSONObject that callers fill through put or the set/get operators. buildBody
 * serialises it as an application/json request body, and params copies it into a map for
 * query-string requests. Instances come only from the companion's factories, each a new empty
 * object.
 */
package app.net.sign

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The parameters of one request, sent as a JSON body. Values may be anything org.json takes
 * (numbers, strings, booleans, JSONArray, JSONObject); a null value leaves the key out.
 */
class RequestParams private constructor() {

    private val json = JSONObject()

    fun put(key: String, value: Any?): RequestParams {
        // JSONObject.put with a null value removes the key, so putting null after a value drops
        // it; a repeated key keeps the last value.
        json.put(key, value)
        return this
    }

    operator fun set(key: String, value: Any?) {
        put(key, value)
    }

    operator fun get(key: String): Any? = json.opt(key)

    /** The number of parameters put so far. */
    fun size(): Int = json.length()

    fun containsKey(key: String): Boolean = json.has(key)

    /**
     * Builds the JSON request body. With clear = true the parameters are emptied afterwards, so
     * the same instance can be filled again for the next request.
     */
    @JvmOverloads
    fun buildBody(clear: Boolean = false): RequestBody {
        val body = json.toString().toRequestBody(JSON_TYPE)
        if (clear) {
            // Keys are copied to a list first so removing them does not alter the key set being
            // iterated. The body was already built from the string, so it keeps the old content.
            json.keys().asSequence().toList().forEach { json.remove(it) }
        }
        return body
    }

    /** The parameters as a map, for requests that send them in the query string (@QueryMap). */
    val params: MutableMap<String, Any>
        get() = json.keys().asSequence().associateWithTo(HashMap<String, Any>()) { json.get(it) }

    override fun toString(): String = json.toString()

    companion object {
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

        @JvmStatic
        fun create(): RequestParams = RequestParams()

        /** A new, empty set of parameters (as create). */
        @JvmStatic
        fun obtain(): RequestParams = RequestParams()

        /** A new, empty set of parameters (as create). */
        @JvmStatic
        fun reset(): RequestParams = RequestParams()
    }
}
