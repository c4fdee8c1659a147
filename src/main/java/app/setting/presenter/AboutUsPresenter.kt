/*
 * Binds AboutUsActivity to BasePresenter and adds no behaviour of its own.
 */
package app.setting.presenter

import app.imageurl.BasePresenter
import me.obvenia.obvenia.setting.activity.AboutUsActivity

class AboutUsPresenter(activity: AboutUsActivity) : BasePresenter<AboutUsActivity>(activity)
