/*
 * Only shows a static layout under its title; it holds no state and calls no presenter.
 */
package me.obvenia.obvenia.setting.activity

import android.os.Bundle
import app.imageurl.BaseActivity
import me.obvenia.obvenia.R

/**
 * Where the system keeps the permissions the app needs (notifications, background running).
 */
class DeviceHelpActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_help)
        setTitle("系统操作权限路径说明")
    }
}
