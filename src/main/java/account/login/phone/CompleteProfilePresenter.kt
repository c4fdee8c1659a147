/*
 * Drives the screen that finishes a new account's profile: it fills the form from values saved
 * after login, lets the user pick, crop and upload an avatar, then submits the profile and stores
 * the returned user locally. The fields gender, avatarUrl, thirdLoginType and source are shared
 * state, and register later sends or checks them. The screen should call initView first so that
 * source and the saved values are loaded. For an avatar, openAlbum returns through
 * onActivityResult with code 9001, which starts the crop. The crop returns with code 9003, which
 * uploads the image, and a successful upload replaces avatarUrl.
 */
package account.login.phone

import account.login.auth.AccountManager
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import app.imageurl.BasePresenter
import app.util.orDefault
import app.util.startCrop
import app.call.common.AppConfig
import app.call.common.AppState
import app.network.NetworkUtils
import app.download.FileNames
import app.download.ImageUploader
import app.download.PreferenceStore
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import app.call.common.UserSession
import app.cache.user.AccountCache
import app.cache.user.UserDao
import app.resources.LoginType
import app.resources.StringResources
import app.call.common.router.AppRouter
import app.rx.SchedulerProvider
import app.timer.CountdownTimer
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.yalantis.ucrop.UCrop
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Function
import java.io.File
import java.util.Locale
import me.zennerel.common.activity.AlbumCompatActivity
import me.zennerel.core.device.DeviceHelper
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.exception.PwError
import me.zennerel.user.account.activity.CompleteUserProfileActivity
import org.json.JSONObject

class CompleteProfilePresenter(complete: CompleteUserProfileActivity) : BasePresenter<CompleteUserProfileActivity>(complete) {
  /**
   * Loaded from the "third_login" preference with -1 as the default. trackNextClick compares it to
   * LoginType values, and a successful register for a social account writes it back.
   */
  var thirdLoginType: Int=0

  var socialAvatar:String? = null
  var socialName:String? = null
  /**
   * 0 means no gender is chosen and submitProfile stops there. loadSavedProfile shows 1 and 2 as
   * the two labels, and register sends the value as it stands.
   */
  var gender = 0
  /**
   * Comes from the saved "social_avatar_thumbnail_name" preference or from a finished upload.
   * register sends it only when it is not empty.
   */
  var avatarUrl:String? = null
  var imageKey:String? = null
  /**
   * Read from the "from" extra. The value "phoneLogin" picks the three-argument saveAccount call
   * and the "phone_code_login" preference key.
   */
  var source:String? = null
    /**
     * The current user id, which namespaces the per-user preference reads in loadSavedProfile.
     */
    var storageId = 0

  /**
   * The upload runs on the IO scheduler and reports on the main thread. Each emitted string
   * becomes avatarUrl, so a later register sends the uploaded image. The subscription is added to
   * compositeDisposable.
   */
  fun uploadImage(original: String?) {
    val observable = ImageUploader.uploadFile(original, 1)
    observable.compose(SchedulerProvider.ioToMain())
      .subscribe(object : Observer<String> {
        override fun onError(e: Throwable) {
          view?.dismissLoading()
          view?.showToast("上传照片失败")
        }

        override fun onSubscribe(d: Disposable) {
          view?.showLoading(true)
          compositeDisposable.add(d)
        }

        override fun onNext(value: String) {
          avatarUrl = value
          view?.showToast("上传照片成功")
        }

        override fun onComplete() {
          view?.dismissLoading()
        }
      })
  }

  /**
   * A new imageKey is made even if the view is gone. The picker is asked for exactly one image,
   * and its result comes back to onActivityResult under 9001.
   */
  fun openAlbum() {
    imageKey = FileNames.generateName(System.currentTimeMillis().toString())
    val activity = view ?: return
    val intent = Intent(activity, AlbumCompatActivity::class.java)
    intent.putExtra("choose", 1)
    intent.putExtra("max_select", 1)
    intent.putExtra("from", "register")
    activity.startActivityForResult(intent, 9001)
  }

  /**
   * Validates the form but does not call register itself; it ends by showing the gender-change
   * tip. An empty nickname passes, while a 13-character one shows the limit toast and returns.
   */
  fun submitProfile() {
    if (gender==0) {
      view?.showToast("请选择性别")
      return
    }
    val nickName:String? = view?.getNickname()
    if (!nickName.isNullOrEmpty()) {
      if (nickName.length > 12) {
        view?.showToast(StringResources.toast_limit_nick)
        return
      }
    }

    view?.showGenderChangeTip()
  }

  /**
   * Every key except "third_login" is read under storageId. The thumbnail is only displayed, but
   * its "_name" entry becomes avatarUrl, so a saved social avatar is sent without a new upload. A
   * gender outside 0 to 2 leaves the label unchanged.
   */
  fun loadSavedProfile() {
    storageId = UserSession.userId
    socialName = PreferenceStore.getString(AppState.context, storageId, "social_name", "")
    thirdLoginType = PreferenceStore.getInt(AppState.context, "third_login", -1)
    socialAvatar = PreferenceStore.getString(AppState.context, storageId, "social_avatar_thumbnail", "")
    avatarUrl = PreferenceStore.getString(AppState.context, storageId, "social_avatar_thumbnail_name", "")
    gender = PreferenceStore.getInt(AppState.context, storageId, "social_gender", 0)

    if (socialName.isNullOrEmpty() == false) {
      view?.setNickname(socialName.orEmpty())
    }

    if (socialAvatar.isNullOrEmpty() == false) {
      view?.showPortrait(socialAvatar.orEmpty())
    }

    when(gender) {
        0 -> view?.setGender("选择性别")
        1 -> view?.setGender("男")
        2 -> view?.setGender("女")
    }
  }

  /**
   * source is set before the saved profile is loaded and before the views are initialized.
   */
  fun initView() {
    view?.intent?.getStringExtra("password")
    source = view?.intent?.getStringExtra("from")

    loadSavedProfile()
    view?.initViews()
  }

  /**
   * Any type other than the three social ones, including the -1 default, is tracked as
   * "telphone_code".
   */
  fun trackNextClick() {
    val properties = JSONObject()
    if (thirdLoginType == LoginType.WECHAT.value) {
      properties.put("source", "weixin")
    } else if (thirdLoginType == LoginType.WEIBO.value) {
      properties.put("source", "weibo")
    } else if (thirdLoginType == LoginType.QQ.value) {
      properties.put("source", "qq")
    } else {
      properties.put("source", "telphone_code")
    }
    SensorsDataAPI.sharedInstance(AppState.context).track("clickProfileNext", properties)
  }

  fun setUserName(name: String?) {
    socialName = name
  }

  fun saveInstanceState(outState: Bundle?) {
    outState?.putString("image_key", imageKey)
  }

  /**
   * A missing key, or a null bundle, produces a fresh time-based name, as openAlbum does.
   */
  fun restoreInstanceState(savedInstanceState: Bundle?) {
    imageKey = savedInstanceState?.getString("image_key")
    if (imageKey.isNullOrEmpty()) {
      imageKey = FileNames.generateName(System.currentTimeMillis().toString())
    }
  }

  /**
   * Requests a 1:1 crop whose result returns under 9003.
   */
  fun startCrop(file: String) {
    val activity = view ?: return

    val uri = Uri.fromFile(File(file))
    activity.startCrop(uri, 1f, 1f, 9003)
  }

  /**
   * Builds a semicolon-separated device descriptor such as "platform=1;appVersion=…;…;isp=…", with
   * no trailing separator after isp. It then updates the account settings and hands the descriptor
   * to UserFetchMapper.
   */
  fun register(nickname: String) {
    val builder = StringBuilder()
    builder.append("platform=1;")
    builder.append("appVersion=" + AppConfig.versionCode + ";")
    builder.append("osVersion=" + Build.VERSION.SDK_INT + ";")
    builder.append("deviceId=" + DeviceHelper.deviceId + ";")
    builder.append("deviceType=" + Build.MODEL + "," + Build.VERSION.SDK_INT + ";")
    builder.append("approach=" + NetworkUtils.networkType(view) + ";")
    val latitude = PreferenceStore.getString(view, "geo_lat", "")
    val longitude = PreferenceStore.getString(view, "geo_lon", "")
    // geo is added only when a latitude is stored, formatted as "lat,lon".
    if (latitude.length > 0) {
      val point = String.format(Locale.getDefault(), "%s,%s", latitude, longitude)
      builder.append("geo=" + point + ";")
    }
    builder.append("isp=" + DeviceHelper.getIsp(view))

    val params = RequestParams.create()
    // name is sent only when the nickname is not empty, while gender is always sent.
    if (nickname.length > 0) {
      params.put("name", nickname)
    }
    if (avatarUrl.isNullOrEmpty() == false) {
      params.put("avatar", avatarUrl)
    }
    params.put("gender", gender)

    params.put("vendorType", Build.MODEL + "," + Build.VERSION.SDK_INT + "," + Build.MANUFACTURER + "," + Build.VERSION.RELEASE + "," + Build.ID)
    val sensorsDataAPI = SensorsDataAPI.sharedInstance(view)
    params.put("distinctId", sensorsDataAPI.anonymousId)

    val apiObservable = ApiManager.apiService.updateAccountSettings(params.buildBody())

    // Order of steps: update settings, fetch the user with the descriptor, cache the account, set
    // the login state and save the user, then deliver the result to the callback on the main
    // thread.
    apiObservable.compose(SchedulerProvider.ioToMain())
      .flatMap(CompleteProfilePresenter.UserFetchMapper(builder))
      .flatMap { user: PWUser ->
        if (user.snsType != 1
          && user.snsType != 2
          && user.snsType != 4
          && user.snsType != 5) {
          // A mobile without a colon keeps the whole value as the account, with code 86.
          // "852:12345678" gives phoneCode "852" and loginAccount "12345678".
          if (!user.mobile?.contains(":").orDefault()) {
            user.loginAccount = user.mobile
            user.phoneCode = "86"
          } else {
            // mobile is stored as "code:number"
            val codeAndNum = user.mobile?.split(":".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
              ?: arrayOf<String>()
            user.phoneCode = codeAndNum[0]
            user.loginAccount = codeAndNum[1]
          }

          if (source != null && source == "phoneLogin") {
            AccountCache.saveAccount(user, true, true)
          } else {
            AccountCache.saveAccount(user)
          }
        } else {
          AccountCache.saveAccount(user, true)
        }
      }
      .flatMap { user ->

        compositeDisposable.add(AccountCache.setLoginState(user.userId, 1).subscribe({ },
          { throwable -> throwable.printStackTrace() }))

        // The user returned by saveUser is the value that onNext receives.
        UserDao.saveUser(user)
      }
      .compose(SchedulerProvider.ioToMain())
      .subscribe(object : ApiCallback<PWUser>() {
        override fun errorMessage() = "注册失败"

        override fun onSubscribe(d: Disposable) {
          view?.showLoading(true)
          compositeDisposable.add(d)
        }

        // On success it clears the countdown data, sets the current user, records which login to
        // remember, tracks code 0, starts the router and closes the screen.
        override fun onNext(data: PWUser) {
          view?.showToast(view?.resources!!.getString(StringResources.register_done))
          CountdownTimer.LocalDataManager.clear()
          AccountManager.setUpCurrentUser(data)

          // A phone account keeps its mobile under a key chosen by source and resets "third_login"
          // to -1. A social account saves its login type and clears both phone keys.
          if (data.snsType != 1
            && data.snsType != 2
            && data.snsType != 4
            && data.snsType != 5) {
            if (data.mobile != null) {
              if (source != null && source == "phoneLogin") {
                PreferenceStore.putString(view, "phone_code_login", data.mobile)
              } else {
                PreferenceStore.putString(view, "sign_in_number", data.mobile)
              }
              PreferenceStore.putInt(view, "third_login", -1)
            }
          } else {
            PreferenceStore.putInt(view, "third_login", thirdLoginType)
            PreferenceStore.putString(view, "sign_in_number", "")
            PreferenceStore.putString(view, "phone_code_login", "")
          }

          trackSignupFinish(0, null)
          AppRouter.getInstance().start(view, true)
          view?.finish()
        }

        override fun onError(e: PwError) {
          // Code 10001 reports e.message and every other code reports e.msg; the chosen text goes
          // only to tracking here.
          val msg = if (e.code == 10001) {
            e.message
          } else {
            e.msg
          }

          trackSignupFinish(e.code, msg)

          view?.dismissLoading()
        }

        override fun onComplete() {
          view?.dismissLoading()
        }
      })
  }

  fun trackSignupFinish(errorCode: Int, msg: String?) {
    val properties = JSONObject()
    properties.put("code", errorCode)
    properties.put("msg", msg)
    SensorsDataAPI.sharedInstance(AppState.context).track("signupFinishBack", properties)
  }

  /**
   * Ignores the JSON from the settings update and fetches the current user, passing the descriptor
   * string and 0.
   */
  class UserFetchMapper(private val builder: StringBuilder) : Function<JSONObject, Observable<PWUser>> {

    override fun apply(jsonObject: JSONObject): Observable<PWUser> {
      return fetchUserByParams(jsonObject)
    }

    private fun fetchUserByParams(jsonObject: JSONObject): Observable<PWUser> {

      return ApiManager.apiService.getOauthMe(builder.toString(), 0)
    }

  }

  /**
   * Results that are not OK are ignored. Under 9001, a missing intent or an empty selection
   * returns silently, and otherwise only the first path is cropped. Under 9003, the cropped file
   * is previewed at once and uploaded, and a missing intent or output shows a toast.
   */
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 9001) {
        if (data == null) {
          return
        }
        val resultList = data.getStringArrayListExtra("album_result")
        if (resultList == null || resultList.size <= 0) {
          return
        }
        val file = resultList[0]
        startCrop(file)
      } else if (requestCode == 9003) {
        if (data == null) {
          view?.showToast("裁剪失败")
          return
        }
        val resultUri = UCrop.getOutput(data)
        if (resultUri != null) {
          val uri = Uri.fromFile(File(resultUri.path))
          view?.showPortrait(uri.toString())
          uploadImage(resultUri.path)
        } else {
          view?.showToast("裁剪失败")
        }
      }
    }
  }

}
