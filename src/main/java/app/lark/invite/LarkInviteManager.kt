/*
 * Coordinates game-invite prompts. subscribeEvents registers two consumers on the app's RxBus,
 * observed on the main thread: invite notifications go to showInviteNotify and clipboard-token
 * events go to checkClipboardToken. An incoming invite becomes an in-app LarkInviteDialog when the
 * app is in the foreground and a system notification otherwise. A clipboard invite is parsed from
 * marked text into an inviter id, a team id and a name, then shown as a LarkInviteDialog2. Because
 * this is a singleton, it keeps the dialogs it creates so that dismissInviteDialog and
 * dismissAllDialogs can close them later.
 */
package app.lark.invite

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.call.common.AppState
import app.call.common.UserSession
import app.rx.RxBus
import app.call.common.download.ChannelHelper
import app.imageurl.BaseActivity
import app.lark.R
import app.lark.dialog.LarkInviteDialog
import app.lark.dialog.LarkInviteDialog2
import com.google.gson.Gson
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import me.zennerel.model.data.lark.LarkPlayer
import me.zennerel.model.data.main.MainBundle
import me.zennerel.model.event.lark.LarkInviteNotify
import me.zennerel.model.event.lark.LarkInviteNotifyHolder
import me.zennerel.model.event.lark.LarkTokenInviteEvevt
import org.json.JSONObject

object LarkInviteManager {

    /**
     * Holds the latest clipboard-invite dialog and is replaced on each checkClipboardToken that
     * passes all checks.
     */
    private var currentInviteDialog: LarkInviteDialog2? = null
    /**
     * Every dialog built by showInviteDialog is appended here, and dismissAllDialogs walks this
     * list.
     */
    private val activeDialogs = ArrayList<LarkInviteDialog>()
    var larkHint: String? = null

    fun dismissInviteDialog() {
        val dialog = currentInviteDialog
        // Closes the dialog only while it is visible; allowing state loss lets the call work after
        // the activity has saved its state.
        if (dialog != null && dialog.isVisible()) {
            currentInviteDialog?.dismissAllowingStateLoss()
        }
    }

    fun showInviteDialog(teamId: String?, roomId: String?, inviter: LarkPlayer): DialogFragment {
        // Only creates and records the dialog; the caller adds it to an activity.
        val dialog = LarkInviteDialog.newInstance(teamId, roomId, 0, inviter)
        activeDialogs.add(dialog)
        return dialog
    }

    fun dismissAllDialogs() {
        activeDialogs.forEach {
            it.dismissAllowingStateLoss()
        }
    }

    private fun showInviteNotify(activity: AppCompatActivity, inviteNotify: LarkInviteNotify) {
        val inviter = inviteNotify.inviter

        // A notification without inviter data is dropped.
        if (inviter == null) {
            return
        }


        if (AppState.isForeground()) {
            // Copies the inviter fields into a LarkPlayer for the dialog, and the notify's content
            // is passed as the room id.
            val larkPlayer = LarkPlayer()
            larkPlayer.avatar = inviter.avatar
            larkPlayer.userId = inviter.userId
            larkPlayer.name = inviter.name
            larkPlayer.gender = inviter.gender
            larkPlayer.motto = inviter.motto
            (activity as? BaseActivity)?.addFragment(showInviteDialog(inviteNotify.teamId, inviteNotify.content, larkPlayer))
        } else {
            val notifyText = "${inviter.name}邀请你一起玩热歌抢唱，甭管什么歌，都能盘！"
            // Notification channels exist only from Android O, so the lark_channel channel is
            // created there before posting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChannelHelper.createChannel(activity)
            }

            val builder = NotificationCompat.Builder(activity, "lark_channel")
                    .setSmallIcon(R.drawable.notification_logo)
                    .setColor(ContextCompat.getColor(activity, R.color.notification_icon))
                    .setContentTitle("唱否唱否？热歌抢唱等你来安排")
                    .setContentText(notifyText)
                    .setTicker(notifyText)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)

            builder.run {
                // The tap intent carries a MainBundle whose payload is a JSON object holding the
                // push type and the whole notify serialized by Gson; it is addressed to the
                // package's MainDispatchActivity action.
                val push = JSONObject()
                push.put("pushType", MainBundle.PUSH_TYPE_LARK_INVITE)
                push.put("pushMsg", Gson().toJson(inviteNotify))

                val bundle = MainBundle(MainBundle.PUSH_TYPE_LARK_INVITE, inviter.userId.toString(), push.toString())

                val intent = Intent()
                intent.action = "${activity.packageName}.MainDispatchActivity.action"
                intent.putExtra("mb", bundle)

                // Request code 0 and an unchanging action mean FLAG_UPDATE_CURRENT puts a newer
                // invite's extras into any earlier pending intent; FLAG_IMMUTABLE stops whoever
                // fires the intent from filling in extras.
                val pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                setContentIntent(pendingIntent)
            }

            val notifyManager =
                    activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The id is the hash of the current time in milliseconds, so separate invites usually
            // post as separate notifications instead of replacing each other.
            notifyManager.notify(System.currentTimeMillis().toString().hashCode(), builder.build())
        }
    }

    /**
     * Passes the activity and notify carried in the RxBus event on to showInviteNotify.
     */
    object InviteNotifySubscriber : Consumer<LarkInviteNotifyHolder> {
        override fun accept(larkInviteNotify: LarkInviteNotifyHolder) {
            LarkInviteManager.showInviteNotify(larkInviteNotify.activity, larkInviteNotify.larkInviteNotify)
        }
    }

    object InviteTokenSubscriber : Consumer<LarkTokenInviteEvevt> {
        override fun accept(inviteEvevt: LarkTokenInviteEvevt) {
            LarkInviteManager.checkClipboardToken(inviteEvevt.activity)
        }
    }

    /**
     * Both subscriptions go into the caller's CompositeDisposable and end when the caller clears
     * it; calling this twice registers every handler twice.
     */
    fun subscribeEvents(cd: CompositeDisposable) {
        cd.add(RxBus.getDefault().toObservable(LarkInviteNotifyHolder::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(LarkInviteManager.InviteNotifySubscriber))
        cd.add(RxBus.getDefault().toObservable(LarkTokenInviteEvevt::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(LarkInviteManager.InviteTokenSubscriber))
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun checkClipboardToken(activity: AppCompatActivity) {
        // The checks after the second try block rely on these defaults, since a userId of 0 or a
        // null teamId aborts.
        var token = ""
        var text = ""
        var userId = 0
        var userName: String? = null
        var teamId: String? = null
        try {
            val clipboard =
                    activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Only a plain-text primary clip is read; an empty clip, any other type, or any
            // exception while reading ends the method silently.
            if (clipboard.hasPrimaryClip()) {
                val description = clipboard.primaryClipDescription
                if (description == null || !description.hasMimeType(
                                ClipDescription.MIMETYPE_TEXT_PLAIN
                        )
                ) {
                    return
                }
                val clip = clipboard.primaryClip ?: return
                val item = clip.getItemAt(0)
                text = (item.text ?: return).toString()
                val length = text.length
                // The text must be 9 to 999 characters long and hold two separate ♪♪ markers, and
                // the token is whatever lies between the first and the last. For ab♪♪XYZ♪♪c, left
                // is 2, right is 7 and the token is XYZ.
                if (9 <= length && 999 >= length && text.contains("♪♪")) {
                    val left = text.indexOf("♪♪")
                    val right = text.lastIndexOf("♪♪")
                    if (left >= 0 && right >= 0 && left != right) {
                        token= text.substring(left + 2, right)
                    } else return
                } else return
            } else return
        } catch (e: Exception) {
            return
        }
        try {
            val data = token.toByteArray(Charsets.UTF_8) // ["userId" ,“teamId”]
            // The token is decoded as Base64 with default flags, and the decoded text is split on
            // commas into a user id and a team id, so 123,abc gives userId 123 and teamId abc.
            val decoded = Base64.decode(data, 0)
            val str = String(decoded, Charsets.UTF_8)
            val push = str.split(",")
            userId = push[0].toInt()
            teamId = push[1]
            // An invite that the current user copied is ignored.
            if (userId == UserSession.userId) {
                return
            }
            // The inviter name lies between the first ㄴ and the first ㄱ, and the invite is dropped
            // if either is missing. If ㄱ comes before ㄴ, substring throws, the catch keeps the
            // parsed ids, and the name falls back to an empty string.
            val left = text.indexOf("ㄴ")
            val right = text.indexOf("ㄱ")
            if (left >= 0 && right >= 0 && left != right) {
                userName= text.substring(left + 1, right)
            } else return
        } catch (e: Exception) {
            // 解析中断时沿用已取得的字段
        }

        // Checked again because the catch can leave userId at 0 or teamId null, for example when
        // the decoded text has no comma; such clips show nothing.
        if (userId == UserSession.userId || userId == 0 || teamId.isNullOrEmpty()) {
            return
        }

        //弹框
        currentInviteDialog = LarkInviteDialog2.newInstance(token, userId, teamId, userName
                ?: "")

        (activity as? BaseActivity)?.addFragment(currentInviteDialog)
    }
}
