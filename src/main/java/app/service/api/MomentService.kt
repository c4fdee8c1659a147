package app.service.api

import android.app.Activity
import android.content.Context
import android.os.Bundle

interface MomentService {
    /**
     * momentId and imageBase64 may both be null. flags has no default here, unlike the other flag
     * parameters.
     */
    fun openMomentsPost(activity: Activity, momentId: String?, requestCode: Int, imageBase64: String?, flags: Int)
    fun openMoments(context: Context)
    fun openMomentsFor(context: Context, userId: Int, userName: String)
    fun openMomentDetail(context: Context, bundle: Bundle)

    fun openMomentsPostActivity(context: Context, bundle: Bundle? = null)
}
