/*
 * Fetches an invite token for a team and hands it to the activity: a loading state shows on
 * subscribe and is dismissed on both outcomes, and on success sharedToken and content go to
 * onInviteTokenLoaded.
 */
package app.lark.game

import app.imageurl.BasePresenter
import app.net.api.RetrofitBuilder
import app.net.callback.ApiCallback
import app.rx.SchedulerProvider
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.larkmodule.activity.LarkInviteActivity
import me.zennerel.model.data.lark.LarkInviteToken
import me.zennerel.model.exception.PwError

class InviteTokenPresenter(activity: LarkInviteActivity) : BasePresenter<LarkInviteActivity>(activity) {

    /**
     * Starts empty and is sent as is, so callers set it before fetchInviteToken.
     */
    var teamId = ""

    fun fetchInviteToken() {
        RetrofitBuilder.builder().getLarkInviteToken(teamId)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LarkInviteToken>() {
                    override fun onSubscribe(d: Disposable) {
                        getView()?.showLoading(false)
                        getDisposables().add(d)
                    }
                    override fun onNext(model: LarkInviteToken) {
                        getView()?.dismissLoading()
                        getView()?.onInviteTokenLoaded(model.sharedToken, model.content)
                    }

                    override fun onFailure(error: PwError) {
                        getView()?.dismissLoading()
                    }
                })

    }
}
