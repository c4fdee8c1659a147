/*
 * Pages through one user's CD list from the API, 20 entries per request, and hands each page to a
 * CyroTixSongAdapter for the fragment's recycler. setUpList must run first: it records the user
 * and list type, decides whether the profile is the viewer's own, builds the adapter and loads
 * page one. The shared offset ties the calls together: it is reset for a first load and moved to
 * the server's end after each non-empty page. While offset is 0, a page replaces the adapter's
 * contents and a failure shows the network-error view.
 */
package cyrotix.presenter

import app.imageurl.BasePresenter
import app.call.common.UserSession
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.rx.SchedulerProvider
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.model.data.cyrotix.CyroTixCdList
import me.zennerel.model.exception.PwError
import cyrotix.adapter.CyroTixSongAdapter
import app.music.cd.ui.SongListFragment

class CyroTixCdPresenter(fragment: SongListFragment) : BasePresenter<SongListFragment>(fragment) {

    private var userId = 0
    private var offset = 0
    private var ownProfile = true
    /**
     * Null until setUpList gets past its view and context checks; every adapter call is null-safe,
     * so responses arriving before then change no rows.
     */
    var adapter: CyroTixSongAdapter? = null
    private var listType: Int = 1
    /**
     * Sent as the request limit on every page.
     */
    private val pageSize = 20

    fun setUpList(userId: Int, listType: Int) {
        this.userId = userId
        // True only when the listed user is the logged-in user; this decides empty handling and is
        // passed to the adapter.
        this.ownProfile = UserSession.getUserId() == userId
        this.listType = listType
        // If the view or its context is gone, the method returns after storing the fields, without
        // an adapter and without loading.
        val fragment = view ?: return
        val context = fragment.context ?: return
        adapter = CyroTixSongAdapter(fragment, context, ownProfile, listType)
        view?.setUpRecycler(adapter)
        loadPlaylists(initOffset = true)
    }

    /**
     * Pass true to reload from the start; false continues from the offset the last non-empty page
     * left.
     */
    fun loadPlaylists(initOffset: Boolean = false) {
        if (initOffset) {
            offset = 0
        }
        ApiManager.getApiService().cyroTixCdList(userId, source = listType, start = offset, limit = pageSize)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ApiCallback<CyroTixCdList>() {
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onNext(cyroTixHomepage: CyroTixCdList) {
                    val playlists = cyroTixHomepage.playlists
                    if (playlists.isNullOrEmpty()) {
                        // The empty view appears only for the first page of another user's list;
                        // an empty own list keeps its add entry, and an empty later page passes
                        // null to appendSongs.
                        if (!ownProfile && offset == 0) {
                            view?.showEmpty()
                        } else {
                            if (offset == 0) adapter?.setSongs(null) else adapter?.appendSongs(null, false)
                            view?.hideStatusViews()
                        }
                        return
                    }

                    if (offset == 0) {
                        adapter?.setSongs(playlists, cyroTixHomepage.hasMore)
                    } else {
                        adapter?.appendSongs(
                            playlists,
                            cyroTixHomepage.hasMore
                        )
                    }
                    // The next start comes from the server's end, not offset plus pageSize: a
                    // first page answered with end 20 makes the next request use start=20.
                    offset = cyroTixHomepage.end
                    view?.hideStatusViews()
                }

                override fun onFailure(error: PwError) {
                    // A failed later page shows nothing, so the rows already loaded stay visible.
                    if (offset == 0) {
                        view?.showNetworkError()
                    }
                }
            })
    }
}
