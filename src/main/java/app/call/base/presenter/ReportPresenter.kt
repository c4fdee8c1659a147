/*
 * Collects a report's fields from the spam screen and sends them in one request. setup reads the
 * intent extras and starts a background refresh of the text settings, whose JSON is cached in
 * preferences and read back by loadReasons. selectReason, updateContent, setBlock and the photo
 * flow (pickPhoto, onActivityResult, upload, previewPhoto) fill private fields, and commit posts
 * them all. Every subscription goes into the presenter's disposables, and every view call goes
 * through view?, so answers arriving after the screen is gone touch no view.
 */
package app.call.base.presenter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import app.download.ImageUploader
import app.download.PreferenceStore
import app.imageurl.BasePresenter
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import app.rx.SchedulerProvider
import com.google.gson.Gson
import org.json.JSONObject
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.common.activity.ImagePagerActivity
import me.zennerel.common.activity.SpamActivity
import me.zennerel.model.data.setting.AppTextSettings
import me.zennerel.model.data.setting.Reason

/**
 * 举报. The screen is opened with "from" (where the report comes from: 3 chat room, 4 call
 * history, 7 live guest, 8 profile, 9 lark profile) and "spamId" (the user or room reported).
 * The user picks a reason, may add text and a photo, and may block the user too; commit posts it
 * to v1/spam.
 */
class ReportPresenter(activity: SpamActivity) : BasePresenter<SpamActivity>(activity) {

    /**
     * Fields sent by commit. source is the "from" extra, spamId the reported user or room, textId
     * the chosen reason and block the block flag; each keeps its default (0 or null) if never set.
     */
    private var source = 0
    private var spamId: String? = null
    private var textId = 0
    private var content: String? = null
    private var block = 0
    /**
     * URL returned by a successful upload; null means there is no photo to send or preview.
     */
    private var photoUrl: String? = null

    fun setup() {
        // Without a view or intent nothing is read, and the reason refresh is not started.
        val intent = view?.intent ?: return
        source = intent.getIntExtra("from", 0)
        spamId = intent.getStringExtra("spamId")
        // A chat room is not a user that can be blocked.
        if (source == FROM_CHAT_ROOM) {
            view?.hideDeFriend()
        }
        // The answer is only written to preferences and the view is not told, so fetched reasons
        // show up on the next loadReasons call.
        refreshReasons()
    }

    /**
     * The report reasons the server last sent (v1/sys/settings/text, kept in the preferences);
     * empty before the first answer, and the screen then keeps its own labels.
     */
    fun loadReasons(): List<Reason> {
        val context = view ?: return emptyList()
        val cached = PreferenceStore.getString(context, PREF_TEXT_SETTINGS, "")
        if (cached.isEmpty()) return emptyList()
        // A cached string that is not valid JSON for AppTextSettings makes Gson throw a
        // RuntimeException subclass, which falls back to an empty list, as a null report field
        // does.
        return try {
            Gson().fromJson(cached, AppTextSettings::class.java)?.report ?: emptyList()
        } catch (e: RuntimeException) {
            emptyList()
        }
    }

    private fun refreshReasons() {
        ApiManager.getApiService().getTextSettings()
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<AppTextSettings>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(data: AppTextSettings) {
                        // The whole settings object is serialized again and overwrites the
                        // previous cache; on failure nothing is written, so the old cache stays.
                        view?.let { PreferenceStore.putString(it, PREF_TEXT_SETTINGS, Gson().toJson(data)) }
                    }
                })
    }

    fun selectReason(textId: Int) {
        this.textId = textId
    }

    fun updateContent(content: String) {
        this.content = content
    }

    fun setBlock(block: Int) {
        this.block = block
    }

    fun pickPhoto() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        // The picked image comes back through onActivityResult under REQUEST_PICK_PHOTO (4001).
        view?.startActivityForResult(intent, REQUEST_PICK_PHOTO)
    }

    fun previewPhoto() {
        val activity = view ?: return
        // Nothing to preview until an upload has succeeded.
        val url = photoUrl ?: return
        val intent = Intent(activity, ImagePagerActivity::class.java)
        intent.putStringArrayListExtra("urls", arrayListOf(url))
        // The pager gets a one-element URL list with its indicator turned off.
        intent.putExtra("showIndicator", false)
        activity.startActivity(intent)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes belong to the activity. A cancelled pick (any result but RESULT_OK)
        // leaves the current photo as it is.
        if (requestCode != REQUEST_PICK_PHOTO || resultCode != Activity.RESULT_OK) return
        // A URI whose file path cannot be resolved ends the flow silently, before any loading
        // dialog appears.
        val path = data?.data?.let { filePath(it) } ?: return
        view?.showLoading(false)
        // PHOTO_WIDTH (720) is passed as the width argument; the string emitted on success is kept
        // as photoUrl.
        ImageUploader.uploadFile(path, PHOTO_WIDTH)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<String>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(data: String) {
                        view?.dismissLoading()
                        photoUrl = data
                        view?.showUserPhoto(data)
                    }

                    // Message ApiCallback uses for a failed upload; an earlier photo, if any,
                    // stays in photoUrl.
                    override fun errorMessage() = "图片上传失败"

                    override fun onError(error: me.zennerel.model.exception.PwError) {
                        view?.dismissLoading()
                    }
                })
    }

    private fun filePath(uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        val resolver = view?.contentResolver ?: return null
        // For content URIs the path is the DATA column of the first row. use closes the cursor,
        // also on the early return; a null cursor, an empty result or a null column yields null.
        resolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) return cursor.getString(0)
        }
        return null
    }

    fun commit() {
        // Every field is put even when never set, e.g. textId 0 if no reason was picked or image
        // null without a photo.
        val params = RequestParams.create()
        params.put("source", source)
        params.put("identification", spamId)
        params.put("textId", textId)
        params.put("content", content)
        params.put("image", photoUrl)
        params.put("block", block)
        view?.showLoading(false)
        ApiManager.getApiService().postSpam(params.buildBody())
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(data: JSONObject) {
                        view?.dismissLoading()
                        view?.showToast("举报成功，我们会尽快处理")
                        // The screen closes only on success. On failure it stays open with its
                        // inputs, so the user can send again.
                        view?.finishOk()
                    }

                    // Loading is dismissed first, then the error goes to ApiCallback's own failure
                    // handling.
                    override fun onFailure(error: me.zennerel.model.exception.PwError) {
                        view?.dismissLoading()
                        super.onFailure(error)
                    }
                })
    }

    companion object {
        /**
         * Chat-room source, the one case where the block option is hidden.
         */
        private const val FROM_CHAT_ROOM = 3
        private const val REQUEST_PICK_PHOTO = 4001
        private const val PHOTO_WIDTH = 720
        private const val PREF_TEXT_SETTINGS = "textSettings"
    }
}
