/*
 * Each chat opener builds its intent through chatIntent, which picks the screen from the runtime
 * type of the Parcelable. It then adds the caller's flags and, for a context that is not an
 * Activity, FLAG_ACTIVITY_NEW_TASK. Only openChatActivity and openChatForResult can deliver a
 * result, and openChatForResult falls back to a plain start when it gets no Activity. showImDialog
 * attaches a GreetLikeDialog to the activity's fragment manager and passes it the caller's
 * callback unchanged.
 */
package app.im

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity
import app.im.greeting.GreetLikeDialog
import app.service.api.ImService
import me.zennerel.im.activity.ChatActivity
import me.zennerel.im.activity.ChatRoomActivity
import me.zennerel.model.data.im.ChatRoomInfo

/**
 * The IM module's entry points for other modules: a PWUser opens the one-to-one chat (extra
 * "contact"), a ChatRoomInfo the group chat (extra "roomModel"); the voice greeting dialog.
 */
class ImServiceImpl : ImService {

    /**
     * Only ChatRoomInfo is tested for, so every other Parcelable, whatever its class, goes to
     * ChatActivity under "contact".
     */
    private fun chatIntent(context: Context, user: Parcelable): Intent {
        return if (user is ChatRoomInfo) {
            Intent(context, ChatRoomActivity::class.java).putExtra("roomModel", user)
        } else {
            Intent(context, ChatActivity::class.java).putExtra("contact", user)
        }
    }

    override fun openChat(context: Context, user: Parcelable) {
        val intent = chatIntent(context, user)
        // Android throws when an activity is started without FLAG_ACTIVITY_NEW_TASK from a context
        // outside any task, such as an Application or Service context.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    override fun openChatWithTag(context: Context, user: Parcelable, tag: Int) {
        // tag is OR-ed into the intent's flags, so it must be Intent flag bits; 0 adds nothing.
        val intent = chatIntent(context, user).addFlags(tag)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /** A requestCode of -1 starts the chat without waiting for its result. */
    override fun openChatActivity(activity: Activity, user: Parcelable, flags: Int, requestCode: Int) {
        val intent = chatIntent(activity, user).addFlags(flags)
        if (requestCode == -1) {
            activity.startActivity(intent)
        } else {
            activity.startActivityForResult(intent, requestCode)
        }
    }

    override fun openChatForResult(context: Context, user: Parcelable, flags: Int) {
        if (context is Activity) {
            openChatActivity(context, user, flags, REQUEST_CHAT)
        } else {
            // A plain Context can't receive results, so the flags still apply but REQUEST_CHAT is
            // dropped.
            openChatWithTag(context, user, flags)
        }
    }

    override fun showImDialog(
        activity: AppCompatActivity,
        userId: Int,
        avatar: String?,
        source: String?,
        onSelected: (Int, String, String, Int, String?) -> Unit
    ) {
        val dialog = GreetLikeDialog.newInstance(userId, avatar, source)
        dialog.setOnSendGreet(onSelected)
        // commitAllowingStateLoss adds the dialog even after the activity has saved its state,
        // where commit() would throw; such a dialog may be lost if the activity is recreated.
        activity.supportFragmentManager.beginTransaction().add(dialog, "greetLikeDialog").commitAllowingStateLoss()
    }

    companion object {
        /** The request code a chat opened for result comes back with. */
        const val REQUEST_CHAT = 4098
    }
}
