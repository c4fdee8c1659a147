package app.service.api

import android.app.Activity
import android.content.Context
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity

interface ImService {
    /**
     * user is any Parcelable. NotifyBanner passes a PWUser with only userId and name set.
     */
    fun openChat(context: Context, user: Parcelable)
    fun openChatWithTag(context: Context, user: Parcelable, tag: Int)
    fun openChatActivity(activity: Activity, user: Parcelable, requestCode: Int, flags: Int = -1)
    fun openChatForResult(context: Context, user: Parcelable, requestCode: Int)
    fun showImDialog(
        fragment: AppCompatActivity,
        type: Int,
        targetId: String,
        targetName: String,
        onSelected: (Int, String, String, Int, String) -> Unit
    )
}
