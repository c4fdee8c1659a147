/*
 * Gives Gson the full List<String> type used to parse quick chats.
 */
package app.lark.adapter

import com.google.gson.reflect.TypeToken

class QuickChatListToken : TypeToken<List<String>>()
