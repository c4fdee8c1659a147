/*
 * Keeps the whole draft in presenter fields and drives MomentsPostActivity through its set, show
 * and reset calls. start must run first because it reads the launch extras. Album and topic
 * replies come back through onActivityResult, and a location permission grant comes back through
 * onPermissionGranted. A voice take counts only after the recorder's callback has set its length.
 * publish uploads, builds the request body from the fields, and on success finishes the screen.
 * saveInstanceState and restoreInstanceState carry the same fields across recreation.
 */
package app.moments.messagebox

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Geocoder
import android.location.LocationManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import app.audio.AudioPlayer
import app.call.common.AppState
import app.call.common.CallState
import app.download.FileNames
import app.download.ImageUploader
import app.download.PermissionUtils
import app.download.StorageUtils
import app.imageurl.BasePresenter
import app.moments.MomentsSettings
import app.moments.delivery.PhotoGridAdapter
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.upload.speech.VoiceRecorder
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.common.activity.ImagePagerActivity
import me.zennerel.model.data.moments.Moment
import me.zennerel.model.event.moments.CreateMomentEvent
import me.zennerel.model.exception.PwError
import me.zennerel.moments.activity.MomentsEditTopicActivity
import me.zennerel.moments.activity.MomentsPostActivity
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * The post editor: text, up to nine photos, one voice clip, a topic, a location and the anonymous
 * switch; publish uploads the photos and the voice first, then creates the moment and announces
 * it with a CreateMomentEvent.
 */
class MomentsPostPresenter(private val activity: MomentsPostActivity) : BasePresenter<MomentsPostActivity>(activity) {

    /**
     * The list starts empty. Tapping a photo previews it at its position, the add tile opens the
     * album, and any change refreshes the publish button.
     */
    private val photoAdapter = PhotoGridAdapter(activity, arrayListOf(),
            { position -> previewPhoto(position) },
            { pickPhotos() },
            { activity.updatePublishState() })
    /**
     * Shared player instance; stopVoicePlay resets it whenever a take is re-recorded, deleted or
     * the screen pauses.
     */
    private val audioPlayer = AudioPlayer.getInstance()
    private var recorder: VoiceRecorder? = null
    /**
     * Set as soon as recording starts, but hasVoice stays false until onRecorded gives
     * audioDuration a value above zero.
     */
    private var audioFile: File? = null
    private var audioDuration = 0
    /**
     * -1 means the topic is free text; buildBody then sends no topicId.
     */
    private var topicId = -1
    private var topicContent = ""
    /**
     * null means no location, sent as an empty string.
     */
    private var location: String? = null
    private var anonymous = false
    /**
     * 0 until the loadCurrentUser callback in start has run.
     */
    private var gender = 0
    /**
     * Launch source, used only in the analytics event.
     */
    private var from = ""

    fun start() {
        val intent = activity.intent
        topicId = intent.getIntExtra("topic_id", -1)
        topicContent = intent.getStringExtra("topic_content") ?: MomentsSettings.defaultTopic
        from = intent.getStringExtra("from") ?: ""
        activity.setTopicText(topicContent)
        activity.setUpPhoto(photoAdapter)
        activity.setAnonymousDefault()
        activity.resetLocation()
        // currentGender reads this value, so it returns 0 if called before the user has loaded.
        loadCurrentUser { gender = it.gender }
    }

    fun currentGender(): Int = gender

    /** Text, a photo or a voice clip makes a moment worth publishing. */
    fun canPublish(content: String): Boolean {
        // Example: content "   ", no photos and an accepted 5-second take give true, because
        // whitespace-only text is blank but the voice counts.
        return content.isNotBlank() || photoAdapter.photoCount() > 0 || hasVoice()
    }

    /**
     * Needs both conditions: a restored duration whose temp file has since been deleted does not
     * count as voice.
     */
    private fun hasVoice(): Boolean = audioDuration > 0 && audioFile?.exists() == true

    // ===== photos =====

    private fun pickPhotos() {
        val intent = Intent(activity, AlbumCompatActivity::class.java)
        intent.putExtra("choose", 1)
        // Asks only for the free slots, e.g. 3 photos already picked gives max_select 6.
        intent.putExtra("max_select", MAX_PHOTOS - photoAdapter.photoCount())
        intent.putExtra("from", "express_feed")
        activity.startActivityForResult(intent, REQUEST_ALBUM)
    }

    private fun previewPhoto(position: Int) {
        val intent = Intent(activity, ImagePagerActivity::class.java)
        // The photos are passed as local paths in picking order.
        intent.putStringArrayListExtra("urls", photoAdapter.photos())
        intent.putExtra("position", position)
        activity.startActivity(intent)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The topic editor answers RESULT_OK only for a changed topic; topic_id comes back only
        // with an unedited list topic, so a missing one makes the topic free text.
        if (requestCode == REQUEST_TOPIC && resultCode == Activity.RESULT_OK && data != null) {
            topicContent = data.getStringExtra("topic_content") ?: topicContent
            topicId = data.getIntExtra("topic_id", -1)
            activity.setTopicText(topicContent)
        }
        if (requestCode == REQUEST_ALBUM && resultCode == Activity.RESULT_OK) {
            // A missing data intent or result list returns early, so the publish state is not
            // refreshed.
            val photos = data?.getStringArrayListExtra("album_result") ?: return
            photoAdapter.addPhotos(photos)
            activity.updatePublishState()
        }
    }

    // ===== topic =====

    /**
     * Opens the topic editor in return-result mode (from = 1) with the current topic; its answer
     * arrives in onActivityResult.
     */
    fun selectTopic() {
        val intent = Intent(activity, MomentsEditTopicActivity::class.java)
        intent.putExtra("from", 1)
        intent.putExtra("topic_content", topicContent)
        intent.putExtra("topic_id", topicId)
        activity.startActivityForResult(intent, REQUEST_TOPIC)
    }

    // ===== location =====

    fun fetchLocation() {
        // Without permission it asks and stops; a grant comes back through onPermissionGranted,
        // which calls this method again.
        if (!PermissionUtils.checkPermissions(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
            return
        }
        activity.showLocating()
        // resolveCity runs on the io scheduler, and the result comes back on the main thread,
        // because Geocoder.getFromLocation blocks.
        Observable.fromCallable { resolveCity() }
                .compose(SchedulerProvider.ioToMain())
                .subscribe({ city ->
                    if (city.isEmpty()) {
                        location = null
                        activity.resetLocation()
                        activity.showToast("定位失败")
                    } else {
                        location = city
                        activity.setLocationText(city)
                    }
                }, {
                    // An exception, e.g. from the geocoder, clears the location without a toast.
                    location = null
                    activity.resetLocation()
                })
                .also { addDisposable(it) }
    }

    /** The city (or the region when no city is known) of the last known position, or "". */
    @Suppress("MissingPermission", "DEPRECATION")
    private fun resolveCity(): String {
        val manager = activity.getSystemService(android.content.Context.LOCATION_SERVICE) as? LocationManager ?: return ""
        // Only enabled providers are asked, and only for their last known fix; the newest fix by
        // time wins, so it may be old.
        val last = manager.getProviders(true)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time } ?: return ""
        // Uses the device locale, so the city name comes back in the device's language.
        val address = Geocoder(activity, Locale.getDefault())
                .getFromLocation(last.latitude, last.longitude, 1)
                ?.firstOrNull() ?: return ""
        // Example: an address with no locality but an adminArea returns the adminArea; with
        // neither it returns "".
        return address.locality ?: address.adminArea ?: ""
    }

    fun deleteLocation() {
        location = null
        activity.resetLocation()
    }

    override fun onPermissionGranted(requestCode: Int) {
        if (requestCode == REQUEST_LOCATION) {
            fetchLocation()
        }
    }

    fun toggleAnonymous() {
        anonymous = !anonymous
        if (anonymous) activity.setAnonymousSelected() else activity.setAnonymousDefault()
    }

    // ===== voice =====

    fun canRecord(): Boolean = CallState.canRecordAudio()

    fun startRecord() {
        stopVoicePlay()
        // The file name is built from the current millisecond time, so each take gets a new temp
        // file.
        val file = File(StorageUtils.tempDir(), FileNames.audioFileName(System.currentTimeMillis().toString()))
        audioFile = file
        recorder = VoiceRecorder(file) { seconds -> onRecorded(seconds) }
        // A recorder that fails to start gets a toast, and the activity is told to end its
        // recording UI.
        if (recorder?.start() != true) {
            activity.showToast("录音失败")
            activity.stopRecord()
        }
    }

    fun stopRecord() {
        // Only ends the take; whether it is kept is decided by onRecorded through the callback
        // given at construction.
        recorder?.stop()
        recorder = null
    }

    /**
     * Deletes the file and zeroes the length; audioFile keeps the old path, but hasVoice is false
     * because the duration is 0.
     */
    fun cancelRecord() {
        recorder?.cancel()
        recorder = null
        audioFile?.delete()
        audioDuration = 0
    }

    /** A take is cut at one minute. */
    fun updateRecordTime(seconds: Int) {
        // This method does not stop the recorder itself; it asks the activity to end the take,
        // e.g. at seconds = 60.
        if (seconds >= MAX_RECORD_SECONDS) {
            activity.stopRecord()
        }
    }

    private fun onRecorded(seconds: Int) {
        // Example: a 1-second take is rejected; its file is deleted and the duration stays 0.
        if (seconds < MIN_RECORD_SECONDS) {
            activity.showToast("录音时间过短")
            audioFile?.delete()
            audioDuration = 0
            return
        }
        // Clamped, so a reported 63 is stored as 60; the label then reads 60".
        audioDuration = minOf(seconds, MAX_RECORD_SECONDS)
        activity.setVoiceRecorded("", "$audioDuration\"")
    }

    fun toggleVoicePlay() {
        val path = audioFile?.absolutePath ?: return
        // Acts as a toggle: a second tap while playing stops playback.
        if (audioPlayer.isPlaying()) {
            stopVoicePlay()
            return
        }
        // The listeners are set again before every play, because the player is shared.
        audioPlayer.setOnPreparedListener { activity.startVoicePlayAnimation() }
        audioPlayer.setOnCompletionListener { activity.stopVoicePlayAnimation() }
        audioPlayer.setOnErrorListener { _, _, _ ->
            activity.stopVoicePlayAnimation()
            // Returning true marks the error as handled.
            true
        }
        audioPlayer.play(path, false)
    }

    private fun stopVoicePlay() {
        // Resets only when something is playing, so calling it with nothing playing does nothing.
        if (audioPlayer.isPlaying()) {
            audioPlayer.reset()
            activity.stopVoicePlayAnimation()
        }
    }

    fun deleteVoice() {
        stopVoicePlay()
        audioFile?.delete()
        audioFile = null
        audioDuration = 0
        // Also runs after a successful publish, so the temp file is removed before the screen
        // closes.
        activity.updatePublishState()
    }

    fun onPause() {
        stopVoicePlay()
    }

    // ===== publish =====

    fun publish(content: String) {
        // Guards against a publish tap when the draft is empty.
        if (!canPublish(content)) return
        activity.showLoading(false)
        val photos = photoAdapter.photos()
        // With no photos, an immediate empty list still lets zip emit.
        val imageKeys: Observable<List<String>> = if (photos.isEmpty()) {
            Observable.just(emptyList())
        } else {
            // Keys come back in upload order; they are put back into the order the photos were
            // picked in.
            ImageUploader.uploadFiles(photos, UPLOAD_TYPE_IMAGE).toList().toObservable().map { uploaded ->
                photos.map { path -> uploaded.firstOrNull { it.filePath == path }?.key ?: "" }
            }
        }
        val voiceKey: Observable<String> = if (hasVoice()) {
            ImageUploader.uploadFile(audioFile?.absolutePath, UPLOAD_TYPE_VOICE)
        } else {
            // No voice gives "", and buildBody then leaves out the audio object.
            Observable.just("")
        }
        // zip waits for both uploads; if either fails, the whole chain goes to the callback's
        // error path and no moment is created.
        Observable.zip(imageKeys, voiceKey) { images, voice -> buildBody(content, images, voice) }
                .flatMap { body -> ApiManager.getApiService().createMoment(body.buildBody()) }
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<Moment>() {
                    override fun onSubscribe(d: Disposable) {
                        // Registered with the presenter, like the location request.
                        addDisposable(d)
                    }

                    override fun onSuccess(data: Moment) {
                        activity.dismissLoading()
                        activity.showToast("发表成功")
                        // Called before deleteVoice, so has_voice and image_count describe the
                        // draft that was published.
                        trackEvent(data.momentId ?: "", content, "publish")
                        // Announces the new moment to subscribers of CreateMomentEvent.
                        RxBus.getDefault().post(CreateMomentEvent(data))
                        deleteVoice()
                        activity.finish()
                    }

                    override fun onError(error: PwError) {
                        // ApiCallback has already logged the error and shown errorMessage by now;
                        // this only hides the loading.
                        activity.dismissLoading()
                    }

                    override fun errorMessage(): String = "发表失败"
                })
    }

    private fun buildBody(content: String, images: List<String>, voiceKey: String): RequestParams {
        val params = RequestParams.create()
        params.put("content", content)
        // Empty keys are dropped, e.g. ["a", "", "c"] becomes ["a", "c"], so a photo whose upload
        // result could not be matched by path is left out.
        params.put("images", JSONArray(images.filter { it.isNotEmpty() }))
        if (voiceKey.isNotEmpty()) {
            params.put("audio", JSONObject().apply {
                put("key", voiceKey)
                put("content", "")
                // Length in seconds, the value onRecorded kept after clamping.
                put("length", audioDuration)
            })
        }
        if (topicContent.isNotEmpty()) {
            params.put("topic", JSONObject().apply {
                // topicId is sent only for a topic chosen from the list; free text sends only
                // content.
                if (topicId != -1) put("topicId", topicId)
                put("content", topicContent)
            })
        }
        params.put("anonymous", anonymous)
        // A null location is sent as an empty string, the same as no location.
        params.put("location", location ?: "")
        return params
    }

    /** Reports what happened to a draft ("publish" or "bounce") with its text and topic. */
    fun trackEvent(feedId: String, content: String, operation: String) {
        SensorsDataAPI.sharedInstance(AppState.getContext()).track("expressFeed", JSONObject().apply {
            put("feed_id", feedId)
            put("content", content)
            put("operation", operation)
            put("topic", topicContent)
            // Worked out at call time, so it reflects the voice state when the event is sent.
            put("has_voice", hasVoice())
            put("image_count", photoAdapter.photoCount())
            put("from", from)
        })
    }

    // ===== state =====

    fun saveInstanceState(outState: Bundle) {
        outState.putStringArrayList("post_photos", photoAdapter.photos())
        outState.putInt("post_topic_id", topicId)
        outState.putString("post_topic_content", topicContent)
        outState.putString("post_location", location)
        outState.putBoolean("post_anonymous", anonymous)
        // Saves only the path; after restore, hasVoice checks that the file still exists.
        outState.putString("post_audio", audioFile?.absolutePath)
        outState.putInt("post_audio_duration", audioDuration)
    }

    fun restoreInstanceState(savedState: Bundle) {
        savedState.getStringArrayList("post_photos")?.let { photoAdapter.setPhotos(it) }
        topicId = savedState.getInt("post_topic_id", -1)
        // A missing key keeps the topic that start read from the intent.
        topicContent = savedState.getString("post_topic_content") ?: topicContent
        activity.setTopicText(topicContent)
        location = savedState.getString("post_location")
        // A non-empty location is shown again through the same two calls a successful fetch uses.
        location?.let { if (it.isNotEmpty()) { activity.showLocating(); activity.setLocationText(it) } }
        anonymous = savedState.getBoolean("post_anonymous", false)
        if (anonymous) activity.setAnonymousSelected() else activity.setAnonymousDefault()
        audioFile = savedState.getString("post_audio")?.let { File(it) }
        audioDuration = savedState.getInt("post_audio_duration", 0)
        // The voice label comes back only if the duration was saved and the temp file still
        // exists.
        if (hasVoice()) {
            activity.setVoiceRecorded("", "$audioDuration\"")
        }
        activity.updatePublishState()
    }

    override fun onDestroy() {
        // An unfinished take is cancelled and playback stopped before the base class cleans up.
        recorder?.cancel()
        recorder = null
        stopVoicePlay()
        super.onDestroy()
    }

    companion object {
        /**
         * Distinct codes, so onActivityResult and onPermissionGranted can tell the replies apart.
         */
        private const val REQUEST_ALBUM = 1001
        private const val REQUEST_LOCATION = 1002
        private const val REQUEST_TOPIC = 1003
        /**
         * The album's max_select is this limit minus the photos already picked.
         */
        private const val MAX_PHOTOS = 9
        /**
         * Upload type codes passed to ImageUploader for photos and for the voice clip.
         */
        private const val UPLOAD_TYPE_IMAGE = 6
        private const val UPLOAD_TYPE_VOICE = 7
        /**
         * Takes shorter than 2 seconds are rejected; longer ones are clamped to 60.
         */
        private const val MIN_RECORD_SECONDS = 2
        private const val MAX_RECORD_SECONDS = 60
    }
}
