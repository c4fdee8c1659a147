package me.zennerel.larkmodule.activity

import android.os.Bundle
import android.widget.TextView
import app.call.common.UserSession
import app.imageurl.BaseActivity
import app.lark.R
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.rx.SchedulerProvider
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.model.data.lark.LarkSongLabel
import me.zennerel.model.data.lark.LarkTeam
import me.zennerel.model.data.lark.LarkTeamMember
import org.json.JSONObject

/**
 * The room of a lark team (热歌抢唱), entered after creating a team (LarkMatchPresenter) or joining
 * one from an invitation (LarkInviteDialog, LarkInviteDialog2). It is started with the team id
 * ("team_id"), the members known so far ("members") and the team's song library ("audio_store").
 * It shows the song library and the members, reloads the team from the server, and leaving the
 * screen leaves the team; the owner (role 1) can remove a member.
 */
class LarkMatchActivity : BaseActivity() {

    private var teamId: String? = null
    private val members = ArrayList<LarkTeamMember>()
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lark_activity_match)
        teamId = intent.getStringExtra("team_id")
        if (teamId.isNullOrEmpty()) {
            finish()
            return
        }
        val songLabel = intent.getParcelableExtra<LarkSongLabel>("audio_store")
        findViewById<TextView>(R.id.tv_lark_song_label).text = songLabel?.labelName
        intent.getParcelableArrayListExtra<LarkTeamMember>("members")?.let { members.addAll(it) }
        showMembers()
        findViewById<TextView>(R.id.tv_lark_quit).setOnClickListener { quitRoom() }
        loadTeam()
    }

    override fun onBackPressed() {
        quitRoom()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    /** Leaves the team and closes the room; the request goes out whether or not it succeeds. */
    fun quitRoom() {
        teamId?.let { deleteMember(it, UserSession.userId, null) }
        finish()
    }

    /** The owner removes the member at [position]; the list shows the change once the server agrees. */
    fun kickPlayer(position: Int) {
        val teamId = teamId ?: return
        if (position !in members.indices || myRole() != 1) return
        val member = members[position]
        deleteMember(teamId, member.userId) {
            members.remove(member)
            showMembers()
        }
    }

    private fun myRole(): Int = members.firstOrNull { it.userId == UserSession.userId }?.role ?: 0

    private fun loadTeam() {
        val teamId = teamId ?: return
        ApiManager.getApiService().getLarkTeamMembers(teamId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LarkTeam>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(data: LarkTeam) {
                        val teamMembers = data.members ?: return
                        members.clear()
                        members.addAll(teamMembers)
                        showMembers()
                        data.songLabel?.labelName?.let {
                            findViewById<TextView>(R.id.tv_lark_song_label).text = it
                        }
                    }
                })
    }

    private fun deleteMember(teamId: String, userId: Int, onDone: (() -> Unit)?) {
        // Not added to the activity's disposables: leaving must still reach the server after
        // the room has closed.
        ApiManager.getApiService().deleteLarkTeamMember(teamId, userId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        // the handle is not kept (see above)
                    }

                    override fun onSuccess(data: JSONObject) {
                        onDone?.invoke()
                    }

                    override fun getErrorMessage(): String = if (onDone != null) "踢人失败" else ""
                })
    }

    private fun showMembers() {
        findViewById<TextView>(R.id.tv_lark_members).text = members
                .filter { it.type == LarkTeamMember.UserType.USER }
                .joinToString("\n") { UserSession.formatName(it.userId, it.name) }
    }
}
