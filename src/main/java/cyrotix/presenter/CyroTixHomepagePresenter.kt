/*
 * Loads one user's homepage list in a single request and shows it through a
 * CyroTixHomepageAdapter. setUpList must run first, because it stores the user, decides whether
 * the profile is the viewer's own and builds the adapter before loading. There is no paging, so a
 * response either fills the adapter or takes the empty path. On that path, another user's empty
 * list shows the empty view and the viewer's own shows the adapter's loading item.
 */
package cyrotix.presenter

import app.imageurl.BasePresenter
import app.call.common.UserSession
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.rx.SchedulerProvider
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.model.data.cyrotix.CyroTixHomepageList
import me.zennerel.model.exception.PwError
import cyrotix.adapter.CyroTixHomepageAdapter
import app.music.cd.ui.HomepageFragment

class CyroTixHomepagePresenter(fragment: HomepageFragment) :
    BasePresenter<HomepageFragment>(fragment) {

    private var userId = 0
    private var ownProfile = true
    private var adapter: CyroTixHomepageAdapter? = null

    fun setUpList(userId: Int) {
        this.userId = userId
        // Compares the session's user id with the requested one; only the viewer's own profile
        // avoids the empty view.
        this.ownProfile = UserSession.getUserId() == userId
        // With no view or context, nothing is built or loaded.
        val fragment = view ?: return
        val context = fragment.context ?: return
        adapter = CyroTixHomepageAdapter(fragment, context, ownProfile)
        view?.setUpRecycler(adapter)
        loadHomepages()
    }

    /**
     * Can be called again to reload; each call adds its subscription to disposables and passes the
     * new list to setData.
     */
    fun loadHomepages() {
        ApiManager.getApiService().cyroTixHomepage(userId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<CyroTixHomepageList>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(cyroTixHomepage: CyroTixHomepageList) {
                        val homepages = cyroTixHomepage.homepages
                        if (homepages.isNullOrEmpty()) {
                            if (!ownProfile) {
                                view?.showEmpty()
                            } else {
                                adapter?.showLoadingItem()
                                view?.hideStatusViews()
                            }
                            return
                        }

                        // Only a non-empty list reaches the adapter.
                        adapter?.setData(homepages)
                        view?.hideStatusViews()
                    }

                    override fun onFailure(error: PwError) {
                        // Any failure shows the network-error view, even when data from an earlier
                        // load is already shown.
                        view?.showNetworkError()
                    }
                })
    }
}
