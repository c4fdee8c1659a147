/*
 * Edits a nickname passed in the "uname" extra and returns the trimmed result under the same key
 * with RESULT_OK. A filter caps typing at 12 characters. submitName rejects an empty or over-long
 * trimmed name with a toast and keeps the screen open. A clear button is shown while the text is
 * non-empty. navigateUp compares the trimmed text with the received name and, when they differ,
 * asks through a dialog whether to submit or leave.
 */
package me.zennerel.user.userinfo.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import app.imageurl.BaseActivity
import app.resources.R
import app.util.disableAssistAndAutoFill

class UpdateNickNameActivity : BaseActivity() {

    /**
     * initViews replaces this with the extra, which may be null. A null value turns off the
     * unsaved-change prompt in navigateUp.
     */
    var originalName: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_update_uname)
        initViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.complete, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_complete -> {
                submitName()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun navigateUp() {
        // For example, if the received name is "abc", the text "abc " trims to "abc" and finishes
        // at once, while "abd" opens the dialog.
        if (originalName != null && originalName != getTrimmedName()) {
            showDiscardDialog()
        } else {
            finish()
        }
    }


    /**
     * The predicate strips every character up to and including space, so control characters are
     * removed along with spaces.
     */
    private fun getTrimmedName() = findViewById<EditText>(R.id.et_text)
            ?.text.toString().trim({ it <= ' ' })

    private fun initViews() {
        setTitle(R.string.title_userinfo_update_name)
        originalName = intent.getStringExtra("uname")
        // An empty or missing name leaves the field empty and the clear button as the layout sets
        // it.
        if (!TextUtils.isEmpty(originalName)) {
            findViewById<EditText>(R.id.et_text)
                    ?.setText(originalName)
            findViewById<EditText>(R.id.et_text)
                    ?.requestFocus()
            findViewById<EditText>(R.id.et_text)?.setSelection(findViewById<EditText>(R.id.et_text)?.text?.length ?: 0)
            findViewById<ImageView>(R.id.iv_clear)
                    .visibility = View.VISIBLE
        }
        // The filter comes after setText, so a received name longer than 12 shows in full, and
        // submitName then rejects it.
        findViewById<EditText>(R.id.et_text)
                ?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(12))

        findViewById<EditText>(R.id.et_text)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        // Visibility follows the raw text, so text made only of spaces still shows
                        // the clear button.
                        if (s.toString().length > 0) {
                            findViewById<ImageView>(R.id.iv_clear)
                                    .visibility = View.VISIBLE
                        } else {
                            findViewById<ImageView>(R.id.iv_clear)
                                    .visibility = View.GONE
                        }
                    }

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                    }
                })

        findViewById<ImageView>(R.id.iv_clear).setOnClickListener {
            findViewById<EditText>(R.id.et_text)?.text?.clear()
        }
    }

    private fun submitName() {
        val name = getTrimmedName()
        // A name that is empty after trimming, such as only spaces, gets a toast, and the screen
        // stays open.
        if (TextUtils.isEmpty(name)) {
            showToast("昵称不能为空")
            return
        }

        // A name longer than 12 only reaches here when the text was set before the filter, as with
        // a long received name.
        if (!TextUtils.isEmpty(name)
                && name.length > 12) {
            showToast(R.string.toast_limit_nick)
            return
        }
        val data = Intent()
        data.putExtra("uname", name)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun showDiscardDialog() {
        // Confirm runs submitName, which can still refuse and leave the screen open once the
        // dialog closes. Cancel finishes without setting a result.
        val d = AlertDialog.Builder(this)
                .setMessage("是否保存本次编辑?")
                .setPositiveButton("确认", { dialog, which ->
                    submitName()
                })
                .setNegativeButton("取消", { dialog, which ->
                    finish()
                })
                .create()
        d.disableAssistAndAutoFill()
        d.show()
    }
}
