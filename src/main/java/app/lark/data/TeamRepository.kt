/*
 * A process-wide holder of the current team id and of the lark settings, which are fetched from
 * the server once. prefetch writes both, and the getters read them.
 */
package app.lark.data

import app.net.api.ApiManager
import app.net.observer.ResultObserver
import app.rx.SchedulerProvider
import com.google.gson.Gson
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.model.data.lark.LarkSettings

/**
 * The lark team the user is in. The team room hands its team id over when it opens (prefetch),
 * which also loads the game settings (the quick chat phrases of the room's chat) ahead of the game;
 * the rank page reads the team id back to rejoin it.
 */
object TeamRepository {

    /**
     * Empty until prefetch runs, so currentTeamId returns an empty string before any team is
     * joined.
     */
    private var teamId: String = ""

    @Volatile
    private var settings: LarkSettings? = null

    /** Remembers [teamId] as the current team and loads the game settings once per process. */
    fun prefetch(teamId: String) {
        this.teamId = teamId
        // Once the settings are loaded, later calls only update the team id. A failed load leaves
        // null, so the next prefetch tries again.
        if (settings != null) return
        ApiManager.apiService.getLarkSettings()
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<LarkSettings>() {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onSuccess(data: LarkSettings) {
                        settings = data
                    }
                })
    }

    fun currentTeamId(): String = teamId

    /** The quick chat phrases as a JSON array of strings, or null before the settings are loaded. */
    fun quickChatJson(): String? = settings?.quickChats?.let { Gson().toJson(it) }
}
