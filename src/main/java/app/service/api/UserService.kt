/*
 * User-profile entry points reached through ServiceRegistry.userService.
 */
package app.service.api

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.util.LinkedList

interface UserService {
    fun openUserProfileById(context: Context, userId: Int)
    fun openUserProfile(activity: Activity, bundle: Bundle?, source: Int, titleResId: Int)

    fun openUserProfileWithSource(context: Context, userId: Int, source: Int)

    companion object {
        // One LinkedList of AppCompatActivity held by the interface's companion and shared by
        // every reader of UserService.activities, independent of any implementation.
        val activities = LinkedList<AppCompatActivity>()
    }
}
