/*
 * Connects a chat fragment to a ban-word list adapter. loadFragmentData reads the live id and any
 * preloaded ban words from the fragment arguments. When the adapter reports a word, submitBanWord
 * sends a delete request for it on that live. On a response, it removes the word from the adapter
 * and passes it to the LiveActivity.
 */
package app.live.presenter

import app.imageurl.BasePresenter
import app.net.api.ApiManager
import app.net.observer.JsonObserver
import app.rx.SchedulerProvider
import live.dialog.ChatFragment
import app.live.index.BanWordAdapter
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.live.activity.LiveActivity

import org.json.JSONObject

class ChatPresenter(chatFragment: ChatFragment) : BasePresenter<ChatFragment>(chatFragment) {

    var liveId: String? = null

    /**
     * The adapter routes each word it reports into submitBanWord. The !! on the fragment context
     * means the presenter must be built while the fragment has a context.
     */
    val banWordFilter: BanWordAdapter = BanWordAdapter(chatFragment.context!!) { submitBanWord(it) }

    fun loadFragmentData() {
        // A missing arguments bundle or a missing key both leave liveId as an empty string rather
        // than null, so submitBanWord's let block still runs.
        liveId = view?.arguments?.getString("liveId", "") ?: ""
        view?.setUpView(banWordFilter)
        val bannedWords = view?.arguments?.getStringArrayList("banWords")
        // An empty preloaded list counts as no list, so the fragment fetches the words itself.
        if (bannedWords == null || bannedWords.isEmpty()) {
            view?.requestBanWords()
        } else {
            banWordFilter.setData(bannedWords)
        }
    }

    fun submitBanWord(banWord: String) {
        liveId?.let {
            ApiManager.apiService.deleteLiveBanWords(it, banWord)
                    .compose(SchedulerProvider.ioToMain())
                    .subscribe(object : JsonObserver<JSONObject>() {
                        override fun onSubscribe(d: Disposable) {
                            disposables().add(d)
                        }

                        // The word leaves the adapter only once a response reaches onNext, so it
                        // stays listed until the request answers.
                        override fun onNext(jsonObject: JSONObject) {
                            banWordFilter.removeBanWord(banWord)
                            (view?.activity as? LiveActivity)?.onChatMessage(banWord)
                        }
                    })
        }
    }
}
