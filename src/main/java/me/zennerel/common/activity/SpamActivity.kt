/*
 * Runs a report screen where the user picks one of four reason icons, may type up to 100
 * characters, may attach a photo and may toggle a block switch. Each choice is handed to
 * ReportPresenter through selectReason, updateContent, pickPhoto and setBlock. The activity itself
 * only keeps the commit button's state right. Any of the first three reasons enables commit at
 * once. The fourth also needs more than four characters of text or a visible photo. Those rules
 * are re-checked whenever the reason, the text or the photo changes. showUserPhoto, hideDeFriend
 * and finishOk are public for code outside this class.
 */
package me.zennerel.common.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.call.base.presenter.ReportPresenter
import app.imageurl.BaseActivity
import app.imageurl.ImageOptionsProvider
import app.util.setEnabledAndAlpha
import app.resources.IdRes as IdResources
import app.call.common.LayoutRes as LayoutResources
import app.call.common.StringResources
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import me.zennerel.model.data.setting.Reason

class SpamActivity : BaseActivity(), View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener{

    companion object

    /**
     * Built lazily with no locking on first use, which is presenter.setup() in onCreate on the
     * main thread.
     */
    private val presenter by lazy(LazyThreadSafetyMode.NONE) { ReportPresenter(this) }
    /**
     * Mirrors the enabled look of tv_commit: every place that calls setEnabledAndAlpha on it also
     * sets this flag, and onClick only commits while it is true.
     */
    private var commitEnabled = false

    /**
     * Order matters: index 0 to 3 are ad, drive, theme and other. This matches the indexes of
     * reasons and getReasonTextId, and index 3 is the reason with the extra text-or-photo rule.
     */
    private var reasonViews = mutableListOf<ImageView>()
    /**
     * Empty until bindReasons runs; its entries are only read when the list holds exactly four.
     */
    private var reasons : List<Reason> = listOf()

    /**
     * setContentView must come first because initViews and bindReasons look up views from that
     * layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutResources.common_activity_spam)
        presenter.setup()
        initViews()
        bindReasons()
    }

    /**
     * Runs once from onCreate, so reasonViews ends up with exactly four entries. Commit starts
     * disabled until a reason is chosen.
     */
    private fun initViews(){
        setTitle(StringResources.title_spam)

        reasonViews.add(findViewById(IdResources.iv_report_user_ad))
        reasonViews.add(findViewById(IdResources.iv_report_user_drive))
        reasonViews.add(findViewById(IdResources.iv_report_user_theme))
        reasonViews.add(findViewById(IdResources.iv_report_user_other))
        findViewById<ImageView>(IdResources.iv_report_user_ad).setOnClickListener(this)
        findViewById<ImageView>(IdResources.iv_report_user_drive).setOnClickListener(this)
        findViewById<ImageView>(IdResources.iv_report_user_theme).setOnClickListener(this)
        findViewById<ImageView>(IdResources.iv_report_user_other).setOnClickListener(this)
        findViewById<ImageView>(IdResources.iv_report_user_add_photo).setOnClickListener(this)
        findViewById<ImageView>(IdResources.iv_report_user_photo).setOnClickListener(this)
        findViewById<ImageView>(IdResources.iv_report_user_delete).setOnClickListener(this)

        findViewById<TextView>(IdResources.tv_commit).setEnabledAndAlpha(false)
        findViewById<TextView>(IdResources.tv_commit).setOnClickListener(this)

        // LengthFilter caps the text at 100 characters, so updateContent never receives more than
        // that.
        findViewById<EditText>(IdResources.et_report_user).filters = arrayOf(InputFilter.LengthFilter(100))
        findViewById<EditText>(IdResources.et_report_user).addTextChangedListener(this)

        findViewById<SwitchCompat>(IdResources.switch_block).setOnCheckedChangeListener(this)
    }

    fun hideDeFriend(){
        findViewById<FrameLayout>(IdResources.fl_de_friend).visibility = View.GONE
    }

    /**
     * Labels are replaced only when the presenter returns exactly four reasons. Otherwise the
     * layout's own texts stay and getReasonTextId falls back to fixed ids.
     */
    private fun bindReasons(){
        reasons = presenter.loadReasons()
        if(reasons.size == 4){
            findViewById<TextView>(IdResources.tv_report_reason_ad).text = reasons[0].desc
            findViewById<TextView>(IdResources.tv_report_reason_car).text = reasons[1].desc
            findViewById<TextView>(IdResources.tv_report_reason_talk).text = reasons[2].desc
            findViewById<TextView>(IdResources.tv_report_reason_other).text = reasons[3].desc
        }
    }

    /**
     * Each branch compares the clicked view with a fresh findViewById lookup. A reason click first
     * updates the icons and the commit state, then passes the reason's id to the presenter.
     */
    override fun onClick(v: View) {
        when(v){
            findViewById<ImageView>(IdResources.iv_report_user_ad) ->{
                selectReasonView(findViewById<ImageView>(IdResources.iv_report_user_ad).id)
                presenter.selectReason(getReasonTextId(0))
            }

            findViewById<ImageView>(IdResources.iv_report_user_drive) -> {
                selectReasonView(findViewById<ImageView>(IdResources.iv_report_user_drive).id)
                presenter.selectReason(getReasonTextId(1))
            }

            findViewById<ImageView>(IdResources.iv_report_user_theme) -> {
                selectReasonView(findViewById<ImageView>(IdResources.iv_report_user_theme).id)
                presenter.selectReason(getReasonTextId(2))
            }

            findViewById<ImageView>(IdResources.iv_report_user_other) -> {
                selectReasonView(findViewById<ImageView>(IdResources.iv_report_user_other).id)
                presenter.selectReason(getReasonTextId(3))
            }

            findViewById<ImageView>(IdResources.iv_report_user_add_photo) -> {
                presenter.pickPhoto()
            }

            findViewById<ImageView>(IdResources.iv_report_user_photo) ->{
                presenter.previewPhoto()
            }

            findViewById<ImageView>(IdResources.iv_report_user_delete) ->{
                resetPhotoViews()
            }

            // The button already looks disabled, but clicks are ignored here unless commitEnabled
            // is true.
            findViewById<TextView>(IdResources.tv_commit) -> {
                if(commitEnabled){
                    presenter.commit()
                }
            }
        }
    }

    /**
     * With four loaded reasons this returns reasons[i].textId; otherwise it returns i+1, so the
     * theme icon (i = 2) sends 3. i is always 0 to 3 from onClick.
     */
    private fun getReasonTextId(i : Int):Int{
        return if(reasons.size == 4) reasons[i].textId else i+1
    }

    /**
     * Leaves exactly one icon selected. Example for the last reason with no photo: text "abcd" (4
     * characters) keeps commit disabled, and "abcde" (5) enables it.
     */
    private fun selectReasonView(viewId : Int){
        for(i in 0 until reasonViews.size){
            reasonViews[i].isSelected = viewId == reasonViews[i].id
        }
        if(viewId != reasonViews[3].id){
            findViewById<TextView>(IdResources.tv_commit).setEnabledAndAlpha(true)
            commitEnabled = true
        }else{
            // the last reason needs more than four characters of text or a photo
            if(findViewById<EditText>(IdResources.et_report_user).text.length > 4
                || findViewById<ImageView>(IdResources.iv_report_user_photo).visibility == View.VISIBLE){

                findViewById<TextView>(IdResources.tv_commit).setEnabledAndAlpha(true)
                commitEnabled = true
            }else{
                findViewById<TextView>(IdResources.tv_commit).setEnabledAndAlpha(false)
                commitEnabled = false
            }
        }
    }

    /**
     * Does nothing once the activity is no longer alive. The add icon is swapped for the preview
     * and delete icons. A photo alone meets the last reason's rule, so commit is enabled if that
     * reason is selected. Glide loads imgUrl with the shared placeholder options and corners
     * rounded by 10 pixels with no margin.
     */
    fun showUserPhoto(imgUrl : String?){
        if(isActivityAlive(this)){
            findViewById<ImageView>(IdResources.iv_report_user_photo).visibility = View.VISIBLE
            findViewById<ImageView>(IdResources.iv_report_user_add_photo).visibility = View.GONE
            findViewById<ImageView>(IdResources.iv_report_user_delete).visibility = View.VISIBLE
            if(reasonViews[3].isSelected){
                findViewById<TextView>(IdResources.tv_commit).setEnabledAndAlpha(true)
                commitEnabled = true
            }
            Glide.with(this@SpamActivity)
                .load(imgUrl)
                .apply(ImageOptionsProvider.placeholderOptions(this@SpamActivity))
                .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(10, 0 )))
                .into(findViewById<ImageView>(IdResources.iv_report_user_photo))
        }
    }

    /**
     * Reverses showUserPhoto's visibility swap. Commit is only disabled when the last reason is
     * selected and the text has under 5 characters. The other reasons never depend on the photo.
     */
    private fun resetPhotoViews(){
        findViewById<ImageView>(IdResources.iv_report_user_add_photo).visibility = View.VISIBLE
        findViewById<ImageView>(IdResources.iv_report_user_photo).visibility = View.GONE
        findViewById<ImageView>(IdResources.iv_report_user_delete).visibility = View.GONE

        if(reasonViews[3].isSelected){
            if(findViewById<EditText>(IdResources.et_report_user).text.length < 5){
                findViewById<TextView>(IdResources.tv_commit).setEnabledAndAlpha(false)
                commitEnabled = false
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    /**
     * Every edit is sent to the presenter. Both checks only matter while the last reason is
     * selected. Length 5 or more enables commit. Length 4 or less disables it, but only if no
     * photo is shown, so deleting text never cancels a photo-backed commit.
     */
    override fun afterTextChanged(s: Editable?) {
        presenter.updateContent(s.toString())
        if(s.toString().length > 4){
            if(reasonViews[3].isSelected){
                findViewById<TextView>(IdResources.tv_commit).setEnabledAndAlpha(true)
                commitEnabled = true
            }
        }
        if(s.toString().length < 5){
            if(reasonViews[3].isSelected &&
                findViewById<ImageView>(IdResources.iv_report_user_photo).visibility == View.GONE){
                findViewById<TextView>(IdResources.tv_commit).setEnabledAndAlpha(false)
                commitEnabled = false
            }
        }
    }

    /**
     * Maps the switch state to 1 when checked and 0 when unchecked.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when(buttonView.id){
            findViewById<SwitchCompat>(IdResources.switch_block).id ->{
                if(isChecked){
                    presenter.setBlock(1)
                }else{
                    presenter.setBlock(0)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded after super so the presenter sees every activity result this screen receives.
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    fun finishOk(){
        // Reports success to the caller with an empty Intent carrying no extras.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }
}
