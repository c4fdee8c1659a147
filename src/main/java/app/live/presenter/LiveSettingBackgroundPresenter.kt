/*
 * Drives the live cover and background settings page: initialize loads the stored settings and may
 * start the first-visit guide, changeCover and changeBackground open the album, and
 * handleActivityResult chains each pick into a crop and then an upload. A cover is uploaded and
 * posted in one chain, so coverUrl only ever takes a value the server has accepted. A background
 * is only uploaded into newBackground and is posted later by saveChanges, after exitPage's dialog.
 * saveState and restoreState carry the three picture URLs across recreation, while the busy flags
 * and the guide step start again as false.
 */
package app.live.presenter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.download.ImageUploader
import app.download.PreferenceStore
import app.imageurl.BasePresenter
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import app.rx.SchedulerProvider
import app.util.startCrop
import org.json.JSONObject
import java.io.File
import com.yalantis.ucrop.UCrop
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.live.activity.LiveSettingBackgroundActivity
import me.zennerel.model.data.live.LiveSettings
import me.zennerel.model.exception.PwError

/**
 * The cover and background of the user's lives. A picked picture is cropped, uploaded and shown;
 * the cover is saved to the live settings at once, a new background only when the user confirms on
 * leaving. The first visit shows the cover guide, then the background guide.
 */
class LiveSettingBackgroundPresenter(activity: LiveSettingBackgroundActivity) : BasePresenter<LiveSettingBackgroundActivity>(activity) {

    /**
     * Cover URL as last stored on the server: from the settings load, a successful cover post or
     * restored state.
     */
    private var coverUrl: String? = null
    /**
     * Stored background; after the load only a successful saveChanges replaces it.
     */
    private var background: String? = null
    /**
     * Background uploaded but not yet posted; while it is non-null and differs from background,
     * exitPage asks before closing.
     */
    private var newBackground: String? = null
    /**
     * Both busy flags are true from subscription until the matching upload succeeds or fails; the
     * activity reads them through isCoverUploading and isBackgroundChanging.
     */
    private var coverUploading = false
    private var backgroundChanging = false
    /**
     * True while the first-visit guide is on screen: a finished cover moves it to the background
     * step, and a finished background upload ends it.
     */
    private var guiding = false

    fun initialize() {
        view?.applyBackgroundWindow()
        ApiManager.apiService.getLiveSettings()
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LiveSettings>() {
                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onSuccess(data: LiveSettings) {
                        coverUrl = data.coverUrl
                        background = data.background
                        showCover()
                        // A background uploaded or restored before the settings arrive stays on
                        // screen rather than being replaced by the stored one.
                        if (newBackground == null && !background.isNullOrEmpty()) view?.loadBackgroundImage(background)
                    }
                })
        // The flag is written only by finishGuide, so leaving before a background upload shows the
        // guide again on the next visit.
        if (!PreferenceStore.getBoolean(view, KEY_GUIDE_SHOWN, false)) {
            guiding = true
            view?.showCoverGuide()
        }
    }

    private fun showCover() {
        // Null and empty both fall back to the default cover.
        if (coverUrl.isNullOrEmpty()) view?.setDefaultCover() else view?.loadCoverImage(coverUrl)
    }

    fun saveState(outState: Bundle) {
        outState.putString(KEY_COVER, coverUrl)
        outState.putString(KEY_BACKGROUND, background)
        outState.putString(KEY_NEW_BACKGROUND, newBackground)
    }

    fun restoreState(savedInstanceState: Bundle) {
        coverUrl = savedInstanceState.getString(KEY_COVER)
        background = savedInstanceState.getString(KEY_BACKGROUND)
        newBackground = savedInstanceState.getString(KEY_NEW_BACKGROUND)
        showCover()
        (newBackground ?: background)?.let { view?.loadBackgroundImage(it) }
    }

    fun isBackgroundChanging(): Boolean = backgroundChanging

    fun isCoverUploading(): Boolean = coverUploading

    fun changeCover() {
        pickPicture(REQUEST_PICK_COVER)
    }

    fun changeBackground() {
        pickPicture(REQUEST_PICK_BACKGROUND)
    }

    private fun pickPicture(requestCode: Int) {
        // The app's own album, as the other picture pickers open it
        val intent = Intent(view ?: return, AlbumCompatActivity::class.java)
        intent.putExtra("choose", 1)
        intent.putExtra("max_select", 1)
        intent.putExtra("from", "album")
        // The request code comes back in handleActivityResult and decides whether the picture is
        // cropped as a cover or as a background.
        view?.startActivityForResult(intent, requestCode)
    }

    /** Picked pictures are cropped (square covers, screen-shaped backgrounds), then uploaded. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled picks and crops, and results without data, change nothing.
        if (resultCode != Activity.RESULT_OK || data == null) return
        // Each picture passes through here twice: the pick code sends it to the crop, e.g. a cover
        // at 1:1 under REQUEST_CROP_COVER, and that crop code then sends UCrop's output to the
        // upload.
        when (requestCode) {
            REQUEST_PICK_COVER -> picked(data)?.let { view?.startCrop(it, 1f, 1f, REQUEST_CROP_COVER) }
            REQUEST_PICK_BACKGROUND -> picked(data)?.let { view?.startCrop(it, 9f, 16f, REQUEST_CROP_BACKGROUND) }
            REQUEST_CROP_COVER -> UCrop.getOutput(data)?.let { uploadCover(it) }
            REQUEST_CROP_BACKGROUND -> UCrop.getOutput(data)?.let { uploadBackground(it) }
        }
    }

    /**
     * First path of the album result as a file Uri; null when the list is missing or empty, and
     * then no crop starts.
     */
    private fun picked(data: Intent): Uri? =
            data.getStringArrayListExtra("album_result")?.firstOrNull()?.let { Uri.fromFile(File(it)) }

    private fun uploadCover(picture: Uri) {
        // The uploaded URL is posted as coverUrl and then mapped back, so onSuccess receives the
        // picture address rather than the post's response.
        ImageUploader.uploadFile(picture.path, UPLOAD_WIDTH)
                .flatMap { url ->
                    ApiManager.apiService.postLiveSettings(RequestParams.create().put("coverUrl", url).buildBody())
                            .map { url }
                }
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<String>() {
                    override fun onSubscribe(d: Disposable) {
                        coverUploading = true
                        view?.showCoverUploading()
                        addDisposable(d)
                    }

                    override fun onSuccess(data: String) {
                        coverUploading = false
                        coverUrl = data
                        view?.onCoverUploaded()
                        view?.loadCoverImage(data)
                        // During the guide a finished cover moves it on to the background step.
                        if (guiding) {
                            view?.hideCoverGuide()
                            view?.showBackgroundGuide()
                        }
                    }

                    // coverUrl and the shown cover stay as they were before this upload.
                    override fun onFailure(error: PwError) {
                        coverUploading = false
                        view?.onCoverUploaded()
                        super.onFailure(error)
                    }

                    override fun errorMessage(): String = "封面上传失败"
                })
    }

    private fun uploadBackground(picture: Uri) {
        // Only uploads; the URL goes to newBackground and reaches the settings only through
        // saveChanges.
        ImageUploader.uploadFile(picture.path, UPLOAD_WIDTH)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<String>() {
                    override fun onSubscribe(d: Disposable) {
                        backgroundChanging = true
                        view?.disableBackgroundChange()
                        addDisposable(d)
                    }

                    override fun onSuccess(data: String) {
                        backgroundChanging = false
                        // A second upload before saving replaces the earlier unsaved pick.
                        newBackground = data
                        view?.loadBackgroundImage(data)
                        view?.restoreBackgroundView()
                        // A background upload ends the guide whichever step is showing.
                        if (guiding) finishGuide()
                    }

                    // newBackground keeps any earlier unsaved pick.
                    override fun onFailure(error: PwError) {
                        backgroundChanging = false
                        view?.restoreBackgroundView()
                        super.onFailure(error)
                    }

                    override fun errorMessage(): String = "背景上传失败"
                })
    }

    private fun finishGuide() {
        guiding = false
        view?.hideBackgroundGuide()
        PreferenceStore.putBoolean(view, KEY_GUIDE_SHOWN, true)
    }

    /** An unsaved background asks first; otherwise the page closes. */
    fun exitPage() {
        // An upload that returned the stored URL counts as no change and closes without asking.
        if (newBackground != null && newBackground != background) {
            view?.showSaveDialog()
        } else {
            close()
        }
    }

    fun discardChanges() {
        // Dropping the unsaved pick leaves the stored background as it is.
        newBackground = null
        close()
    }

    fun saveChanges() {
        // picked is fixed here, so the posted value is exactly what background becomes; with
        // nothing picked the page just closes.
        val picked = newBackground ?: return close()
        ApiManager.apiService.postLiveSettings(RequestParams.create().put("background", picked).buildBody())
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        addDisposable(d)
                    }

                    override fun onSuccess(data: JSONObject) {
                        view?.dismissLoading()
                        // Clearing newBackground after updating background keeps exitPage from
                        // asking again.
                        background = picked
                        newBackground = null
                        close()
                    }

                    // The page stays open with newBackground kept, so saving can be tried again.
                    override fun onFailure(error: PwError) {
                        view?.dismissLoading()
                        super.onFailure(error)
                    }

                    override fun errorMessage(): String = "背景保存失败"
                })
    }

    private fun close() {
        // Every way out, discardChanges included, reports RESULT_OK.
        view?.setResult(Activity.RESULT_OK)
        view?.finish()
    }

    fun release() {
        destroy()
    }

    companion object {
        /**
         * Four distinct codes let handleActivityResult tell picks from crops and covers from
         * backgrounds.
         */
        private const val REQUEST_PICK_COVER = 4201
        private const val REQUEST_PICK_BACKGROUND = 4202
        private const val REQUEST_CROP_COVER = 4203
        private const val REQUEST_CROP_BACKGROUND = 4204
        /**
         * Width passed to ImageUploader.uploadFile for both covers and backgrounds.
         */
        private const val UPLOAD_WIDTH = 720
        /**
         * Preference key set once the guide has finished.
         */
        private const val KEY_GUIDE_SHOWN = "liveCoverGuideShown"
        /**
         * Bundle keys under which saveState and restoreState keep the three URLs.
         */
        private const val KEY_COVER = "coverUrl"
        private const val KEY_BACKGROUND = "background"
        private const val KEY_NEW_BACKGROUND = "newBackground"
    }
}
