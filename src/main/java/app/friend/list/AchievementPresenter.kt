/*
 * Reads the achievements passed to the activity in the medal intent extra, defaulting to an empty
 * list, and hands them with a new adapter back to the activity; does nothing without a view.
 */
package app.friend.list

import app.imageurl.BasePresenter
import me.zennerel.model.data.user.UserAchievement
import me.zennerel.user.userinfo.activity.UserAchievementActivity

class AchievementPresenter(activity: UserAchievementActivity) : BasePresenter<UserAchievementActivity>(activity) {
    fun showAchievements() {
        view?.apply {
            val achievements:ArrayList<UserAchievement> = intent?.getParcelableArrayListExtra("medal") ?: ArrayList<UserAchievement>()
            this.showAchievements(AchievementAdapter(this, achievements),achievements)
        }
    }
}
