/*
 * Fills a user info screen from a PWUser. setData pushes the given fields into the view and then
 * calls loadProfile, which fetches the same user again with source 3. That second result adds
 * either the call duration, when the profile belongs to the session user, or the shared
 * constellation, for anyone else. isSelf compares userId with the session user each time it is
 * read, and openWebPage opens the statistic page for userId in WebViewActivity.
 */
package app.friend.list

import android.content.Intent
import android.text.TextUtils
import app.imageurl.BasePresenter
import app.util.DefaultValues
import app.call.common.UserSession
import app.download.TimeFormatter
import app.net.api.ApiManager
import app.net.api.WebUrlConfig
import app.net.observer.ResultObserver
import io.reactivex.rxjava3.disposables.Disposable
import app.rx.SchedulerProvider
import user.relationship.fragment.UserInfoFragment
import me.zennerel.common.activity.WebViewActivity
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.exception.PwError

class UserProfilePresenter(fragment: UserInfoFragment, val userId:Int) : BasePresenter<UserInfoFragment>(fragment) {
    /**
     * Called only at the end of setData, so this request starts after the passed data is already
     * shown.
     */
    private fun loadProfile(id: Int) {
        ApiManager.apiService.getUserWithSource(id, 3)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : ResultObserver<PWUser>() {
                override fun onSubscribe(d: Disposable) {
                    // The loading indicator is dismissed as soon as the request subscribes, and
                    // again on failure or completion.
                    view?.dismissLoading()
                    disposables.add(d)
                }

                override fun onSuccess(data: PWUser) {
                    // Own profile shows the call duration, others show the shared constellation
                    if (isSelf) {
                        view?.setCallDuration(TimeFormatter.formatDuration(view?.context,
                            data.callDuration))
                    } else {
                        view?.showZodiacs(data.coConstellation)
                    }
                }

                override fun onFailure(error: PwError) {
                    view?.dismissLoading()
                }

                override fun onComplete() {
                    view?.dismissLoading()
                }
            })
    }

    val isSelf:Boolean
        get() {
            // Computed on every read, so it follows the current session user.
            return userId == UserSession.userId
        }

    fun openWebPage() {
        // Returns without doing anything when no view or context is attached.
        val context = view?.context ?: return
        val intent = Intent(context, WebViewActivity::class.java)
        // The id is appended with no separator, for example 42 gives statisticUrl followed by
        // "42".
        intent.putExtra("url", WebUrlConfig.statisticUrl + userId)
        context.startActivity(intent)
    }

    fun setData(profileMode: PWUser) {
        view?.setName(profileMode.name)
        view?.bindLevels(profileMode)
        view?.showNumber(profileMode.userId.toString())
        view?.showStar(profileMode.constellation)
        // The city is preferred, the province is used only when the city is empty, and if both are
        // empty showLocation is not called.
        if (!profileMode.city.isNullOrEmpty()) {
            view?.showLocation(profileMode.city)
        }
        else if (!profileMode.province.isNullOrEmpty()) {
            view?.showLocation(profileMode.province)
        }
        // Achievements are shown only when medal is non-null and its orDefault value is non-empty.
        profileMode.medal?.takeIf { !DefaultValues.orDefault(it).isEmpty() }?.let {
            view?.showAchievements(DefaultValues.orDefault(it))
        }
        // An empty or null motto calls hideName; otherwise the motto is passed to showNickname.
        if (TextUtils.isEmpty(profileMode.motto)) {
            view?.hideName()
        } else {
            view?.showNickname(profileMode.motto)
        }
        if (!profileMode.tags.isNullOrEmpty()) {
            view?.showLabels(profileMode.tags)
        } else {
            view?.hideLabel()
        }
        // Only a non-empty iduetInfo is passed on to hideCallDuration.
        if (!profileMode.iduetInfo.isNullOrEmpty()) {
            view?.hideCallDuration(profileMode.iduetInfo)
        }
        // Uses the model's userId, not the presenter's userId field.
        loadProfile(profileMode.userId)
    }
}
