/*
 * Shows a vertical ranking list and its share, back-to-room and refresh controls, and exposes
 * show/hide methods that LarkRankPresenter uses to switch between the list and a network-error
 * state. onCreate makes the layout full-screen and transparent, keeps the screen on, registers the
 * click handlers, starts the presenter and then reads the room id. Leaving goes through tv_back,
 * which asks the IM SDK to quit the room's group before finishing. The presenter is released in
 * onDestroy.
 */
package me.zennerel.larkmodule.activity

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.imageurl.BaseActivity
import app.util.layoutFullScreen
import app.util.setClickInterval
import client.app.lark.R
import app.lark.game.LarkRankPresenter
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMGroupManager
import kotlinx.android.synthetic.main.lark_activity_rank.*
import me.zennerel.larkmodule.adapter.LarkRankAdapter

class LarkRankActivity : BaseActivity() {

    private var roomId: String? = null

    /**
     * Created lazily, and first touched by presenter.init() in onCreate, since setupListeners only
     * registers lambdas.
     */
    private val presenter: LarkRankPresenter by lazy { LarkRankPresenter(this) }

    fun hideShareCount() {
        tv_share_count.visibility = View.GONE
    }

    fun hideShareScore() {
        space_left.visibility = View.VISIBLE
        space_right.visibility = View.VISIBLE
        fl_share_score.visibility = View.GONE
    }

    fun showShareScore() {
        fl_share_score.visibility = View.VISIBLE
    }

    fun showShareCount() {
        tv_share_count.visibility = View.VISIBLE
    }

    /**
     * The safe calls leave the list unconfigured if the synthetic view lookup yields null.
     */
    fun setupView(adapter: LarkRankAdapter) {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rcv_score_ranking?.layoutManager = layoutManager
        rcv_score_ranking?.adapter = adapter
    }

    /**
     * The system back key does not close this screen, so tv_back's handler is the way out here.
     */
    override fun onBackPressed() {
        // do nothing
    }

    override fun onDestroy() {
        presenter.release()
        super.onDestroy()
    }

    fun setBackRoomText(content: String) {
        tv_back_room.text = content
    }

    fun setShareContent(shareContent: String?) {
        tv_share_count.text = shareContent
    }

    /**
     * The list and bottom bar are the opposite state to the error image and refresh button;
     * showNetworkError swaps them back.
     */
    fun showRankList() {
        rcv_score_ranking.visibility = View.VISIBLE
        ll_rank_bottom.visibility = View.VISIBLE
        iv_network_error.visibility = View.GONE
        tv_refresh.visibility = View.GONE
    }

    fun showNetworkError() {
        rcv_score_ranking.visibility = View.GONE
        ll_rank_bottom.visibility = View.GONE
        iv_network_error.visibility = View.VISIBLE
        tv_refresh.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 布局透明可全屏
        layoutFullScreen(this, android.R.color.transparent)
        setContentView(R.layout.lark_activity_rank)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setupListeners()
        presenter.init()

        // Reading this after presenter.init() still works for the back handler, because that
        // handler only runs on a later click.
        roomId = intent.getStringExtra("room_id")
    }

    private fun setupListeners() {
        tv_back.setOnClickListener {
            val groupId = roomId
            // With a null or empty room id no quit is sent, but the screen still finishes.
            if (!groupId.isNullOrEmpty()) {
                // Both callbacks ignore the outcome, and finish() runs at once without waiting for
                // the quit to complete.
                TIMGroupManager.getInstance().quitGroup(groupId, object : TIMCallBack {
                    override fun onError(code: Int, desc: String?) {
                    }

                    override fun onSuccess() {
                    }
                })
            }
            finish()
        }
        // Unlike the other buttons, joining the room goes through setClickInterval rather than a
        // plain click listener.
        tv_back_room.setClickInterval {
            presenter.joinRoom()
        }
        tv_share_score.setOnClickListener {
            presenter.showShareDialog()
        }
        tv_refresh.setOnClickListener {
            presenter.loadRank()
        }
    }

}
