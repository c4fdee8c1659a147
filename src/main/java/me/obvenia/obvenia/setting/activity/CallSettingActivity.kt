/*
 * Keeps the price choice in this activity. setPriceOptions stores the allowed prices with their
 * names at matching indexes and turns the picker on. showPrice records selectedPrice, and save
 * hands that value to the presenter. Until options arrive, the picker opens nothing. Album and
 * crop results are forwarded to the presenter.
 */
package me.obvenia.obvenia.setting.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.imageurl.BaseActivity
import app.setting.presenter.CallSettingPresenter
import kotlinx.android.synthetic.main.activity_call_setting.*
import me.obvenia.obvenia.R

/**
 * 通话设置: the per-minute price (picked from the options the server allows) and the call
 * background (album, then crop, then upload). Saving the price closes the screen.
 */
class CallSettingActivity : BaseActivity() {

    val presenter: CallSettingPresenter by lazy(LazyThreadSafetyMode.NONE) { CallSettingPresenter(this) }
    private var prices = IntArray(0)
    private var priceNames = arrayOf<String?>()
    /**
     * The last price shown, 0 until one is reported; this is what save sends.
     */
    private var selectedPrice = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_setting)
        setTitle("通话设置")
        fl_call_price.setOnClickListener { showPricePicker() }
        fl_call_background.setOnClickListener { presenter.showNetworkState() }
        tv_call_setting_save.setOnClickListener { presenter.updatePrice(selectedPrice) }
        presenter.loadSelfUser()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onAlbumOrCropResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    fun setCallChargeDesc(tips: String) {
        tv_call_charge_desc.text = tips
    }

    fun showPrice(price: Int) {
        selectedPrice = price
        // 0 reads as 免费, any other value as the number followed by 口粮/分钟, e.g. 5 gives 5口粮/分钟.
        tv_call_price.text = if (price == 0) "免费" else price.toString() + "口粮/分钟"
    }

    fun setPriceSelectable(selectable: Boolean) {
        fl_call_price.isEnabled = selectable
    }

    fun setPriceOptions(current: Int, numbers: IntArray, names: Array<String?>) {
        prices = numbers
        priceNames = names
        showPrice(current)
        setPriceSelectable(true)
    }

    private fun showPricePicker() {
        if (prices.isEmpty()) return
        // indexOf gives -1 when the current price is not among the options, which leaves no item
        // checked; a pick shows that price and closes the picker.
        AlertDialog.Builder(this)
                .setSingleChoiceItems(priceNames, prices.indexOf(selectedPrice)) { dialog, which ->
                    showPrice(prices[which])
                    dialog.dismiss()
                }
                .show()
    }

    fun showBackgroundPicker() {
        AlertDialog.Builder(this)
                .setItems(arrayOf("从相册选择")) { _, _ -> presenter.openAlbum() }
                .show()
    }
}
