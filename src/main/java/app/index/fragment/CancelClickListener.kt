/*
 * Dialog button listener that ignores the click, so pressing the button only dismisses the dialog.
 */
package app.index.fragment

import android.content.DialogInterface

class CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
