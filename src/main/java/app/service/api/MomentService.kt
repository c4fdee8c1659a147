/*
 * Moments-module entry points reached through ServiceRegistry.momentService; openLikeList accepts
 * a null Bundle, and openMomentsPostActivity defaults its Bundle to null.
 */
package app.service.api

import android.app.Activity
import android.content.Context
import android.os.Bundle

interface MomentService {
    fun openMomentDetail(activity: Activity, momentsId: String, position: Int, from: String, requestCode: Int)
    fun openMoments(context: Context)
    fun openTopic(context: Context, topicId: Int, topicContent: String)
    fun openLikeList(context: Context, bundle: Bundle?)

    fun openMomentsPostActivity(context: Context, bundle: Bundle? = null)
}
