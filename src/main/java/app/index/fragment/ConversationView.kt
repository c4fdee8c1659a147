/*
 * A fragment hosting the conversation list. ConversationPresenter owns the data and the adapter,
 * and it calls back here to set up the RecyclerView, toggle the empty text and show the connection
 * state. The presenter is created in onCreate, registers in onViewCreated after setupAdapter,
 * unregisters in onDestroyView and is detached in onDestroy. The list reloads whenever the tab
 * becomes visible, through onResume or onHiddenChanged. A push bundle waiting in the arguments is
 * opened at that point.
 */
package app.index.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.conversation.presenter.ConversationPresenter
import app.im.greeting.BaseCacheFragment
import kotlinx.android.synthetic.main.fragment_conversation.*
import me.obvenia.obvenia.R
import me.zennerel.model.data.main.MainBundle

/**
 * The chat tab: the conversation list that ConversationPresenter builds over IM, with the
 * connection state in the title bar.
 */
class ConversationView : BaseCacheFragment() {

    companion object {
        fun newInstance(): ConversationView = ConversationView()
    }

    private var presenter: ConversationPresenter? = null
    /**
     * Read by refreshTitle to choose between the connecting title and the normal title; only
     * showConnecting and hideConnectState change it.
     */
    private var connecting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = ConversationPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_conversation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        iv_conversation_search.setOnClickListener { presenter?.openFriendSearch() }
        tv_network_error.setOnClickListener { presenter?.openNetworkError() }
        presenter?.setupAdapter()
        // Paired with unregister in onDestroyView, so registration follows the lifetime of each
        // created view.
        presenter?.register()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // A push bundle that came in while another tab was shown is opened when this tab shows.
        if (!hidden) {
            reload()
            presenter?.handleMainBundle()
        }
    }

    override fun onResume() {
        super.onResume()
        // Skipped while the tab is hidden, because onHiddenChanged reloads it when it is shown
        // again.
        if (!isHidden) reload()
    }

    /** Read again whenever the list shows: messages sent and groups made meanwhile appear. */
    private fun reload() {
        presenter?.loadConversations()
        presenter?.refreshList()
    }

    override fun onDestroyView() {
        presenter?.unregister()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Setting the field to null after detach turns every later presenter?. call into a no-op.
        presenter?.detach()
        presenter = null
        super.onDestroy()
    }

    /**
     * Kept under "mb" in the arguments, where the presenter reads it. With the list already shown
     * it is opened at once.
     */
    fun putMainBundle(mainBundle: MainBundle?) {
        // The arguments are created on first use, so the bundle always has somewhere to be stored.
        if (arguments == null) arguments = Bundle()
        arguments?.putParcelable("mb", mainBundle)
        // While the tab is hidden, the bundle stays in the arguments until onHiddenChanged opens
        // it when the tab is shown.
        if (view != null && !isHidden) {
            presenter?.handleMainBundle()
        }
    }

    fun setupView(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?) {
        rv_conversation.layoutManager = LinearLayoutManager(context)
        rv_conversation.adapter = adapter
        // Pull-to-refresh asks the presenter to reload; the presenter stops the spinner through
        // onReloading.
        srl_conversation.setOnRefreshListener { presenter?.reloadConversations() }
    }

    fun onReloading() {
        srl_conversation?.isRefreshing = false
    }

    /** The list has conversations. */
    override fun onReadArguments() {
        tv_conversation_empty?.visibility = View.GONE
    }

    /** The list is empty. */
    override fun onSetupViews() {
        tv_conversation_empty?.visibility = View.VISIBLE
    }

    fun showConnecting() {
        connecting = true
        pb_connecting?.visibility = View.VISIBLE
    }

    fun hideConnectState() {
        connecting = false
        pb_connecting?.visibility = View.GONE
        tv_network_error?.visibility = View.GONE
    }

    fun showNetworkError() {
        tv_network_error?.visibility = View.VISIBLE
    }

    fun refreshTitle() {
        tv_conversation_title?.setText(if (connecting) R.string.conversation_connecting else R.string.conversation_title)
    }
}
