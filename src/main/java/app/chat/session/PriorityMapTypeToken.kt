/*
 * Carries the generic HashMap<String, Int> type so that Gson can decode the saved pin priorities.
 */
package app.chat.session

import com.google.gson.reflect.TypeToken

class PriorityMapTypeToken : TypeToken<HashMap<String, Int>>()
