/*
 * Shows the installed versionName from the package manager, read once at creation, or an empty
 * text when that name is null. The presenter is created lazily on first use and destroyed after
 * super.onDestroy.
 */
package me.obvenia.obvenia.setting.activity

import android.os.Bundle
import app.imageurl.BaseActivity
import app.setting.presenter.AboutUsPresenter
import kotlinx.android.synthetic.main.activity_about_us.*
import me.obvenia.obvenia.R

/**
 * 关于我们: the app name and the installed version.
 */
class AboutUsActivity : BaseActivity() {

    val presenter: AboutUsPresenter by lazy(LazyThreadSafetyMode.NONE) { AboutUsPresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        setTitle("关于我们")
        tv_about_version.text = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }
}
