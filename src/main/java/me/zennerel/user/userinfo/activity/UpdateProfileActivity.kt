/*
 * Acts as the view side of a profile-editing screen. A ProfileEditPresenter, created in onCreate,
 * receives every user action (row clicks, the location switch, dialog choices, the menu, back and
 * navigation, activity and permission results) and calls back into the public setters and show
 * methods here to fill fields and open dialogs. Edit state survives recreation by passing through
 * the presenter's saveState and restoreState. AppConfig.isFlowLabelEnabled() selects between two
 * layouts: tags as separate label views, or a comma-joined text with a large scrolling title that
 * hands over to the toolbar title.
 */
package me.zennerel.user.userinfo.activity

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import kotlinx.android.synthetic.main.user_activity_update_profile.*
import app.imageurl.BaseActivity
import app.util.dip
import app.util.WindowExtensions.disableAssistAndAutoFill
import app.call.common.ChannelUtil.AppConfig
import me.zennerel.user.R
import app.buddy.list.adapter.PhotoUpdateAdapter
import app.friend.list.ProfileEditPresenter

class UpdateProfileActivity : BaseActivity(), NestedScrollView.OnScrollChangeListener {

    /**
     * Assigned in onCreate before initViews; every forwarded call uses ?. so an event arriving
     * while this is null is dropped.
     */
    private var presenter: ProfileEditPresenter? = null

    /**
     * Pixel height of tv_title, recorded once by the layout listener in initViews; it stays 0
     * until the first layout, so until then any positive scroll shows the toolbar title.
     */
    private var titleHeight: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_activity_update_profile)
        presenter = ProfileEditPresenter(this)

        // A non-null bundle means the presenter recovers what saveState wrote instead of fetching
        // the profile again, so unsaved edits survive recreation.
        if (savedInstanceState != null) {
            presenter?.restoreState(savedInstanceState)
        } else {
            presenter?.fetchProfile()
        }

        // Runs after the presenter exists because the listeners installed here forward to it.
        initViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.user_complete, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The presenter adds its edit state to the same bundle that onCreate later hands to
        // restoreState.
        presenter?.saveState(outState)
    }


    fun initViews() {
        setTitle(R.string.edit)
        // Without flow labels the divider is hidden, the large in-content title is shown, the
        // toolbar title starts hidden, and the scroll listener below toggles it.
        if (!AppConfig.isFlowLabelEnabled()) {
            val line: View = findViewById(R.id.line)
            line.setVisibility(View.GONE)
            nestedScrollView.setOnScrollChangeListener(this)
            tv_title.setVisibility(View.VISIBLE)
            toolbar_title.setVisibility(View.GONE)
        }

        // Navigation taps and back presses (onBackPressed) both go through applyGeoSwitch, so
        // leaving the screen follows the same presenter path either way.
        toolbar?.setNavigationOnClickListener { presenter?.applyGeoSwitch() }

        // The listener runs on each change of checked state, including those made by
        // checkLocationSwitch and uncheckLocationSwitch.
        switch_location?.setOnCheckedChangeListener { _, isChecked ->
            presenter?.setLocatingState(isChecked)
        }

        // Remember the height of the large title once it has been laid out
        tv_title.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first means the height is read once, on the first layout
                // pass only.
                tv_title.viewTreeObserver.removeOnGlobalLayoutListener(this)
                titleHeight = tv_title.height
            }
        })
    }

    fun setUserName(userName: String?) {
        tv_user_name?.text = userName
    }

    fun setLocation(location: String?) {
        tv_location?.text = location
    }

    fun setIduetInfo(iduetInfo: String?) {
        tv_iduet_info.text = iduetInfo
    }

    fun setConstellation(constellation: String?) {
        tv_constellation?.text = constellation
    }

    fun setSlogan(s: String?) {
        tv_slogan?.text = s
    }

    /**
     * Null when switch_location is absent from the layout.
     */
    fun isLocationChecked(): Boolean? {
        return switch_location?.isChecked
    }

    fun checkLocationSwitch() {
        switch_location?.isChecked = true
    }

    fun uncheckLocationSwitch() {
        switch_location?.isChecked = false
    }

    fun showReplaceDeleteDialog() {
        // Index 0 picks a replacement photo and index 1 discards the current one; index 2 and
        // dismissing do nothing.
        val dialog = AlertDialog.Builder(this).setTitle("操作")
            .setItems(arrayOf("替换", "删除", "取消")) { _, which ->
                if (which == 0) {
                    presenter?.pickPhoto()
                } else if (which == 1) {
                    presenter?.discardCurrentPhoto()
                }
            }.create()
        // Each dialog goes through this helper before show().
        disableAssistAndAutoFill(dialog)
        dialog.show()
    }

    fun showReplaceDialog() {
        // Only index 0 acts, starting a photo pick.
        val dialog = AlertDialog.Builder(this).setTitle("操作")
            .setItems(arrayOf("替换", "取消")) { _, which ->
                if (which == 0) {
                    presenter?.pickPhoto()
                }
            }.create()
        disableAssistAndAutoFill(dialog)
        dialog.show()
    }

    fun showCurrentLocation() {
        tv_location?.text = "显示当前坐标"
    }

    fun showDatePicker(year: Int, month: Int, date: Int) {
        // DatePickerDialog months are zero-based for both the initial value and the one passed on
        // to setBirthday, so 5 means June.
        val datePickDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, date ->
            presenter?.setBirthday(year, month, date)
        }, year, month, date)
        datePickDialog.show()

    }

    fun setPhotoAdapter(adapter: PhotoUpdateAdapter) {
        // Three-column grid; setHasFixedSize tells RecyclerView that adapter changes do not change
        // its own size.
        val layoutManager = GridLayoutManager(this, 3)
        recycler_photo_list?.layoutManager = layoutManager
        recycler_photo_list?.setHasFixedSize(true)
        recycler_photo_list?.adapter = adapter
    }

    fun showAvatarOptionsDialog() {
        // Index 0 swaps photos to set the avatar, 1 picks a replacement, 2 discards; index 3 does
        // nothing.
        val dialog = AlertDialog.Builder(this).setTitle("操作")
            .setItems(arrayOf("设置为头像", "替换", "删除", "取消")) { _, which ->
                if (which == 0) {
                    presenter?.swapPhotos()
                } else if (which == 1) {
                    presenter?.pickPhoto()
                } else if (which == 2) {
                    presenter?.discardCurrentPhoto()
                }
            }.create()
        disableAssistAndAutoFill(dialog)
        dialog.show()
    }

    fun showDiscardDialog() {
        // The negative button leaves without saving, while the positive one takes the same save
        // path as the complete menu item.
        val dialog = AlertDialog.Builder(this).setMessage("是否放弃修改")
            .setNegativeButton("放弃") { _, _ ->
                presenter?.finishEditing()
            }.setPositiveButton("保存") { _, _ ->
                presenter?.onSaveClicked()
            }.create()
        disableAssistAndAutoFill(dialog)
        dialog.show()
    }

    fun showTags(tags: Array<String>?) {
        if (AppConfig.isFlowLabelEnabled()) {
            // In this mode null or empty tags return early, leaving earlier label views and
            // visibility as they were.
            if (tags.isNullOrEmpty()) {
                return
            }
            ll_lable_all.setVisibility(View.VISIBLE)
            // Clearing first keeps repeated calls from stacking duplicate labels.
            ll_lable_all?.removeAllViews()
            // dip() converts the dp values to pixels for setPadding.
            val padding = dip(8)
            val paddingTop = dip(6)
            for (i in 0 until tags.size) {
                val labelListView = TextView(this)

                labelListView.setPadding(padding, paddingTop, padding, paddingTop)
                val label = "%s".format(tags[i])
                labelListView.text = label
                labelListView.setBackgroundResource(R.drawable.shape_c12_r2_rounded)
                labelListView.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.zennerel_color_c7
                    )
                )
                labelListView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                ll_lable_all.addView(labelListView)
            }
        } else {
            // In text mode an empty list clears the text, unlike label mode.
            if (tags.isNullOrEmpty()) {
                tv_tags.text = ""
                return
            }
            // Tags ["a", "b"] build "# a,# b,"; the substring below drops the last character,
            // giving "# a,# b".
            val tagTextBuffer = StringBuffer()
            tags.forEach {
                val tagStr = "# %s".format(it)
                tagTextBuffer.append(tagStr).append(",")
            }
            // Drop the trailing separator
            tv_tags.text = tagTextBuffer.substring(0, tagTextBuffer.length - 1)
        }
    }

    // Show the toolbar title once the large title has scrolled out of view
    override fun onScrollChange(v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // With titleHeight 80, scrollY 81 shows the toolbar title and 80 hides it.
        if (scrollY > titleHeight) {
            toolbar_title.setVisibility(View.VISIBLE)
        } else {
            toolbar_title.setVisibility(View.GONE)
        }
    }

    override fun click(view: View?) {
        // Ids not listed here are ignored.
        when (view?.id) {
            R.id.v_update_name -> presenter?.editNickname()
            R.id.v_slogan -> presenter?.editMotto()
            R.id.v_tags -> presenter?.editTags()
            R.id.v_constellation -> {
                presenter?.showBirthdayDialog()
            }
            R.id.v_music_see -> presenter?.showAvatarPreview()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.onActivityResultHandled(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The permissions are copied into an Array<String> and passed with the fixed tag
        // "personal_profile".
        presenter?.onRequestPermissionsResult(this, "personal_profile", requestCode, arrayOf(*permissions), grantResults)
    }

    override fun onBackPressed() {
        presenter?.applyGeoSwitch()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_complete -> {
                presenter?.onSaveClicked()
                // Returning true consumes the item so super is not consulted.
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
