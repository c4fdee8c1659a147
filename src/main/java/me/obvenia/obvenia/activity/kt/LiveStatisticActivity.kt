/*
 * Shows the statistics of a finished live room, filled in by the presenter after load() in
 * onCreate. The presenter sets the owner name, the counts and the background through the setters.
 * captureScreenshot renders the fl_capture area into a bitmap and stamps a QR code image centred
 * in the space_qrcode band. The share buttons route to the presenter.
 */
package me.obvenia.obvenia.activity.kt

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import kotlinx.android.synthetic.main.layout_live_statistic.*
import me.obvenia.obvenia.R
import me.obvenia.obvenia.util.StatusBarHelper
import me.obvenia.obvenia.presenter.kt.LiveStatisticPresenter

/**
 * 直播间的统计页面
 */
class LiveStatisticActivity : BaseActivity() {

	companion object {
		val dataKey = "k_data"
	}

	val presenter: LiveStatisticPresenter by lazy(LazyThreadSafetyMode.NONE) {
		LiveStatisticPresenter(this)
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		StatusBarHelper.setStatusBarColor(this@LiveStatisticActivity, R.color.transparent)
		setContentView(R.layout.layout_live_statistic)
		presenter.load()
	}


	override fun click(v: View?) {
		when(v?.id) {
			R.id.btn_close -> {
				finish()
			}
			R.id.v_pw_weibo_share -> {
				presenter.shareWeibo()
			}
			R.id.v_wx_post_share -> {
				presenter.shareWxPost()
			}
			R.id.v_wx_friend_share -> {
				presenter.shareWxFriend()
			}
			R.id.v_pw_qqzone_share -> {
				presenter.shareQzone()
			}

		}
	}

	/**
	 * 设置背景
	 */
	fun setBackgroundBitmap(bitmap: Bitmap) {
		iv_live_background.setImageBitmap(bitmap)
	}

	/**
	 * view 截图
	 */
	fun captureScreenshot(): Bitmap {
		// 先把做截图的View 拿出来
		val capture = fl_capture
		// RGB_565 drops alpha at 2 bytes per pixel. The view must already be laid out, because
		// createBitmap rejects a zero width or height.
		val captureBitmap = Bitmap.createBitmap(capture.width, capture.height, Bitmap.Config.RGB_565)
		val captureCanvas = Canvas(captureBitmap)
		capture.draw(captureCanvas)

		// 取出二维码图片
		val qrcodeBitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_share_qrcode, null)
		val qrcodeWidth = qrcodeBitmap.width
		val qrcodeHeight = space_qrcode.height
		// Keeps the QR aspect ratio at the band's height. For example, a 300x300 image in a 150 px
		// band gives a width of 150, using integer division.
		val qrcodeRealWidth = qrcodeWidth * qrcodeHeight / qrcodeBitmap.height
		// Centres horizontally: with a capture width of 720 and a QR width of 150, left is 285 and
		// right is 435.
		val left = (fl_capture.width - qrcodeRealWidth) / 2
		val right = qrcodeRealWidth + left

		// A null source rect draws the whole QR image, scaled into the destination rect.
		captureCanvas.drawBitmap(qrcodeBitmap, null, Rect(left, space_qrcode.top, right, space_qrcode.bottom), null)
		// The pixels are already copied onto captureBitmap, so the decoded image can be freed at
		// once.
		qrcodeBitmap.recycle()
		return captureBitmap
	}

	fun setOwnerName(name: String?) {
		tv_statistic_owner_name.text = name
	}

	fun setGuestCount(count: String?) {
		tv_guest_count.text = count
	}

	fun setKouliangCount(count: String?) {
		tv_kouliang_count.text = count
	}

	fun setDurationCount(count: String?) {
		tv_duration_count.text = count
	}

	fun setLightCount(count: String?) {
		tv_light_count.text = count
	}

}
