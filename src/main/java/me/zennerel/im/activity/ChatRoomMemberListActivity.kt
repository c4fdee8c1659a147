/*
 * Shows a chat room's members in a vertical list, with a search box and an edit mode that is
 * switched from the toolbar menu. onCreate asks the presenter to load members and then styles the
 * search view. The presenter gets this activity when it is built, and the public setters for the
 * list and the member count are not called from inside this class. Back, up, search submit, edit
 * toggles and the kick confirmation are all passed to the presenter, so the activity itself holds
 * only the menu state.
 */
package me.zennerel.im.activity

import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.imageurl.BaseActivity
import app.util.disableAssistAndAutoFill
import app.im.chat.R
import app.im.chat.invite.MemberAdapter
import app.im.chat.session.ChatRoomMemberListPresenter
import app.call.common.ChannelUtil.AppConfig
import kotlinx.android.synthetic.main.im_activity_chatroom_member_list.*
import me.zennerel.model.data.im.ChatRoomMember

class ChatRoomMemberListActivity : BaseActivity(), SearchView.OnQueryTextListener {

    /**
     * Built on first access, which is the loadMembers call in onCreate on the main thread, so the
     * unsynchronized lazy mode is enough; onDestroy then reaches the same instance.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) {
        ChatRoomMemberListPresenter(this)
    }

    /**
     * Read only in onCreateOptionsMenu, so a change shows only after the menu is rebuilt, for
     * example through invalidateOptionsMenu; while false, the menu stays empty whatever isEditing
     * holds.
     */
    var menuEnabled: Boolean = false

    /**
     * Picks which of the two menus is inflated and is sent to the presenter after every menu item
     * tap.
     */
    private var isEditing: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.im_activity_chatroom_member_list)
        presenter.loadMembers()
        setupSearchView()
    }

    /**
     * super is not called, so leaving the screen on back depends on what presenter.close does.
     */
    override fun onBackPressed() {
        presenter.close()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (menuEnabled) {
            if (isEditing) {
                menuInflater.inflate(R.menu.complete, menu)
            } else {
                menuInflater.inflate(R.menu.im_chatroom_edit, menu)
            }
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
    }

    /**
     * Edit sets the flag and complete clears it; any other item leaves the flag as it was, but the
     * menu is still rebuilt and the current mode is sent to the presenter again.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == R.id.menu_edit -> isEditing = true
            item.itemId == R.id.menu_complete -> isEditing = false
        }
        invalidateOptionsMenu()
        presenter.setEditMode(isEditing)
        return super.onOptionsItemSelected(item)
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Typing does nothing, so a search runs only when the query is submitted.
        return false
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        presenter.searchMembers(query)
        // Returning false leaves the SearchView's own submit handling in place after the presenter
        // search.
        return false
    }

    override fun navigateUp() {
        presenter.close()
    }

    fun setMemberCount(countString: String?) {
        // The safe call skips the update when the synthetic view lookup gives null.
        tv_member_count?.text = countString
    }

    fun setupRecyclerView(adapter: MemberAdapter?) {
        recycler_members.layoutManager = LinearLayoutManager(this).apply {
            this.orientation = LinearLayoutManager.VERTICAL
        }
        recycler_members.adapter = adapter
    }

    fun hideMemberCount() {
        tv_member_count?.visibility = View.GONE
    }

    fun setupSearchView() {
        setTitle(R.string.title_chatroom_member_list)
        // search_src_text and search_mag_icon are ids inside the AppCompat SearchView layout, and
        // the cast relies on that inner view being a SearchAutoComplete.
        val searchText = search_member.findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete
        // Dark mode also shrinks the text to 14sp and sets the typed text color; light mode
        // changes only the hint color.
        if (AppConfig.isDarkMode()) {
            searchText.textSize = 14F
            searchText.setHintTextColor(ContextCompat.getColor(this, R.color.zennerel_color_c9))
            searchText.setTextColor(ContextCompat.getColor(this, R.color.zennerel_color_c6))
        } else {
            searchText.setHintTextColor(ContextCompat.getColor(this, R.color.zennerel_color_c4))
        }

        // Center the magnifier icon without any side margins
        val magIcon: ImageView = search_member.findViewById(R.id.search_mag_icon)
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER
        // Both the absolute and the start/end margins are zeroed so that no side margin is left in
        // either layout direction.
        params.leftMargin = 0
        params.marginStart = 0
        params.rightMargin = 0
        params.marginEnd = 0
        magIcon.layoutParams = params

        search_member.setOnQueryTextListener(this)
        // Drops the focus the SearchView may take when the screen opens.
        search_member.clearFocus()
    }

    fun showMemberCount() {
        tv_member_count?.visibility = View.VISIBLE
    }

    /**
     * Only the positive button removes the member; the null cancel listener just dismisses the
     * dialog.
     */
    fun showKickConfirmDialog(member: ChatRoomMember, position: Int) {
        val dialog = AlertDialog.Builder(this)
                .setMessage(R.string.kick_this_person)
                .setPositiveButton(R.string.ok) { _, _ -> presenter.removeMember(member) }
                .setNegativeButton(R.string.cancel, null)
                .create()
        dialog.disableAssistAndAutoFill()
        dialog.show()
    }

    companion object

}
