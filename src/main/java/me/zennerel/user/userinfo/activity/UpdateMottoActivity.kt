/*
 * Edits a motto of up to 1000 characters and returns it to the caller. The starting text comes
 * from the "slogan" extra. The completion menu item sends the edited text back under the same key
 * with RESULT_OK; leaving any other way sets no result in this class. The activity is its own
 * TextWatcher so that it can warn at the limit, and touching the outer container hides the
 * keyboard.
 */
package me.zennerel.user.userinfo.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.RelativeLayout
import app.download.CommonUtils
import app.imageurl.BaseActivity
import app.resources.R

class UpdateMottoActivity : BaseActivity(), TextWatcher {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_modify_slogn)
        initViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.complete, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_complete -> {
                // A missing view or text yields an empty string, so the result extra is never
                // null.
                val content = findViewById<EditText>(R.id.et_text)?.text?.toString() ?: ""
                val data = Intent()
                data.putExtra("slogan", content)
                setResult(Activity.RESULT_OK, data)
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // LengthFilter caps the text at 1000, so this fires whenever an edit leaves the text at
        // the cap, for example typing the 1000th character or pasting text that gets truncated.
        if (s.length >= 1000) {
            showToast(resources.getString(R.string.input_text_length_over_limit))
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable) {
    }

    private fun initViews() {
        setTitle(R.string.title_userinfo_update_motto)

        findViewById<EditText>(R.id.et_text)
                ?.setText(intent.getStringExtra("slogan"))
        findViewById<EditText>(R.id.et_text)
                ?.requestFocus()
        findViewById<EditText>(R.id.et_text)?.setSelection(findViewById<EditText>(R.id.et_text)?.text?.length ?: 0)
        // The filter is set after the earlier setText, so an incoming slogan longer than 1000 is
        // shown in full; the filter limits only later edits.
        findViewById<EditText>(R.id.et_text)?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(1000))
        findViewById<EditText>(R.id.et_text)?.addTextChangedListener(this)

        // Returning false leaves the touch unconsumed, so the container's own touch handling still
        // runs.
        findViewById<RelativeLayout>(R.id.touch_container).setOnTouchListener { v, event ->
            CommonUtils.hideSoftInputForView(v, this@UpdateMottoActivity)
            false
        }
    }
}
