/*
 * For a JSONObject reply type it reads the whole body as text, parses it and closes the body.
 * Every other type gets null, so Retrofit moves on to the next factory.
 */
package app.net.api

import java.lang.reflect.Type
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Reads replies that [ApiService] declares as org.json [JSONObject] (an empty body gives an empty
 * object). Every other reply type is left to the next factory (Gson), so this one must be added
 * first.
 */
object JSONObjectConverterFactory : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        if (type != JSONObject::class.java) return null
        return Converter<ResponseBody, JSONObject> { body ->
            body.use { JSONObject(it.string().ifEmpty { "{}" }) }
        }
    }
}
