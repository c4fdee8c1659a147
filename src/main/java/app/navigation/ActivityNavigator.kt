/*
 * Implements MainService by starting activities from the given context, adding the caller's flags
 * unless -1 is passed.
 */
package app.navigation

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle

import app.service.api.MainService

import me.obvenia.obvenia.main.activity.MainActivity
import me.obvenia.obvenia.main.activity.WelcomeActivity

class ActivityNavigator : MainService {

    @SuppressLint("WrongConstant")
    override fun openMainTab(context: Context, flags: Int) {
        val i = Intent(context, WelcomeActivity::class.java)
        if (flags != -1) {
            i.addFlags(flags)
        }
        context.startActivity(i)
    }

    override fun openMainActivity(context: Context, bundle: Bundle, flags: Int) {
        val i = Intent(context, MainActivity::class.java)
        // The bundle's contents are copied into the intent extras before the flags are applied.
        i.putExtras(bundle)
        if (flags != -1) {
            i.addFlags(flags)
        }
        context.startActivity(i)
    }
}
