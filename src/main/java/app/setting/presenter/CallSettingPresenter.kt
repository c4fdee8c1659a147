package app.setting.presenter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.ContextCompat
import app.call.common.CallState
import app.cache.user.UserDao
import app.call.common.util.FileManager
import app.download.FileNames
import app.download.ImageUploader
import app.call.common.util.image.ImageCompressor
import app.net.api.RetrofitBuilder
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.imageurl.BasePresenter
import com.bugtags.library.Bugtags
import com.yalantis.ucrop.UCrop
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import me.obvenia.obvenia.setting.activity.CallSettingActivity
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.event.call.CallBackgroundEvent
import me.zennerel.model.exception.PwError
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import timber.log.Timber

/**
 * Presenter for the call settings screen, which handles the per-minute call price and a custom
 * call background image picked from the album, cropped, compressed and uploaded; all subscriptions
 * go into the base presenter's composite disposable, and view calls go through the nullable
 * getView().
 */
class CallSettingPresenter(private val activity: CallSettingActivity) :
        BasePresenter<CallSettingActivity>(activity) {
    /**
     * Last known price; it is zero until the cached user or the server settings fill it in, and
     * updatePrice compares against it to skip a request when nothing changed.
     */
    private var currentPrice: Int = 0
    /**
     * Set only in loadSelfUser, so uploadImage needs that call to have delivered the user first.
     */
    private lateinit var selfUser: PWUser

    /**
     * Price and background both go to updateCallSettings; the type field tells them apart, 2 here
     * and 1 in BackgroundInfoFetcher.
     */
    fun requestSetPrice(price: Int): Observable<JSONObject> {
        val params = RequestParams.obtain()
        params.put("price", price)
        params.put("type", 2)
        return params.buildBody()
                .let { RetrofitBuilder.builder().updateCallSettings(it) }
    }

    /**
     * Choosing the current price again closes the screen with no network call.
     */
    fun updatePrice(price: Int) {
        if (this.currentPrice == price) {
            getView()?.finish()
            return
        }

        // The server call runs first, then PriceSetMapper writes the new price to the local user
        // cache, so the cache changes only after the server request succeeded.
        requestSetPrice(price)
                .flatMap(PriceSetMapper(price))
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<Boolean>() {
                    override fun onSubscribe(d: Disposable) {
                        getCompositeDisposable().add(d)
                    }

                    override fun errorMessage(): String {
                        return "设置失败"
                    }

                    override fun onComplete() {
                        getView()?.showToast("设置成功")
                        getView()?.finish()
                    }

                    // The screen closes on failure as well as on success.
                    override fun onFailure(error: PwError) {
                        getView()?.finish()
                    }

                    override fun onNext(t: Boolean) {}
                })
    }

    /**
     * During a call a string resource is toasted instead of opening the background picker.
     */
    fun showNetworkState() {
        if (CallState.isInCall()) {
            getView()?.showToast(getView()?.getString(2131821063))
        } else {
            getView()?.showBackgroundPicker()
        }
    }

    fun loadSelfUser() {
        // The cached price is shown at once, then loadSettings may replace it with the server's
        // value through applySettings.
        fetchSelfUser { self ->
            this.selfUser = self
            this.currentPrice = selfUser.callPrice
            getView()?.showPrice(this.currentPrice)
            loadSettings()
        }
    }

    /**
     * The loading indicator appears on subscribe and is dismissed on either completion or failure.
     */
    private fun loadSettings() {
        RetrofitBuilder.builder()
                .getCallSettings()
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        getView()?.showLoading(false)
                        getCompositeDisposable().add(d)
                    }

                    override fun errorMessage(): String {
                        return "加载数据失败"
                    }

                    override fun onComplete() {
                        getView()?.dismissLoading()
                    }

                    override fun onFailure(error: PwError) {
                        getView()?.dismissLoading()
                    }

                    override fun onNext(t: JSONObject) {
                        applySettings(t)
                    }
                })

    }

    /**
     * Asks for a single image; the result comes back in onAlbumOrCropResult under request code
     * 9001.
     */
    fun openAlbum() {
        val intent = Intent(getView(), AlbumCompatActivity::class.java)
        intent.putExtra("choose", 1)
        intent.putExtra("max_select", 1)
        intent.putExtra("from", "setting_background")
        getView()?.startActivityForResult(intent, 9001)
    }

    /**
     * The crop output goes to a new file in the call background folder, named from the current
     * time, and its aspect ratio is the screen's width to height, for example 1080 by 2340, so the
     * crop matches the screen's shape.
     */
    fun cropImage(sourceUri: Uri) {
        val options = UCrop.Options()
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
        options.setHideBottomControls(true)
        options.setToolbarColor(ContextCompat.getColor(activity, 2131099704))
        options.setStatusBarColor(ContextCompat.getColor(activity, 2131099705))
        // If the view or its resources are gone, nothing is started.
        val dm = getView()?.resources?.displayMetrics ?: return
        UCrop.of(sourceUri, Uri.fromFile(File(FileManager.callBackgroundDir(),
                FileNames.fileName(System.currentTimeMillis().toString()))))
                .withOptions(options)
                .withAspectRatio(dm.widthPixels.toFloat(), dm.heightPixels.toFloat())
                .start(getView()!!)
    }

    fun onAlbumOrCropResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled album pick or crop ends here with no message.
        if (resultCode != Activity.RESULT_OK)
            return

        when (requestCode) {
            9001 -> {
                val results = data?.getStringArrayListExtra("album_result")
                // Only the first selected path is used, and an empty or missing list is ignored.
                if (results == null || results.size == 0)
                    return
                val path = results[0]
                cropImage(Uri.fromFile(File(path)))
            }
            // UCrop's crop result
            69 -> {
                // UCrop.getOutput can give null; uploadImage turns that into a failure toast.
                data?.let { uploadImage(UCrop.getOutput(it)) }
            }
        }
    }

    fun uploadImage(output: Uri?) {
        if (output == null) {
            getView()?.showToast("上传失败")
            return
        }
        val dirFile = FileManager.getSettingImageFolder(selfUser.userId)
        val dir = dirFile.absolutePath
        val name = FileNames.fileName(System.currentTimeMillis().toString())
        // The compressor's destination folder and name are set as separate steps before compress,
        // so they must precede that call.
        ImageCompressor.setDestPath(dir)
        ImageCompressor.setDestName(name)

        ImageCompressor.compress(getView()!!, output)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : Observer<File> {
                    override fun onSubscribe(d: Disposable) {
                        getView()?.showLoading(false)
                        getCompositeDisposable().add(d)
                    }

                    // The compressed file's local path is handed on; loading stays visible until
                    // saveBackground finishes, which is why onComplete here does nothing.
                    override fun onNext(t: File) {
                        val remotePath = t.path
                        saveBackground(remotePath)
                    }

                    override fun onComplete() {

                    }

                    override fun onError(e: Throwable) {
                        Bugtags.sendException(e)
                        getView()?.dismissLoading()
                        getView()?.showToast("上传失败")
                    }
                })
    }

    /**
     * The file is uploaded with type 3, the string the uploader emits is sent as the background
     * url, and then the local path is stored in the user cache; a failure at any step reaches
     * onError.
     */
    private fun saveBackground(path: String) {
        ImageUploader.uploadFile(path, 3)
                .subscribeOn(Schedulers.io())
                .flatMap(BackgroundInfoFetcher)
                .flatMap(BackgroundApplyMapper(path))
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : Observer<Boolean> {
                    override fun onSubscribe(disposable: Disposable) {
                        getCompositeDisposable().add(disposable)
                    }

                    override fun onError(e: Throwable) {
                        getView()?.dismissLoading()
                        getView()?.showToast("上传失败")
                        Bugtags.sendException(e)
                    }

                    // Other listeners learn of the new background through the bus, carrying the
                    // local file rather than the uploaded one.
                    override fun onNext(t: Boolean) {
                        val event = CallBackgroundEvent()
                        event.localPath = path
                        RxBus.getDefault().post(event)
                    }

                    override fun onComplete() {
                        getView()?.dismissLoading()
                        getView()?.showToast("操作成功")
                    }
                })
    }

    /**
     * Server values replace the cached price, and a missing currentPrice becomes 0.
     */
    fun applySettings(json: JSONObject) {
        val tips = json.optString("tips") ?: ""
        getView()?.setCallChargeDesc(tips)

        this.currentPrice = json.optInt("currentPrice")
        getView()?.showPrice(this.currentPrice)
        // The price is already shown before this block, so a missing or malformed priceRange only
        // loses the option list and is logged.
        try {
            val priceRange = json.getJSONArray("priceRange")
            if (priceRange.length() < 2) {
                getView()?.showPrice(this.currentPrice)
                getView()?.setPriceSelectable(false)
                return
            }
            var start = priceRange.getInt(0)
            // The extra 2 makes room for the free entry and includes the upper bound, so a range
            // of 1 to 5 gives end 7, six slots and the numbers 0, 1, 2, 3, 4, 5.
            val end = priceRange.getInt(1) + 2
            val numbers = IntArray(end - start)
            val names = arrayOfNulls<String>(end - start)
            // Index 0 is the free option, followed by every price in the range
            numbers[0] = 0
            names[0] = "免费"
            for (index in 1 until end - start) {
                numbers[index] = start
                names[index] = numbers[index].toString() + "口粮/分钟"
                start += 1
            }
            getView()?.setPriceOptions(this.currentPrice, numbers, names)
        } catch (e: JSONException) {
            Timber.e(e.message)
        }

    }

    /**
     * The server response is ignored; the Observable from the cache update replaces it in the
     * chain.
     */
    private class PriceSetMapper(val price: Int) : Function<JSONObject, Observable<Boolean>> {
        @Throws(Exception::class)
        override fun apply(json: JSONObject): Observable<Boolean> {
            return UserDao.updateCallPrice(this.price)
        }
    }

    /**
     * Holds no state, so a single object is shared by every upload.
     */
    private object BackgroundInfoFetcher : Function<String, Observable<JSONObject>> {
        @Throws(Exception::class)
        override fun apply(path: String): Observable<JSONObject> {
            val params = RequestParams.obtain()
            params.put("url", path)
            params.put("type", 1)
            return params.buildBody()
                    .let { RetrofitBuilder.builder().updateCallSettings(it) }
                    .compose(SchedulerProvider.ioToMain())
        }
    }

    /**
     * Ignores the settings response and records the local path as the user's call background.
     */
    private class BackgroundApplyMapper(private val path: String) : Function<JSONObject, Observable<Boolean>> {

        @Throws(Exception::class)
        override fun apply(jsonObject: JSONObject): Observable<Boolean> {
            return UserDao.updateCallBackground(path)
        }
    }

}
