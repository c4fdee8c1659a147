/*
 * Builds the screen for sending red envelopes to a chat room: the user enters a packet count, a
 * total amount and a message, then picks a style. Live validation of the count and total sets the
 * alert text, the colours of the fields and labels, and whether the send button is enabled. All
 * data work goes through a presenter created with this activity: it fills the view on creation,
 * gets back the style pick result, sends the envelope and opens the style list and wallet. The
 * layout must be set before any view lookup here, so onCreate calls setContentView first.
 */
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
import app.imageurl.BaseActivity
import app.util.setClickInterval
import app.network.NetworkUtils
import app.main.im.R
import app.im.chat.invite.RedEnvelopeIconAdapter
import app.chat.session.ChatRoomRedEnvelopePresenter
import com.jakewharton.rxbinding4.widget.TextViewAfterTextChangeEvent
import com.jakewharton.rxbinding4.widget.afterTextChangeEvents
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.functions.Consumer

class ChatRoomRedEnvelopeActivity : BaseActivity() {

    /**
     * Created on first use without locking, so it must only be touched from the main thread, as
     * every caller here is.
     */
    val presenter: ChatRoomRedEnvelopePresenter by lazy(LazyThreadSafetyMode.NONE) {
        ChatRoomRedEnvelopePresenter(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes every activity result to the presenter unfiltered, so the presenter must check
        // the request code itself.
        presenter.onStyleSelected(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.im_activity_chatroom_red_envelope)
        // Runs after the layout is set and before setupViews wires the validation stream and click
        // handlers.
        presenter.initView()
        setupViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Lets the presenter release what it holds, including the validation subscription added in
        // setupViews.
        presenter.onDestroy()
    }

    /**
     * Lays the style icons out in one horizontal row; the adapter is owned and supplied by the
     * presenter.
     */
    fun setupRecyclerView(mAdapter: RedEnvelopeIconAdapter) {
        findViewById<RecyclerView>(R.id.v_recycler_redbags).setHasFixedSize(true)
        val mLayoutManager = LinearLayoutManager(this)
        mLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.v_recycler_redbags).layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.v_recycler_redbags).adapter = mAdapter
    }

    /**
     * Marks the count field and its label and unit in the error colour, and shows the count limit
     * alert.
     */
    private fun applyMaxCountError() {
        val alertTv = findViewById<TextView>(R.id.tv_alert)
        alertTv.text = "一次最多可发100个红包"
        val sumEt = findViewById<EditText>(R.id.et_redbag_sum)
        sumEt.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_error))
        val countLabelView = findViewById<TextView>(R.id.v_lable_redbag_count)
        countLabelView.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_error))
        val countUnitView = findViewById<TextView>(R.id.v_lable_redbag_unit)
        countUnitView.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_error))
    }

    /**
     * Clears the shared alert line as well as resetting colours, so it must run before any later
     * money check sets a new alert.
     */
    private fun applyCountDefault() {
        findViewById<TextView>(R.id.tv_alert).text = null
        val sumEt = findViewById<EditText>(R.id.et_redbag_sum)
        sumEt.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_default))
        val countLabelView = findViewById<TextView>(R.id.v_lable_redbag_count)
        countLabelView.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_default))
        val countUnitView = findViewById<TextView>(R.id.v_lable_redbag_unit)
        countUnitView.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_default))
    }

    private fun applyMoneyLimitError() {
        val alertTv = findViewById<TextView>(R.id.tv_alert)
        alertTv.text = "红包金额不可超过999999口粮"
        val moneyEt = findViewById<EditText>(R.id.et_money_total)
        moneyEt.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_error))
        val moneyLableView = findViewById<TextView>(R.id.v_lable_money_total)
        moneyLableView.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_error))
        val moneyUnitView = findViewById<TextView>(R.id.v_lable_money_unit)
        moneyUnitView.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_error))
    }

    /**
     * Resets only the money field's colours; the count colours are left as the count checks set
     * them.
     */
    private fun applyMoneyDefault() {
        findViewById<TextView>(R.id.tv_alert).text = null
        val moneyEt = findViewById<EditText>(R.id.et_money_total)
        moneyEt.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_default))
        val moneyLableView = findViewById<TextView>(R.id.v_lable_money_total)
        moneyLableView.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_default))
        val moneyUnitView = findViewById<TextView>(R.id.v_lable_money_unit)
        moneyUnitView.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_default))
    }

    /**
     * Marks both the count and the money fields, since the per-packet minimum depends on both; the
     * unit labels keep their current colours.
     */
    private fun applyMinAmountError() {
        findViewById<TextView>(R.id.tv_alert).text = "单个红包金额不得小于1口粮"
        val moneyEt = findViewById<EditText>(R.id.et_money_total)
        moneyEt.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_error))
        val sumEt = findViewById<EditText>(R.id.et_redbag_sum)
        sumEt.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_error))
        val countLabelView = findViewById<TextView>(R.id.v_lable_redbag_count)
        countLabelView.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_error))
        val moneyLableView = findViewById<TextView>(R.id.v_lable_money_total)
        moneyLableView.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_error))
    }

    /**
     * Undoes applyMinAmountError for the same four views.
     */
    private fun applyTotalDefault() {
        findViewById<TextView>(R.id.tv_alert).text = null
        val moneyEt = findViewById<EditText>(R.id.et_money_total)
        moneyEt.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_default))
        val sumEt = findViewById<EditText>(R.id.et_redbag_sum)
        sumEt.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_default))
        val countLabelView = findViewById<TextView>(R.id.v_lable_redbag_count)
        countLabelView.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_default))
        val moneyLableView = findViewById<TextView>(R.id.v_lable_money_total)
        moneyLableView.setTextColor(ContextCompat.getColor(this, R.color.im_red_envelope_text_color_default))
    }

    fun setProviderText(name: String?) {
        findViewById<TextView>(R.id.tv_redbag_img_provider).text = name
    }

    /**
     * Only disables; the validation stream enables the button again on the next text change that
     * passes all checks.
     */
    fun disableSendButton() {
        findViewById<ImageView>(R.id.v_send_redbag).isEnabled = false
    }

    fun getLeaveWord(): String {
        val leaveWordEt = findViewById<EditText>(R.id.et_redbag_leaveword)
        // An empty message falls back to the hint text, so the sent message is never empty unless
        // the hint is too.
        return if (leaveWordEt.text.isNullOrEmpty()) leaveWordEt.hint.toString() else leaveWordEt.text.toString()
    }

    fun setMembersCount(count: Int) {
        val memberCountView = findViewById<TextView>(R.id.tv_group_members_count)
        // Fills the member count into the layout's format text, for example 12 gives the count in
        // the middle of the sentence.
        memberCountView.text = String.format("本群共%d人", count)
    }

    private fun setupViews() {
        setTitle(R.string.title_red_envelope)
        val leaveWordEt = findViewById<EditText>(R.id.et_redbag_leaveword)
        // Limits to 16 characters; the count field below is capped at 3 digits and the total at 8,
        // so both always fit an Int.
        leaveWordEt.filters = arrayOf(InputFilter.LengthFilter(16))

        val redbagSumEt = findViewById<EditText>(R.id.et_redbag_sum)
        redbagSumEt.filters = arrayOf(InputFilter.LengthFilter(3))

        val moneyTotalEt = findViewById<EditText>(R.id.et_money_total)
        moneyTotalEt.filters = arrayOf(InputFilter.LengthFilter(8))
        // Replaces the key listener so only digits can be typed; the total is a whole number with
        // no sign or decimal point.
        findViewById<EditText>(R.id.et_money_total).keyListener = NumericKeyListener()

        // The send button is enabled only while both the packet count and the total amount are valid.
        val disposable = Observable.combineLatest(
                findViewById<EditText>(R.id.et_redbag_sum).afterTextChangeEvents(),
                findViewById<EditText>(R.id.et_money_total).afterTextChangeEvents(),
                BiFunction<TextViewAfterTextChangeEvent, TextViewAfterTextChangeEvent, Boolean> { sumEvent, totalEvent ->
                    val sumText = sumEvent.editable?.toString() ?: ""
                    // An empty field counts as 0, which disables sending without marking any
                    // error.
                    val sum = if (TextUtils.isEmpty(sumText)) {
                        0
                    } else {
                        sumText.toInt()
                    }
                    val totalText = totalEvent.editable?.toString() ?: ""
                    val total = if (TextUtils.isEmpty(totalText)) {
                        0
                    } else {
                        totalText.toInt()
                    }
                    // Checks run in order: count, then total, then per-packet amount; each failing
                    // check stops and returns false, so later checks' colours are left as they
                    // were.
                    if (sum > 100) {
                        applyMaxCountError()
                        return@BiFunction false
                    } else if (sum == 0) {
                        // A count of 0 returns early without resetting colours, so an earlier
                        // count error stays shown until a valid count is typed.
                        return@BiFunction false
                    } else {
                        applyCountDefault()
                        // With 8 digits allowed the total can reach 99999999, so the limit must be
                        // checked here rather than by the length filter.
                        if (total > 999999) {
                            applyMoneyLimitError()
                            return@BiFunction false
                        } else if (total == 0) {
                            return@BiFunction false
                        } else {
                            applyMoneyDefault()
                            // Integer division: 3 spread over 5 packets gives 0 and shows the
                            // minimum error, while 5 over 5 gives 1 and passes.
                            if ((total / sum) < 1) {
                                applyMinAmountError()
                                return@BiFunction false
                            } else {
                                applyTotalDefault()
                                return@BiFunction true
                            }
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // Runs on the main thread after observeOn; a result of true is the only way
                    // the send button becomes enabled.
                    findViewById<ImageView>(R.id.v_send_redbag).apply {
                        isEnabled = it
                    }
                })
        // The presenter keeps the subscription so it can end with the activity.
        presenter.addDisposable(disposable)

        findViewById<ImageView>(R.id.v_send_redbag).setClickInterval {
            // Without a network connection nothing is parsed or sent and only a toast is shown.
            if (NetworkUtils.isNetworkConnected(this@ChatRoomRedEnvelopeActivity)) {
                val moneyTotalStr = findViewById<EditText>(R.id.et_money_total).text.toString()
                // Parse failure, such as an empty field, resets the money colours and returns
                // without sending.
                val moneyTotal: Int = try {
                    moneyTotalStr.toInt()
                } catch (e: NumberFormatException) {
                    applyMoneyDefault()
                    return@setClickInterval
                }
                val sumStr = findViewById<EditText>(R.id.et_redbag_sum).text.toString()
                // Same handling for the count: reset its colours and return without sending.
                val sum: Int = try {
                    sumStr.toInt()
                } catch (e: NumberFormatException) {
                    applyCountDefault()
                    return@setClickInterval
                }
                // Sends the raw whole numbers and the message, which getLeaveWord may take from
                // the hint.
                presenter.sendRedEnvelope(moneyTotal, sum, getLeaveWord())
            } else {
                showToast(R.string.err_http_req)
            }
        }

        findViewById<RelativeLayout>(R.id.v_more_packets).setOnClickListener {
            // The presenter opens the style list; its result comes back through onActivityResult.
            presenter.openStyleList()
        }
    }

    /**
     * Accepts only the ten digits and reports a plain number input type, so the soft keyboard
     * offers digits without sign or decimal point.
     */
    private class NumericKeyListener : NumberKeyListener() {

        override fun getAcceptedChars(): CharArray {
            return charArrayOf('1', '2', '3', '4', '5', '6', '7', '8', '9', '0')
        }

        override fun getInputType(): Int {
            return InputType.TYPE_CLASS_NUMBER
        }

    }

    /**
     * Asks the user to top up when the balance is too low: the negative button opens the wallet
     * and the positive button only closes the dialog, as its listener is null.
     */
    fun showTopUpDialog() {
        AlertDialog.Builder(this)
                .setMessage(R.string.balance_not_enough_for_redbag)
                .setNegativeButton("充值") { _, _ ->
                    presenter.openWallet()
                }
                .setPositiveButton("取消", null)
                .create()
                .show()
    }
}
