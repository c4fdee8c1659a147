package me.zennerel.im.activity

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.method.NumberKeyListener
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.session.RedEnvelopePresenter
import app.im.chat.R
import app.im.chat.invite.RedEnvelopeIconAdapter
import app.imageurl.BaseActivity
import app.network.NetworkUtils
import app.util.setClickInterval
import com.jakewharton.rxbinding4.widget.afterTextChangeEvents
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/**
 * Sends a red envelope in a one-to-one chat (extra "contactId"): an amount of at most 999,999
 * "口粮", a message and a style; the sent envelope goes back to the chat as "redEnvelope".
 */
class ChatRedEnvelopeActivity : BaseActivity() {

    val presenter: RedEnvelopePresenter by lazy(LazyThreadSafetyMode.NONE) {
        RedEnvelopePresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.im_activity_chat_red_envelope)
        presenter.initView()
        setupViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onStyleSelected(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    fun setupRecyclerView(adapter: RedEnvelopeIconAdapter) {
        val recycler = findViewById<RecyclerView>(R.id.v_recycler_redbags)
        recycler.setHasFixedSize(true)
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recycler.adapter = adapter
    }

    fun showEnvelopeDesc(desc: String?) {
        findViewById<TextView>(R.id.tv_redbag_img_provider).text = desc
    }

    /** Without styles nothing can be sent. */
    fun showLoadStylesFailed() {
        findViewById<ImageView>(R.id.v_send_redbag).isEnabled = false
        showToast("红包样式加载失败")
    }

    fun showRechargeTip() {
        AlertDialog.Builder(this)
                .setMessage(R.string.balance_not_enough_for_redbag)
                .setNegativeButton("充值") { _, _ -> presenter.openWallet() }
                .setPositiveButton("取消", null)
                .create()
                .show()
    }

    private fun setMoneyColor(color: Int) {
        val value = ContextCompat.getColor(this, color)
        findViewById<EditText>(R.id.et_money_total).setTextColor(value)
        findViewById<TextView>(R.id.v_lable_money_total).setTextColor(value)
        findViewById<TextView>(R.id.v_lable_money_unit).setTextColor(value)
    }

    private fun getLeaveWord(): String {
        val leaveWordEt = findViewById<EditText>(R.id.et_redbag_leaveword)
        // An empty message falls back to the hint text, which is the default message.
        return if (leaveWordEt.text.isNullOrEmpty()) leaveWordEt.hint.toString() else leaveWordEt.text.toString()
    }

    private fun setupViews() {
        setTitle(R.string.title_red_envelope)
        findViewById<EditText>(R.id.et_redbag_leaveword).filters = arrayOf(InputFilter.LengthFilter(16))
        val moneyTotalEt = findViewById<EditText>(R.id.et_money_total)
        // Eight digits let amounts over the limit be typed, so the limit error can show.
        moneyTotalEt.filters = arrayOf(InputFilter.LengthFilter(8))
        moneyTotalEt.keyListener = object : NumberKeyListener() {
            override fun getAcceptedChars(): CharArray = "0123456789".toCharArray()
            override fun getInputType(): Int = InputType.TYPE_CLASS_NUMBER
        }
        val sendView = findViewById<ImageView>(R.id.v_send_redbag)
        sendView.isEnabled = false
        // The send button is enabled only for an amount from 1 to 999,999.
        presenter.addDisposable(moneyTotalEt.afterTextChangeEvents()
                .map { event ->
                    val text = event.editable?.toString().orEmpty()
                    val total = if (TextUtils.isEmpty(text)) 0 else text.toInt()
                    val alert = findViewById<TextView>(R.id.tv_alert)
                    if (total > 999999) {
                        alert.text = "红包金额不可超过999999口粮"
                        setMoneyColor(R.color.im_red_envelope_text_color_error)
                    } else {
                        alert.text = null
                        setMoneyColor(R.color.im_red_envelope_text_color_default)
                    }
                    total in 1..999999
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { sendView.isEnabled = it })

        sendView.setClickInterval {
            if (!NetworkUtils.isNetworkConnected(this)) {
                showToast(R.string.err_http_req)
                return@setClickInterval
            }
            val money = moneyTotalEt.text.toString().toIntOrNull() ?: return@setClickInterval
            presenter.sendRedEnvelope(money, getLeaveWord())
        }
        findViewById<RelativeLayout>(R.id.v_more_packets).setOnClickListener {
            presenter.openStyleList()
        }
    }
}
