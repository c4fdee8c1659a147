/*
 * Keeps one list of tags that the adapter shows and the view reads. start fills the list from the
 * intent, addTag and removeTag change it and notify the adapter, and onFinish joins it into the
 * result.
 */
package app.friend.list

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import app.buddy.list.adapter.TagsAdapter
import app.imageurl.BasePresenter
import me.zennerel.user.userinfo.activity.AddTagsActivity
import me.zennerel.user.userinfo.model.Tag

/**
 * The "自我评价" tag editor. The tags come in as the comma-joined extra "tags" (from
 * ProfileEditPresenter.editTags) and go back the same way as the result when the screen finishes,
 * where ProfileEditPresenter.applyTagsResult compares them with the profile's.
 */
class AddTagsPresenter(activity: AddTagsActivity) : BasePresenter<AddTagsActivity>(activity) {

    private val tags = ArrayList<Tag>()
    /**
     * The adapter holds this same list, so every change must be followed by its notify call.
     */
    private val adapter = TagsAdapter(activity, tags) { position -> removeTag(position) }

    fun start() {
        val view = view ?: return
        // Blank pieces are dropped, so "a,,b" gives two tags; calling start again would append the
        // tags a second time.
        view.intent.getStringExtra("tags")
            ?.split(",")
            ?.filter { !TextUtils.isEmpty(it) }
            ?.forEach { tags.add(Tag(it)) }
        view.setUpView(adapter)
        view.setupEditText()
        view.bindAddButton()
        view.showSelectedTags(tags)
    }

    fun maxTagCount(): Int = MAX_TAGS

    fun isTagCountFull(): Boolean = tags.size >= MAX_TAGS

    fun containsTag(content: String): Boolean = tags.any { it.tagContent == content }

    /**
     * Adds without checking the count or duplicates.
     */
    fun addTag(content: String) {
        tags.add(Tag(content))
        adapter.notifyItemInserted(tags.size - 1)
        view?.showSelectedTags(tags)
    }

    private fun removeTag(position: Int) {
        // A stale position from the adapter is ignored.
        if (position !in tags.indices) return
        tags.removeAt(position)
        adapter.notifyItemRemoved(position)
        view?.showSelectedTags(tags)
    }

    fun onAddButtonClick() {
        view?.submitNewTag()
    }

    /** Hands the tags back, comma-joined like PWUser.tagsToString ("a,b"; no tags gives ""). */
    fun onFinish() {
        val intent = Intent()
        intent.putExtra("tags", tags.mapNotNull { it.tagContent }.joinToString(","))
        // Tags with null content are left out. The result is only set here, so this must run
        // before the activity finishes.
        view?.setResult(Activity.RESULT_OK, intent)
    }

    companion object {
        private const val MAX_TAGS = 10
    }
}
