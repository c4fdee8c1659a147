/*
 * Blocks autofill and assist for a view, but acts only on API level 28, and it reaches
 * setAssistBlocked through reflection.
 */
package app.download

import android.annotation.TargetApi
import android.os.Build
import android.view.View
import java.lang.reflect.InvocationTargetException

object AutofillBlocker {

    @TargetApi(28)
    fun disableAutofill(view: View?) {
        // The check is for exactly 28, so on any other level, or with a null view, nothing
        // changes.
        if (Build.VERSION.SDK_INT == 28 && view != null) {
            view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            setAssistBlocked(view)
        }
    }

    fun setAssistBlocked(view: View?, blocked: Boolean = true) {
        try {
            // getMethod finds public methods only. If the lookup or the call fails, the stack
            // trace is printed and the view is left as it was.
            val method = View::class.java.getMethod(
                "setAssistBlocked",
                Boolean::class.java
            )
            method.invoke(view, blocked)
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e2: InvocationTargetException) {
            e2.printStackTrace()
        } catch (e3: IllegalAccessException) {
            e3.printStackTrace()
        }

    }
}
