/*
 * Runs the profile-editing screen. It loads the stored user, shows it on the activity, collects
 * edits to nickname, motto, tags, birthday, photos and location, and sends the changed fields to
 * the server. Each edit changes the in-memory profile and sets modified; photosChanged also
 * decides whether the photo list is sent. Sub-screen results arrive through
 * onActivityResultHandled, which dispatches by request code, and an album pick goes through
 * cropping and then upload before its slot is complete. A save posts the update, fetches the
 * account again, writes it to the local caches, broadcasts an update event and finishes the
 * activity with the user as its result.
 */
package app.friend.list

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.imageurl.BasePresenter
import app.util.orDefault
import app.service.ServiceRegistry
import app.call.common.AppConfig
import app.call.common.UserSession
import app.cache.user.AccountCache
import app.cache.user.UserDao
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.modules.core.system.LocationHelper
import app.network.NetworkUtils
import app.download.FileNames
import app.download.ImageUploader
import app.download.PermissionUtils
import app.download.PreferenceStore
import app.download.StorageUtils
import app.modules.core.util.TimeUtil
import app.modules.user.R
import app.buddy.list.adapter.PhotoUpdateAdapter
import com.baidu.location.BDLocation
import com.yalantis.ucrop.UCrop
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import java.io.File
import java.util.Locale
import java.util.regex.Pattern
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.core.device.DeviceHelper
import me.zennerel.model.data.media.Image
import me.zennerel.model.data.media.ImageStyle
import me.zennerel.model.data.media.ImageUploadState
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.exception.PwError
import me.zennerel.user.event.UserProfileUpdateEvent
import me.zennerel.user.userinfo.activity.AddTagsActivity
import me.zennerel.user.userinfo.activity.UpdateMottoActivity
import me.zennerel.user.userinfo.activity.UpdateNickNameActivity
import me.zennerel.user.userinfo.activity.UpdateProfileActivity
import org.json.JSONArray
import org.json.JSONObject

class ProfileEditPresenter(activity: UpdateProfileActivity) :
    BasePresenter<UpdateProfileActivity>(activity) {
    /**
     * Working copy of the user being edited. It stays null until fetchProfile or restoreState
     * supplies one, and most edit methods quietly skip their profile writes while it is null.
     */
    private var profile: PWUser? = null

    /**
     * State properties
     */
    private var modified = false
    /**
     * True while a photo upload subscription is running; onSaveClicked refuses to save while it is
     * set.
     */
    private var uploading = false
    /**
     * Replaced with a new adapter on every showProfile call.
     */
    private var photoAdapter: PhotoUpdateAdapter? = null
    /**
     * Number of real photos, not counting placeholder slots; setPhotos caps it at MAX_PHOTO_COUNT.
     */
    private var photoCount = 0
    /**
     * Slot the next crop result will fill. It equals photoCount when a new photo is being added
     * rather than one replaced.
     */
    private var photoIndex = 0
    /**
     * saveProfile sends the photo list only when this is true.
     */
    private var photosChanged = false
    /**
     * Latitude and longitude of the last fix, joined by a comma. While it is non-empty,
     * requestLocation reuses it instead of locating again.
     */
    private var location: String? = null
    /**
     * Stops a second locate request from starting while one is in flight.
     */
    private var locating = false
    /**
     * Kept so that setLocatingState(false) can cancel a pending fix.
     */
    private var locationDisposable: Disposable? = null
    /**
     * Tells a first permission denial, which just unchecks the switch, from later denials, which
     * show a rationale dialog.
     */
    private var firstRequestPermission = true

    /**
     * Before the profile is parceled, this copies the adapter's named images into profile.photos,
     * so the saved profile carries the current photo edits.
     */
    fun saveState(outState: Bundle?) {
        if (outState == null) return
        outState.putInt("photoCount", photoCount)
        outState.putInt("photoIndex", photoIndex)
        outState.putBoolean("firstRequestPermission", firstRequestPermission)
        outState.putString("", location)
        if (photoAdapter != null) {
            outState.putParcelableArrayList("images", photoAdapter?.getNamedImages())
        }
        if (profile != null) {
            profile?.photos = photoAdapter?.getNamedImages().orDefault().toMutableList()
        }
        outState.putParcelable("profile", profile)
    }

    /**
     * The counters are restored first. showProfile then builds a new adapter from profile.photos,
     * and the setPhotos call inside it recomputes photoCount from that list.
     */
    fun restoreState(savedInstanceState: Bundle) {
        photoCount = savedInstanceState.getInt("photoCount")
        photoIndex = savedInstanceState.getInt("photoIndex")
        firstRequestPermission = savedInstanceState.getBoolean("firstRequestPermission")
        location = savedInstanceState.getString("")
        val images = savedInstanceState.getParcelableArrayList<Image>("images")
        if (images != null &&
            images.isNotEmpty()
        ) {
            photoAdapter?.setList(images)
        }
        profile = savedInstanceState.getParcelable("profile")
        showProfile(profile)
    }

    /**
     * A granted location permission goes straight on to locating.
     */
    override fun onPermissionGranted(permissionCode: Int) {
        when (permissionCode) {
            REQUEST_LOCATION_PERMISSION -> requestLocation()
        }
    }

    override fun onPermissionDenied(permissionCode: Int) {
        when (permissionCode) {
            REQUEST_LOCATION_PERMISSION -> view?.uncheckLocationSwitch()
        }
    }

    /**
     * Only the location request code is handled. A grant starts locating. The first denial just
     * unchecks the switch, and any later denial shows the rationale dialog. Because the flag is
     * cleared after every result, and also by showProfile when geoSwitch is off, a user whose
     * switch started off gets the rationale even on their first denial.
     */
    override fun onRequestPermissionsResult(
        activity: Activity?,
        source: String?,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(REQUEST_LOCATION_PERMISSION)
                reportPermissionResult(source, REQUEST_LOCATION_PERMISSION, true)
            } else if (firstRequestPermission) {
                onPermissionDenied(REQUEST_LOCATION_PERMISSION)
                reportPermissionResult(source, REQUEST_LOCATION_PERMISSION, false)
            } else {
                showPermissionRationale(
                    activity,
                    REQUEST_LOCATION_PERMISSION,
                    R.string.permission_location_title,
                    R.string.permission_location_message
                )
                reportPermissionResult(source, REQUEST_LOCATION_PERMISSION, false)
            }
            firstRequestPermission = false
        }
    }

    /**
     * Cancelling the rationale dialog unchecks the switch, so the UI does not show location as
     * enabled without permission.
     */
    override fun onPermissionDialogCancelled(activity: Activity, requestCode: Int) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            view?.uncheckLocationSwitch()
        }
        super.onPermissionDialogCancelled(activity, requestCode)
    }

    /**
     * Shows a loading indicator on subscribe. Each emitted user replaces profile and redraws the
     * screen, an error closes the screen entirely, and only completion dismisses the indicator.
     */
    fun fetchProfile() {
        UserDao.getUser()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<PWUser> {
                override fun onSubscribe(d: Disposable) {
                    view?.showLoading(false)
                    compositeDisposable.add(d)
                }

                override fun onNext(userModel: PWUser) {
                    profile = userModel
                    showProfile(profile)
                }

                override fun onError(e: Throwable) {
                    view?.dismissLoading()
                    view?.finish()
                }

                override fun onComplete() {
                    view?.dismissLoading()
                }
            })
    }

    /**
     * Returns silently if the user or the view is null. With geoSwitch equal to 1 the switch is
     * checked. Otherwise the first-request flag is cleared, so any later denial goes to the
     * rationale dialog. Tags are shown only when the array is non-empty.
     */
    private fun showProfile(user: PWUser?) {
        if (user == null) return
        val p = view ?: return
        photoAdapter = PhotoUpdateAdapter(p, this)
        p.setPhotoAdapter(photoAdapter!!)
        setPhotos(user.photos)
        if (user.geoSwitch == 1) {
            p.checkLocationSwitch()
        } else {
            firstRequestPermission = false
            p.uncheckLocationSwitch()
        }
        showLocation(user.geoSwitch)
        p.setUserName(user.name)
        p.setConstellation(user.constellation)
        p.setSlogan(user.motto)
        if (user.tags != null) {
            val tags = user.tags
            if ((tags?.isNotEmpty()).orDefault()) {
                p.showTags(user.tags)
            }
        }
        p.setIduetInfo(user.iduetInfo)
    }

    /**
     * Works on a new list, so the caller's list is not resized, and always hands the adapter
     * exactly MAX_PHOTO_COUNT entries. For example, 8 originals give photoCount 6 with the last
     * two dropped, and 2 originals give photoCount 2 plus four ADD_HOLDER placeholders.
     */
    fun setPhotos(originals: List<Image>?) {
        if (originals == null) return
        val images = ArrayList<Image>()
        images.addAll(originals)
        photoCount = Math.min(images.size, MAX_PHOTO_COUNT)
        while (images.size > MAX_PHOTO_COUNT) {
            images.removeAt(images.size - 1)
        }
        while (images.size < MAX_PHOTO_COUNT) {
            val image = Image()
            image.style = ImageStyle.ADD_HOLDER
            images.add(image)
        }
        photoAdapter?.clearImages()
        photoAdapter?.addImages(images)
    }

    /**
     * With the switch on, this shows the city if there is one, otherwise the province, and
     * unchecks the switch if neither is set; with a null profile it does nothing. Any other switch
     * value shows the current-location view instead.
     */
    private fun showLocation(switchState: Int) {
        if (switchState == 1) {
            if (profile != null) {
                if (!TextUtils.isEmpty(profile!!.city)) {
                    view?.setLocation(profile!!.city)
                } else if (!TextUtils.isEmpty(profile!!.province)) {
                    view?.setLocation(profile!!.province)
                } else {
                    view?.uncheckLocationSwitch()
                }
            }
        } else {
            view?.showCurrentLocation()
        }
    }

    /**
     * Updates the cached account's id, name and avatar, using empty strings for nulls, and then
     * the user record, in that order through flatMap. Both success and error finish with the
     * result, so a local cache failure never keeps the user on the screen.
     */
    private fun uploadAvatarAndSave(user: PWUser?) {
        if (user == null) return
        val upd = AccountCache.updateAccountProfile(user.userId, user.name ?: "", user.avatar ?: "")
            .flatMap(object : Function<Boolean, Observable<Boolean>> {
                override fun apply(t: Boolean): Observable<Boolean> {
                    return UserDao.updateUser(user)
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Boolean> { finishWithResult(user) }, Consumer<Throwable> {
                finishWithResult(user)
            })
        compositeDisposable.add(upd)
    }

    /**
     * Posts the update event so other subscribers can refresh. The user goes into the result only
     * if it is Parcelable. finishEditing then disposes all subscriptions.
     */
    private fun finishWithResult(user: PWUser?) {
        RxBus.getDefault().post(UserProfileUpdateEvent())
        val data = Intent()
        val p = view
        data.putExtra("user", if (user is Parcelable) user else null)
        p?.setResult(Activity.RESULT_OK, data)
        finishEditing()
    }

    /**
     * Splits the formatted birthday on dashes and turns the month into the picker's zero-based
     * value. For example, "1995-07-03" gives year 1995, month 6 and day 3. With no stored
     * birthday, a fixed default year is used.
     */
    fun showBirthdayDialog() {
        var temp = ""
        if (profile != null) {
            temp = TimeUtil.getBirthdayFormat(profile?.birthday)
        }
        val year: Int
        var month = 1
        var day = 1
        if (temp.isNotEmpty()) {
            val array = temp.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            year = array[0].toInt()
            month = array[1].toInt() - 1
            day = array[2].toInt()
        } else {
            year = 1990
        }
        if (view != null) {
            view!!.showDatePicker(year, month, day)
        }
    }

    fun showAvatarPreview() {
        // Returns only when a profile exists with userId 0. A null profile passes on, and its id
        // comes from orDefault.
        if (profile != null && profile!!.userId == 0) return
        val p = view ?: return
        val callService = ServiceRegistry.callService
        callService?.callUser(p, profile?.userId.orDefault())
    }

    /**
     * The current name is passed only when non-empty, so the sub-screen opens blank otherwise. The
     * result returns under the same "uname" key, read by applyNameResult.
     */
    fun editNickname() {
        val p = view ?: return
        val intent = Intent(p, UpdateNickNameActivity::class.java)
        if (profile != null) {
            if (!TextUtils.isEmpty(profile!!.name)) intent.putExtra("uname", profile!!.name)
        }
        p.startActivityForResult(intent, REQUEST_NICKNAME)
    }

    /**
     * Same pattern as editNickname, using the "slogan" key that applyMottoResult reads back.
     */
    fun editMotto() {
        val p = view ?: return
        val intent = Intent(p, UpdateMottoActivity::class.java)
        if (profile != null) {
            if (!TextUtils.isEmpty(profile!!.motto)) intent.putExtra("slogan", profile!!.motto)
        }
        p.startActivityForResult(intent, REQUEST_MOTTO)
    }

    fun editTags() {
        val p = view ?: return
        val intent = Intent(p, AddTagsActivity::class.java)
        // The extra is null when there is no profile. applyTagsResult later compares the returned
        // string with tagsToString.
        intent.putExtra("tags", profile?.tagsToString())
        p.startActivityForResult(intent, REQUEST_TAGS)
    }

    /**
     * Real photos fill indices 0 to photoCount-1, so photoCount is the first empty slot.
     * onCropResult increments the count when the crop fills that index.
     */
    fun prepareAddPhoto() {
        photoIndex = photoCount
        pickPhoto()
    }

    /**
     * Picks a dialog by count and position. With at most one photo, only replacing is offered. The
     * first of several photos gets replace-or-delete, and any other slot gets the third dialog.
     */
    fun setPhotoIndex(index: Int) {
        photoIndex = index
        if (photoCount <= 1) {
            view?.showReplaceDialog()
        } else {
            if (photoIndex == 0) {
                view?.showReplaceDeleteDialog()
            } else {
                view?.showAvatarOptionsDialog()
            }
        }
    }

    private fun hasPlaceholderFirstPhoto(): Boolean {
        // placeholder photos are named like qiniu3_COLOR_IMAGE_xx.png
        if (photoCount == 2 && (photoAdapter?.getImageNames()?.size ?: 0) > 1) {
            val firstImage = photoAdapter?.getImage(0)
            val p = Pattern.compile("qiniu3_COLOR_IMAGE_[0-9][1-9]\\.png")
            val m = p.matcher(firstImage?.thumbnailUrl)
            return m.find()
        }
        return false
    }

    /**
     * Drops slot 0 once the upload completes and the check above finds the pattern. Both flags are
     * set so the shorter photo list is sent on save.
     */
    private fun discardFirstPhoto() {
        photoCount -= 1
        modified = true
        photosChanged = true
        photoAdapter?.removeImage(0)
    }

    /**
     * Removes the slot chosen through setPhotoIndex. It marks the photos changed so the shorter
     * list is sent on save.
     */
    fun discardCurrentPhoto() {
        photoCount -= 1
        modified = true
        photosChanged = true
        photoAdapter?.removeImage(photoIndex)
    }

    /**
     * Back-navigation path. A switch that differs from the stored geoSwitch counts as an edit, and
     * the switch value is written into the profile before the discard dialog appears. With no
     * edits the screen simply closes.
     */
    fun applyGeoSwitch() {
        val switchState = if (view?.isLocationChecked() == true) 1 else 0
        val originState = if (profile != null && profile!!.geoSwitch == 1) 1 else 0
        if (switchState != originState) modified = true
        if (profile != null) profile!!.geoSwitch = switchState
        if (modified) {
            view?.showDiscardDialog()
        } else {
            finishEditing()
        }
    }

    fun finishEditing() {
        // Subscriptions are disposed before finishing, so pending callbacks do not reach an
        // activity that is going away.
        dispose()
        view?.finish()
    }

    fun pickPhoto() {
        val p = view ?: return
        // Asks for a single image. The chosen path comes back under "album_result" in the
        // REQUEST_ALBUM branch.
        val intent = Intent(p, AlbumCompatActivity::class.java)
        intent.putExtra("choose", 1)
        intent.putExtra("max_select", 1)
        intent.putExtra("from", "album")
        p.startActivityForResult(intent, REQUEST_ALBUM)
    }

    fun saveProfile() {
        // Builds a semicolon-separated client description from platform, app version, OS level,
        // device id and model, network type and device info. Only the getOauthMe call after a
        // successful update uses it.
        val strBuilder = StringBuilder()
        strBuilder.append("platform=1;")
        strBuilder.append("appVersion=" + AppConfig.versionCode + ";")
        strBuilder.append("osVersion=" + Build.VERSION.SDK_INT + ";")
        strBuilder.append("deviceId=" + DeviceHelper.deviceId + ";")
        strBuilder.append("deviceType=" + Build.MODEL + "," + Build.VERSION.SDK_INT + ";")
        strBuilder.append("approach=" + NetworkUtils.getNetworkType(view) + ";")
        val addr = PreferenceStore.getString(view, "", "")
        val uid = PreferenceStore.getString(view, "", "")
        if (!TextUtils.isEmpty(addr)) {
            val addstr = String.format(Locale.getDefault(), "", addr, uid)
            strBuilder.append("$addstr;")
        }
        strBuilder.append("" + DeviceHelper.getDeviceInfo(view))
        val params = RequestParams.create()
        // Without a profile nothing is sent and the method returns after building the string.
        if (profile != null) {
            params.put("name", profile!!.name)
            params.put("birthday", profile!!.birthday)
            params.put("motto", profile!!.motto)
            params.put("tags", profile!!.tagsToString())
            params.put("geoSwitch", profile!!.geoSwitch)
            // When the switch is off or no fix was taken, no coordinates, province or city go into
            // the request.
            if (profile!!.geoSwitch == 1 && !TextUtils.isEmpty(location)) {
                params.put("", location)
                params.put("province", profile!!.province)
                params.put("city", profile!!.city)
            }
            // Also writes the adapter's named images into the profile, so the user cached after
            // the save matches what was sent.
            if (photosChanged && photoAdapter != null) {
                params.put("photos", JSONArray(photoAdapter?.getImageNames()))
                profile?.photos = photoAdapter?.getNamedImages().orDefault().toMutableList()
            }
            // The account is fetched again only after the update call succeeds, because the call
            // is chained through flatMap.
            ApiManager.getApiService()
                .updateUser(profile?.userId ?: UserSession.userId, params.buildBody())
                .flatMap(object : Function<JSONObject, Observable<PWUser>> {
                    override fun apply(o: JSONObject): Observable<PWUser> {
                        return ApiManager.getApiService().getOauthMe(strBuilder.toString(), 0)
                    }
                })
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<PWUser>() {
                    // A failure only dismisses loading. The profile keeps its edits, so the user
                    // can tap save again.
                    override fun onFailure(error: PwError) {
                        view?.dismissLoading()
                    }

                    override fun onSubscribe(d: Disposable) {
                        view?.showLoading(false)
                        this@ProfileEditPresenter.addDisposable(d)
                    }

                    // Copies the fields the server returns (avatar, constellation, city, province
                    // and geoSwitch) into the working profile before caching it and finishing.
                    override fun onSuccess(model: PWUser) {
                        view?.dismissLoading()
                        view?.showToast("")
                        if (profile?.avatar != model.avatar) {
                            profile?.avatar = model.avatar
                        }
                        profile?.constellation = model.constellation
                        profile?.city = model.city
                        profile?.province = model.province
                        profile?.geoSwitch = model.geoSwitch
                        uploadAvatarAndSave(profile)
                    }

                    override fun getTag(): String {
                        return ""
                    }
                })
        }
    }

    /**
     * Swaps the two images field by field rather than moving list items, so each adapter object
     * stays at its position. A copy of the first image keeps its values before they are
     * overwritten. If either slot is missing, it returns without changes.
     */
    fun swapPhotos() {
        if (photoAdapter == null) return
        val undeletable = photoAdapter!!.getImage(photoIndex) ?: return
        val first = photoAdapter!!.getImage(0) ?: return
        val tempImage = first.copy()
        first.name = undeletable.name
        first.imageUrl = undeletable.imageUrl
        first.thumbnailUrl = undeletable.thumbnailUrl
        first.style = undeletable.style
        first.uploadState = undeletable.uploadState

        // use temp image to swap
        undeletable.name = tempImage.name
        undeletable.imageUrl = tempImage.imageUrl
        undeletable.thumbnailUrl = tempImage.thumbnailUrl
        undeletable.style = tempImage.style
        undeletable.uploadState = tempImage.uploadState
        modified = true
        photosChanged = true
        if (photoAdapter != null) photoAdapter!!.notifyDataSetChanged()
    }

    /**
     * Returns early only when the profile's name is non-null and equals the result; for example,
     * old "A" and result "A" change nothing. When the profile had no name, any result counts as an
     * edit.
     */
    fun applyNameResult(data: Intent) {
        val uname = data.getStringExtra("uname")
        if (profile?.name != null) {
            if (profile?.name == null) return
            if (profile?.name == uname) return
        }
        modified = true
        profile?.name = uname
        view?.setUserName(uname)
    }

    /**
     * Same rule as applyNameResult, applied to the motto.
     */
    fun applyMottoResult(data: Intent) {
        val slogan = data.getStringExtra("slogan")
        if (profile?.motto != null) {
            if (profile?.motto == null) return
            if (profile?.motto == slogan) return
        }
        modified = true
        profile?.motto = slogan
        view?.setSlogan(slogan)
    }

    fun applyTagsResult(data: Intent) {
        val tags = data.getStringExtra("tags")
        // The comparison is on raw strings. A differing result is split on commas with trailing
        // empty pieces dropped, so "a,b," becomes two tags. A null or empty result stores an empty
        // array and passes null to showTags.
        if (profile?.tagsToString() != tags) {
            modified = true
            val temp = if (!TextUtils.isEmpty(tags)) tags!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray() else null
            profile?.tags = temp ?: arrayOf()
            view?.showTags(temp)
        }
    }

    fun onActivityResultHandled(req: Int, result: Int, data: Intent?) {
        // Only RESULT_OK results that carry data are dispatched. A crop error shows a toast, and
        // other cancellations are ignored.
        if (result == Activity.RESULT_OK) {
            if (data == null) return
            when (req) {
                REQUEST_NICKNAME -> applyNameResult(data)
                REQUEST_MOTTO -> applyMottoResult(data)
                REQUEST_TAGS -> applyTagsResult(data)
                REQUEST_ALBUM -> {
                    // Only the first selected path is used, and it goes straight to cropping.
                    val photos = data.getStringArrayListExtra("album_result")
                    if (photos == null || photos.size == 0) return
                    val uri = Uri.fromFile(File(photos[0]))
                    startCrop(uri)
                }
                UCrop.REQUEST_CROP -> onCropResult(data)
            }
        } else if (result == UCrop.RESULT_ERROR) {
            view?.showToast("")
        }
    }

    /**
     * crop picture
     *
     * @param soruceUri source image uri
     */
    fun startCrop(soruceUri: Uri) {
        // Crops to a square JPEG written to a new file in the image directory, named from the
        // current time. The result returns through UCrop.REQUEST_CROP to onCropResult.
        val p = view ?: return
        val options = UCrop.Options()
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
        options.setHideBottomControls(true)
        options.setToolbarColor(ContextCompat.getColor(p, R.color.crop_toolbar_olor))
        options.setStatusBarColor(ContextCompat.getColor(p, R.color.crop_status_bar_color))
        val name = FileNames.generateName(System.currentTimeMillis().toString())
        val file = File(StorageUtils.getImageDir(), name)
        val destinationUri = Uri.fromFile(file)
        UCrop.of(soruceUri, destinationUri)
            .withOptions(options)
            .withAspectRatio(1f, 1f)
            .start(p)
    }

    fun onCropResult(data: Intent) {
        val resultUri = UCrop.getOutput(data)
        if (resultUri == null) {
            view?.showToast("")
            return
        }
        // Adding into the first empty slot grows the count. For example, with 3 photos, photoIndex
        // 3 raises photoCount to 4, while replacing slot 1 leaves it at 3.
        if (photoIndex == photoCount) photoCount++
        val image = photoAdapter?.getImage(photoIndex)
        if (image == null) {
            view?.showToast("")
            return
        }
        modified = true
        photosChanged = true
        // The local file URI serves as both image and thumbnail until the upload finishes. The
        // DEFAULT style stops the slot from showing as a placeholder.
        image.imageUrl = resultUri.toString()
        image.thumbnailUrl = image.imageUrl
        image.style = ImageStyle.DEFAULT
        photoAdapter?.notifyDataSetChanged()
        uploadPhoto(resultUri, image, photoIndex)
    }

    /**
     * Moves the image through UPLOADING and then COMPLETE or FAILED, refreshing the item at index
     * each time. The server key from onNext becomes the image's name. A completed upload may then
     * remove the patterned first photo.
     */
    fun uploadPhoto(uri: Uri, image: Image, index: Int) {
        val src = File(uri.path).absolutePath
        ImageUploader.uploadFile(src, 1)
            .compose(SchedulerProvider.ioToMain())
            .subscribe(object : Observer<String> {
                override fun onSubscribe(d: Disposable) {
                    uploading = true
                    image.uploadState = ImageUploadState.UPLOADING
                    photoAdapter?.notifyItemChanged(index)
                    compositeDisposable.add(d)
                }

                override fun onNext(imageKey: String) {
                    image.name = imageKey
                }

                override fun onError(e: Throwable) {
                    uploading = false
                    image.uploadState = ImageUploadState.FAILED
                    photoAdapter?.notifyItemChanged(index)
                    view?.showToast("")
                }

                override fun onComplete() {
                    uploading = false
                    image.uploadState = ImageUploadState.COMPLETE
                    photoAdapter?.notifyItemChanged(index)
                    if (hasPlaceholderFirstPhoto()) discardFirstPhoto()
                }
            })
    }

    /**
     * Steps run in order: return if already locating, reuse a stored fix, or request permission
     * and return. A grant comes back through onPermissionGranted into this method, which then
     * starts the fix.
     */
    fun requestLocation() {
        if (locating) return
        if (!TextUtils.isEmpty(location)) {
            showLocation(1)
            return
        }
        if (view != null && !PermissionUtils.checkPermissions(
                view!!,
                *arrayOf("android.permission.ACCESS_FINE_LOCATION")
            )
        ) {
            val permissions = arrayOf("android.permission.ACCESS_FINE_LOCATION")
            ActivityCompat.requestPermissions(
                view!!,
                permissions,
                REQUEST_LOCATION_PERMISSION
            )
            return
        }
        LocationHelper.locate()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<BDLocation> {
                override fun onSubscribe(d: Disposable) {
                    locating = true
                    locationDisposable = d
                    compositeDisposable.add(d)
                }

                override fun onNext(bdLocation: BDLocation) {
                    if (view == null) { // view is gone
                        return
                    }
                    val city = bdLocation.city
                    val province = bdLocation.province
                    // A fix with neither city nor province counts as a failure. It unchecks the
                    // switch, shows a toast and leaves any stored location unchanged.
                    if (TextUtils.isEmpty(city) && TextUtils.isEmpty(province)) {
                        view?.uncheckLocationSwitch()
                        view?.showToast(R.string.toast_location_failed)
                        return
                    }
                    // For example, latitude 31.2 and longitude 121.5 are stored as "31.2,121.5",
                    // which saveProfile sends when the switch is on.
                    location = bdLocation.latitude.toString() + "," + bdLocation.longitude
                    profile?.province = province
                    profile?.city = city
                    showLocation(1)
                }

                override fun onError(e: Throwable) {
                    locating = false
                    if (view != null) {
                        view?.uncheckLocationSwitch()
                        view?.showToast(R.string.toast_location_failed)
                    }
                }

                override fun onComplete() {
                    locating = false
                }
            })
    }

    /**
     * Passing true starts locating. Passing false cancels any pending fix, which stops onError and
     * onComplete from running, so the flag is cleared here directly before the current-location
     * view is shown.
     */
    fun setLocatingState(locating: Boolean) {
        if (locating) requestLocation() else {
            locationDisposable?.dispose()
            this@ProfileEditPresenter.locating = locating
            view?.showCurrentLocation()
        }
    }

    /**
     * The month argument is zero-based and stored one-based, with zero padding. For example,
     * (2001, 2, 5) becomes "2001-03-05". An invalid date shows a toast and leaves the profile
     * unchanged.
     */
    fun setBirthday(year: Int, month: Int, day: Int) {
        if (!TimeUtil.isValidBirthday(year, month, day)) {
            view?.showToast("\u8f93\u5165\u7684\u751f\u65e5\u4e0d\u80fd\u8d85\u8fc7\u4eca\u5929\u54df\uff01")
            return
        }
        val sm = month + 1
        val strMonth = if (sm < 10) String.format(
            Locale.getDefault(),
            "%02d",
            sm
        ) else sm.toString()
        val strDay = if (day < 10) String.format(
            Locale.getDefault(),
            "%02d",
            day
        ) else day.toString()
        val birthday = "$year-$strMonth-$strDay"
        val originBirthday = TimeUtil.getBirthdayFormat(profile?.birthday)
        // Only a date that differs from the stored formatted birthday counts as an edit and
        // updates the constellation.
        if (birthday != originBirthday) {
            modified = true
            val newBirthday = birthday + ""
            profile?.birthday = newBirthday
            view?.setConstellation(TimeUtil.getConstellation(newBirthday))
        }
    }

    /**
     * Saving is blocked while an upload is running. The geoSwitch comparison is the same as in
     * applyGeoSwitch, and a screen with no edits closes without any network call.
     */
    fun onSaveClicked() {
        if (uploading) {
            view?.showToast("\u5934\u50cf\u672a\u4e0a\u4f20\u5b8c")
            return
        }
        val switchState = if (view?.isLocationChecked() == true) 1 else 0
        val originState = if (profile != null && profile!!.geoSwitch == 1) 1 else 0
        if (switchState != originState) modified = true
        if (profile != null) profile!!.geoSwitch = switchState
        if (modified) {
            saveProfile()
        } else {
            finishEditing()
        }
    }

    /**
     * The request codes tell activity and permission results apart. MAX_PHOTO_COUNT sets how many
     * slots setPhotos always produces.
     */
    companion object {
        private const val REQUEST_LOCATION_PERMISSION = 2308
        private const val REQUEST_ALBUM = 1000
        private const val REQUEST_NICKNAME = 3000
        private const val REQUEST_MOTTO = 4000
        private const val REQUEST_TAGS = 5000
        private const val MAX_PHOTO_COUNT = 6
    }
}
