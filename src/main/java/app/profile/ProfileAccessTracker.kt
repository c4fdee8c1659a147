/*
 * Collects the arguments for opening a profile through a chain of setters, opens the user profile
 * through ServiceRegistry from a held activity or fragment, and records an accessPersonalProfile
 * analytics event. Most setters put values into one Bundle under the keys that the companion
 * getters read back from an Intent. Flags and request code are kept in fields, each with a
 * has-flag, and -1 is passed when a setter was not called. The activity or fragment is held
 * weakly, so a launch after it has been collected does nothing: it neither opens nor tracks.
 */
package app.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.service.ServiceRegistry
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.LinkedList

class ProfileAccessTracker {
    /**
     * flags and requestCode only reach openUserProfile when the matching setter has set its
     * has-flag.
     */
    private var flags = 0
    private var hasFlags = false
    private var requestCode = 0
    private var hasRequestCode = false
    /**
     * The extras go to openUserProfile and also feed trackProfileAccess, so their keys must match
     * the ones the companion getters read.
     */
    private val extras = Bundle()
    private var activityRef: WeakReference<Activity>? = null
    private var fragmentRef: WeakReference<Fragment>? = null

    /**
     * Each tracker holds only one of the two references. launch and open work only for
     * withActivity instances, and launchFromFragment only for withFragment ones.
     */
    private constructor(activity: Activity) {
        this.activityRef = WeakReference(activity)
    }

    private constructor(fragment: Fragment) {
        this.fragmentRef = WeakReference(fragment)
    }

    fun setFrom(from: String?): ProfileAccessTracker {
        this.extras.putString("from", from)
        return this
    }

    fun setTuid(tuid: Int): ProfileAccessTracker {
        this.extras.putInt("tuid", tuid)
        return this
    }

    fun setFlags(flags: Int): ProfileAccessTracker {
        this.hasFlags = true
        this.flags = flags
        return this
    }

    fun setPosition(position: Int): ProfileAccessTracker {
        this.extras.putInt("position", position)
        return this
    }

    fun setGreetingSource(greetingSource: String): ProfileAccessTracker {
        this.extras.putString("greeting_source", greetingSource)
        return this
    }

    fun setRequestCode(requestCode: Int): ProfileAccessTracker {
        this.hasRequestCode = true
        this.requestCode = requestCode
        return this
    }

    /**
     * requireActivity throws if the fragment is no longer attached, even while the fragment itself
     * is still referenced.
     */
    fun launchFromFragment() {
        fragmentRef?.get()?.requireActivity()?.let {
            // If no user service is registered, no profile opens, but the access event below is
            // still tracked.
            ServiceRegistry.userService?.openUserProfile(
                it,
                this.extras,
                if (this.hasRequestCode) this.requestCode else -1,
                if (this.hasFlags) this.flags else -1
            )
            trackProfileAccess(it)
        }
    }

    /**
     * launch and open take the same steps.
     */
    fun launch() {
        activityRef?.get()?.let {
            ServiceRegistry.userService?.openUserProfile(
                it,
                this.extras,
                if (this.hasRequestCode) this.requestCode else -1,
                if (this.hasFlags) this.flags else -1
            )
            trackProfileAccess(it)
        }
    }

    fun setOrigin(origin: String): ProfileAccessTracker {
        this.extras.putString("origin", origin)
        return this
    }

    fun open() {
        val activity = activityRef?.get()
        if (activity != null) {
            ServiceRegistry.userService?.openUserProfile(
                activity,
                this.extras,
                if (this.hasRequestCode) this.requestCode else -1,
                if (this.hasFlags) this.flags else -1
            )
            trackProfileAccess(activity)
        }
    }

    /**
     * Unset keys fall back to tuid 0, from null and position -1. Putting a null from leaves source
     * out of the event, and a JSONException drops the event without tracking it.
     */
    fun trackProfileAccess(context: Context) {
        try {
            val body = JSONObject()
            body.put("clickee_id", this.extras.getInt("tuid", 0))
            body.put("source", this.extras.getString("from"))
            body.put("position_num", this.extras.getInt("position", -1))
            SensorsDataAPI.sharedInstance(context).track("accessPersonalProfile", body)
        } catch (e: JSONException) {
        }
    }

    companion object {
        val firstRequestCode = 16
        val secondRequestCode = 17
        val thirdRequestCode = 18

        /**
         * Entries are weak references, so a collected activity leaves an entry whose get() returns
         * null. addActivity appends to the end of the list.
         */
        val activityStack = LinkedList<WeakReference<Activity>>()

        /**
         * Each getter reads a key that a setter puts into extras, with the same defaults used in
         * tracking: 0 for tuid, -1 for position and null for strings.
         */
        fun getTuid(intent: Intent?): Int {
            return intent?.getIntExtra("tuid", 0) ?: 0
        }

        fun withFragment(fragment: Fragment): ProfileAccessTracker {
            return ProfileAccessTracker(fragment)
        }

        fun withActivity(activity: Activity): ProfileAccessTracker {
            return ProfileAccessTracker(activity)
        }

        fun getOrigin(intent: Intent?): String? {
            return intent?.getStringExtra("origin")
        }

        fun getPosition(intent: Intent?): Int {
            return intent?.getIntExtra("position", -1) ?: -1
        }

        fun getFrom(intent: Intent?): String? {
            return intent?.getStringExtra("from")
        }

        fun getGreetingSource(intent: Intent?): String? {
            return intent?.getStringExtra("greeting_source")
        }

        fun addActivity(activity: Activity) {
            activityStack.offer(WeakReference(activity))
        }
    }
}
