/*
 * Shows a fixed help layout under a fixed title about the paths to system operation permissions.
 */
package me.obvenia.obvenia.activity.kt

import android.os.Bundle
import me.obvenia.obvenia.R

class DeviceHelpActivity : BaseActivity() {

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_device_help)
        setTitle("系统操作权限路径说明")
    }
}
