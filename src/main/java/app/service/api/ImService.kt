/*
 * Chat-module entry points reached through ServiceRegistry.imService; users are passed as
 * Parcelable, as NotifyBanner does with a PWUser that carries only an id and a name.
 */
package app.service.api

import android.app.Activity
import android.content.Context
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity

interface ImService {
    fun openChat(context: Context, user: Parcelable)
    fun openChatWithTag(context: Context, user: Parcelable, tag: Int)
    /**
     * requestCode defaults to -1 when omitted.
     */
    fun openChatActivity(activity: Activity, user: Parcelable, flags: Int, requestCode: Int = -1)
    fun openChatForResult(context: Context, user: Parcelable, flags: Int)
    /**
     * The selection is handed back through a five-argument callback.
     */
    fun showImDialog(
        activity: AppCompatActivity,
        userId: Int,
        avatar: String?,
        source: String?,
        onSelected: (Int, String, String, Int, String?) -> Unit
    )
}
