/*
 * Lets the user compose short self-description tags. setupEditText caps input at maxLength
 * characters and enables the add button only while the field has text, and bindAddButton sends
 * clicks to the presenter. submitNewTag checks the typed text against the presenter's limit and
 * its existing tags before adding it. The presenter is started in onCreate, owns the tag list and
 * renders it through setUpView and showSelectedTags; it is notified in finish before the screen
 * closes.
 */
package me.zennerel.user.userinfo.activity

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import app.imageurl.BaseActivity
import app.download.CommonUtils
import app.modules.user.R
import app.buddy.list.adapter.TagsAdapter
import app.friend.list.AddTagsPresenter
import kotlinx.android.synthetic.main.user_activity_add_tags.*
import me.zennerel.user.userinfo.model.Tag

/**
 *
 * 自我评价界面
 */
class AddTagsActivity : BaseActivity() {
    private val maxLength = 16
    private val presenter: AddTagsPresenter by lazy(LazyThreadSafetyMode.NONE) { AddTagsPresenter(this@AddTagsActivity) }

    companion object {}

    /**
     * Overridden so the presenter's onFinish runs on every finish call, before the superclass
     * closes the screen.
     */
    override fun finish() {
        presenter.onFinish()
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_add_tags)
        setTitle(R.string.title_userinfo_lable)
        presenter.start()
    }

    fun setUpView(adapter: TagsAdapter) {
        val tagsLayoutManager = LinearLayoutManager(this)
        tagsLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recycler_tags.layoutManager = tagsLayoutManager
        recycler_tags.adapter = adapter
    }

    fun submitNewTag() {
        if (add_new_tags_edit.text.length > 0) {
            // Removes every space, not just the ends, so " a b " becomes "ab" and text made only
            // of spaces ends up empty and is ignored.
            val content = add_new_tags_edit.text.trim().toString().replace(" ", "")
            if (!TextUtils.isEmpty(content)) {
                // When the list is full it returns early, keeping the typed text and leaving the
                // keyboard open.
                if (presenter.isTagCountFull()) {
                    showToast("最多添加" + presenter.maxTagCount() + "个")
                    return
                } else {
                    if (presenter.containsTag(content)) {
                        showToast("已存在相同标签")
                    } else {
                        presenter.addTag(content)
                    }
                    // The field is cleared both after a successful add and after the duplicate
                    // warning.
                    add_new_tags_edit.setText("")
                }
            }
        }
        CommonUtils.hideSoftInputForView(add_new_tags_edit, this)
    }

    private fun enableAddButton() {
        add_new_tags_button?.isEnabled = true
    }

    private fun disableAddButton() {
        add_new_tags_button?.isEnabled = false
    }

    fun bindAddButton() {
        add_new_tags_button?.setOnClickListener({
            presenter.onAddButtonClick()
        })
        // Starts disabled; the text watcher from setupEditText turns it on once the field has
        // text.
        disableAddButton()
    }

    fun setupEditText() {
        add_new_tags_edit?.hint = "添加自我评价"
        add_new_tags_edit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable) {
                // Checks the raw text, so a field holding only spaces still enables the button;
                // submitNewTag drops that case.
                if (!editable.toString().isEmpty()) {
                    enableAddButton()
                } else {
                    disableAddButton()
                }
            }
        })
        add_new_tags_edit?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
    }

    /**
     * Rebuilds the container from scratch on each call and skips tags whose content is empty.
     */
    fun showSelectedTags(selectedTagsList: ArrayList<Tag>) {
        tags_list_selected_container?.removeAllViews()
        val inflater: LayoutInflater = LayoutInflater.from(this)
        for (i in 0 until selectedTagsList.size) {
            val tagName = selectedTagsList[i].tagContent
            if (!TextUtils.isEmpty(tagName)) {
                val textView = inflater.inflate(R.layout.user_item_tag, null) as TextView
                // Adds a "#" prefix only when the activity title equals the same text used as the
                // edit field's hint.
                if ("自我评价" == title) {
                    textView.text = "#$tagName"
                } else {
                    textView.text = tagName
                }
                tags_list_selected_container?.addView(textView)
            }
        }
    }
}
