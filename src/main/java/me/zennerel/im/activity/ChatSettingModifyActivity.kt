/*
 * Edits one text value passed in through intent extras and returns it as the "content" extra with
 * RESULT_OK, or RESULT_CANCELED when the trimmed text equals the original. Extras decide between a
 * single-line and a multi-line layout, whether the field starts enabled, and whether an
 * edit/complete menu is used. Without the menu, pressing back delivers the result. With it, edit
 * unlocks the field, complete saves, and back only cancels, asking first if the text changed. The
 * editing and hasChanges flags decide which menu onCreateOptionsMenu inflates, so each change to
 * them is followed by invalidateOptionsMenu.
 */
package me.zennerel.im.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.imageurl.BaseActivity
import app.util.dip
import app.util.disableAssistAndAutoFill
import app.download.CommonUtils
import app.im.chat.R
import kotlinx.android.synthetic.main.im_activity_modify_setting.*

class ChatSettingModifyActivity : BaseActivity() {

    // Becomes true once the edit item is chosen and never goes back, which switches the menu from
    // edit to complete.
    private var editing = false
    // Compared against the untrimmed text: with the original "abc", the text "abc " enables
    // complete, yet finishWithResult trims it to "abc" and returns RESULT_CANCELED.
    private var hasChanges = false

    private var showEditMenu: Boolean = false
    private var originalContent: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.im_activity_modify_setting)
        initContent()
    }

    private fun initContent() {

        val title = intent.getStringExtra("title")
        originalContent = intent.getStringExtra("content")
        showEditMenu = intent.getBooleanExtra("showEditMenu", false)
        val editable = intent.getBooleanExtra("editable", true)
        val isEditArea = intent.getBooleanExtra("isEditArea", false)

        // A missing or empty title falls back to the default label.
        setTitle(title?.takeIf { it.isNotEmpty() } ?: "编辑")
        if (!originalContent.isNullOrEmpty()) {
            et_content.setText(originalContent)
            // Puts the cursor after the prefilled text.
            et_content.setSelection(originalContent?.length ?: 0)
        }

        if (isEditArea) {
            et_content.layoutParams.height = dip(180)
            et_content.setPadding(0, dip(12), 0, dip(12))
            et_content.inputType = 131073
            et_content.minLines = 6
            et_content.gravity = Gravity.TOP
            // The multi-line layout has no clear button; the single-line layout shows one that
            // empties the field.
            iv_clear.visibility = View.GONE
        } else {
            et_content.inputType = InputType.TYPE_CLASS_TEXT
            et_content.maxLines = 1
            et_content.setSingleLine(true)
            iv_clear.visibility = View.VISIBLE
            iv_clear.setOnClickListener { et_content.text.clear() }
        }
        if (!editable) {
            et_content.isEnabled = false
            et_content.isFocusable = false
            et_content.isFocusableInTouchMode = false
        } else {
            et_content.requestFocus()
        }

        if (showEditMenu) {
            // The watcher only drives the enabled state of the complete item, so it is attached
            // only when the menu is used.
            et_content.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable) {
                    hasChanges = s.toString() != originalContent
                    invalidateOptionsMenu()
                }
            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (showEditMenu) {
            if (editing) {
                menuInflater.inflate(R.menu.complete, menu).also {
                    // The complete item stays disabled until the text differs from the original.
                    menu.getItem(0).isEnabled = hasChanges
                }
            } else {
                menuInflater.inflate(R.menu.im_chatroom_edit, menu)
            }
        }
        return true
    }

    override fun onBackPressed() {
        val content = et_content.text.toString().trim()
        if (showEditMenu) {
            // In menu mode back never saves: unchanged text closes as cancelled, and changed text
            // asks first, discarding only through the exit button.
            if (content != originalContent) {
                AlertDialog.Builder(this)
                    .setMessage("退出本次编辑？")
                    .setPositiveButton("继续编辑", null)
                    .setNegativeButton("退出") { _, _ -> finishWithCancel() }
                    .create().also { it.disableAssistAndAutoFill() }.show()
            } else {
                finishWithCancel()
            }
            return
        }
        // Without the menu, back is the save action.
        finishWithResult(content)
    }

    private fun finishWithResult(content: String) {
        // Equal text returns RESULT_CANCELED with no data; only a difference sends the content
        // extra.
        if (content == originalContent) {
            setResult(Activity.RESULT_CANCELED)
        } else {
            setResult(Activity.RESULT_OK, Intent().also {
                it.putExtra("content", content)
            })
        }
        finish()
    }

    private fun finishWithCancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_edit) {
            // Undoes the disabled state that initContent applies when editable is false, then
            // shows the keyboard.
            et_content.isEnabled = true
            et_content.isFocusable = true
            et_content.isFocusableInTouchMode = true
            et_content.requestFocus()
            CommonUtils.toggleSoftInput(this)
            editing = true
            invalidateOptionsMenu()
            return true
        } else if (item.itemId == R.id.menu_complete) {
            finishWithResult(et_content.text.toString().trim())
        }
        return super.onOptionsItemSelected(item)
    }

    override fun navigateUp() {
        onBackPressed()
    }

}
