/*
 * Opens the feedback screen after the camera permission is granted, attaching the user id and
 * login time as extra info, then posts a FeedbackReadEvent on RxBus.
 */
package account.login.phone

import android.Manifest
import androidx.core.app.ActivityCompat
import app.rx.RxBus
import app.download.PermissionUtils
import app.download.TimeFormatter
import app.imageurl.BasePresenter
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import me.zennerel.model.event.FeedbackReadEvent
import me.zennerel.user.account.activity.LoginFeedbackActivity
import org.json.JSONException
import org.json.JSONObject

class FeedbackPresenter(activity: LoginFeedbackActivity) : BasePresenter<LoginFeedbackActivity>(activity) {

    fun openFeedback(userid: String) {
        view?.let {
            if (!PermissionUtils.checkPermissions(it, Manifest.permission.CAMERA)) {
                // Without the permission it only asks for it with request code 2310 and returns,
                // so openFeedback must be called again after it is granted.
                ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.CAMERA), 2310)
                return
            }
            val extInfo = JSONObject()
            try {
                extInfo.put("userid", userid)
                extInfo.put("loginTime", TimeFormatter.now())
                extInfo.put("visitPath", "")
            } catch (e: JSONException) {
            }
            FeedbackAPI.setAppExtInfo(extInfo)
            FeedbackAPI.openFeedbackActivity()
            RxBus.getDefault().post(FeedbackReadEvent())
        }
    }

}
