/*
 * Shows a message list screen whose loading, deleting, clearing and read marking are delegated to
 * MessageBoxPresenter, while this activity owns only views and dialogs. onCreate sets the layout
 * first, then builds the presenter, calls its setupView, and wires clicks. One onClick routes back
 * navigation, a clear-all confirmation and a top notification that asks for newer messages. The
 * public methods setUpSwipe, the show/hide methods, the refresh toggles and setUnreadCount are not
 * called within this class, so they are the hooks it offers to outside callers. The presenter is
 * also told to mark messages read on back and to clean up on destroy.
 */
package me.zennerel.moments.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.call.common.ChannelUtil.AppConfig
import app.core.moments.R
import app.moments.delivery.MomentsDeliveryAdapter
import app.moments.messagebox.MessageBoxPresenter
import app.imageurl.BaseActivity
import app.util.WindowExtensions.disableAssistAndAutoFill
import kotlinx.android.synthetic.main.moments_activity_delivery.*
import me.zennerel.model.data.moments.MomentsDeliveryMessage

class MomentsDeliveryActivity : BaseActivity(), View.OnClickListener {
    /**
     * Created with the activity as context and shared by the RecyclerView and the scroll listener,
     * which reads the last fully visible position from it.
     */
    private  val layoutManager = LinearLayoutManager(this)
    /**
     * Assigned in onCreate, so reading it before then throws.
     */
    lateinit var presenter: MessageBoxPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.moments_activity_delivery)

        // setContentView has already run, so the layout's views exist by the time the presenter's
        // setupView and initView touch them.
        presenter = MessageBoxPresenter(this)
        presenter.setupView()
        initView()
    }

    override fun hasToolbar() = false

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    /**
     * super is not called; the presenter gets its markReadIfNoNew call before finish, and the
     * ll_navigation click also lands here, so both exits share this path.
     */
    override fun onBackPressed() {
        presenter.markReadIfNoNew()
        finish()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_navigation -> onBackPressed()
            R.id.tv_settings -> {
                // The negative button has a null listener and only dismisses; only the positive
                // button clears the conversation.
                val dlg = AlertDialog.Builder(this)
                        .setMessage("是否清空所有消息")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定") { _, _ ->
                            presenter.clearConversation()
                        }
                        .create()
                disableAssistAndAutoFill(dlg)
                dlg.show()
            }
            R.id.tv_top_notification -> {
                presenter.loadNewerMessages()
            }
        }
    }

    private fun initView() {
        setTitle(R.string.moments_delivery_title)
        // The text settings view replaces the icon, and only tv_settings gets the click listener.
        iv_settings.visibility = View.GONE
        tv_settings.visibility = View.VISIBLE

        ll_navigation.setOnClickListener(this)
        tv_settings.setOnClickListener(this)
        tv_top_notification.setOnClickListener(this)
    }

    fun hideTopNotification(){
        tv_top_notification.visibility =View.GONE
    }

    fun showTopNotification(content :String){
        tv_top_notification.text = content
        tv_top_notification.visibility =View.VISIBLE
    }

    fun showDeleteDialog(emotionMessage: MomentsDeliveryMessage, position: Int) {
        val dlg = AlertDialog.Builder(this)
                .setTitle("操作")
                .setItems(arrayOf("删除", "取消")) { _, i ->
                    when{
                        i == 0  ->   presenter.deleteMessage(emotionMessage, position)
                    }

                }
                .create()
        disableAssistAndAutoFill(dlg)
        dlg.show()
    }

    fun setUpSwipe(adapter: MomentsDeliveryAdapter) {
        layoutManager.orientation = RecyclerView.VERTICAL
        swipe_table_layout.setColorSchemeResources(R.color.schemeColor1,
                R.color.schemeColor2, R.color.schemeColor3, R.color.schemeColor4)
        swipe_table_layout.setOnRefreshListener { presenter.loadLatestMessages() }

        rlv_emotion_delivery.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Loads more only when scrolling stops, the presenter allows it, and the last item
                // is fully visible, e.g. 20 items need position 19; with an empty list both sides
                // are -1 (NO_POSITION), so it passes whenever shouldLoadMore is true.
                if (RecyclerView.SCROLL_STATE_IDLE == newState && presenter.shouldLoadMore() &&
                        layoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1) { // 数量等于最后view的下标
                    presenter.loadMoreMessages()
                }
            }
        })

        // The layout manager's orientation was set above, before it is attached with the adapter.
        rlv_emotion_delivery.layoutManager = layoutManager
        rlv_emotion_delivery.adapter = adapter
    }

    fun showEmptyView() {
        // Simple mode uses the text empty state; otherwise the image one.
        if (AppConfig.isSimpleMode()) {
            tv_empty.visibility = View.VISIBLE
        } else {
            iv_empty.visibility = View.VISIBLE
        }
    }

    fun hideEmptyView() {
        if (AppConfig.isSimpleMode()) {
            tv_empty.visibility = View.GONE
        } else {
            iv_empty.visibility = View.GONE
        }
    }

    fun stopRefresh() {
        // The ?. skips the write when the view lookup yields null.
        swipe_table_layout?.isRefreshing = false
    }

    fun startRefresh() {
        swipe_table_layout?.isRefreshing = true
    }

    fun setUnreadCount(unread: Long) {
        // Covers every Long value: 0 or less hides the badge, 42 shows "42", and 100 or more shows
        // the fixed limit string.
        when {
            unread <= 0 -> tv_unread_message.visibility = View.GONE
            unread <= 99 -> {
                tv_unread_message.visibility = View.VISIBLE
                tv_unread_message.text = unread.toString()
            }
            unread > 99 -> {
                tv_unread_message.visibility = View.VISIBLE
                tv_unread_message.setText(R.string.moments_delivery_unread_limit)
            }
        }

    }


}
