/*
 * Runs a profile-completion screen that the user cannot leave with Back, collecting a nickname, a
 * gender and a portrait. A CompleteProfilePresenter is created with this activity in onCreate and
 * asked to initialise the view. The activity forwards clicks, saved state, activity results and
 * destruction to it. It also offers public setters for nickname, gender, portrait, submit state
 * and the confirmation dialog, which the presenter can drive. Gender picked in the dialog is
 * written both to the visible label and to presenter.gender.
 */
package me.zennerel.user.account.activity

import android.content.Intent
import android.graphics.Rect
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

import de.hdodenhof.circleimageview.CircleImageView

import app.call.common.AppState
import app.download.CommonUtils
import app.imageurl.BaseActivity
import app.imageurl.ImageOptionsProvider
import app.resources.R
import app.util.disableAssistAndAutoFill
import app.util.setClickInterval

import account.login.phone.CompleteProfilePresenter

import me.zennerel.model.data.user.UserGender

class CompleteUserProfileActivity : BaseActivity() {
  private var presenter: CompleteProfilePresenter? = null
  /**
   * Reused on every ACTION_DOWN in dispatchTouchEvent so no Rect is allocated per touch.
   */
  private var nicknameRect = Rect()
  private var genderChangeDialog: AlertDialog? = null
  private var genderDialog: AlertDialog? = null
  /**
   * Both icons are resolved once at construction from the application context and reused by every
   * setGender call.
   */
  private val femaleIcon = ContextCompat.getDrawable(AppState.getContext(), R.drawable.gender_female)
  private val maleIcon = ContextCompat.getDrawable(AppState.getContext(), R.drawable.gender_male)

  override fun onCreate(savedInstanceState: android.os.Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.user_activity_complete_user_profile)
    // Every later forward uses ?., so calls arriving before this line or after a failed creation
    // are silently skipped.
    presenter = CompleteProfilePresenter(this)
    presenter?.initView()
  }

  override fun showsHomeButton(): Boolean {
    return false
  }

  /**
   * super is not called, so Back never closes the screen; the user only sees the hint toast.
   */
  override fun onBackPressed() {
    showToast(getString(R.string.complete_profile_tips))
  }

  fun initViews() {
    setTitle(R.string.title_complete_user_profile)

    val clear = findViewById<ImageView>(R.id.iv_clear)
    findViewById<EditText>(R.id.et_user_nickname).run {
      // Input is capped at 12 characters; getNickname additionally trims surrounding whitespace on
      // read.
      filters = arrayOf(InputFilter.LengthFilter(12))
      addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
        // Deleting the last character hides the clear icon again, and typing the first one shows
        // it.
        override fun afterTextChanged(s: Editable) {
          if (!s.isNullOrEmpty()) {
            clear.visibility = View.VISIBLE
          } else {
            clear.visibility = View.GONE
          }
        }
      })
    }

    clear.setClickInterval {
      findViewById<EditText>(R.id.et_user_nickname)?.text?.clear()
    }

    findViewById<FrameLayout>(R.id.fl_portrait).setClickInterval {
      presenter?.openAlbum()
    }
    // Submission is requested before the click is tracked, on the same throttled click.
    findViewById<TextView>(R.id.btn_complete).setClickInterval {
      presenter?.submitProfile()
      presenter?.trackNextClick()
    }
    findViewById<RelativeLayout>(R.id.rl_select_user_gender).setClickInterval {
      showGenderDialog()
    }
  }


  fun showPortrait(portrait: String) {
    val iv_add_portrait = findViewById<LinearLayout>(R.id.ll_add_portrait)
    iv_add_portrait.visibility = View.GONE
    val iv_reset_portrait = findViewById<ImageView>(R.id.iv_reset_portrait)
    iv_reset_portrait.visibility = View.VISIBLE
    // Skips the image load when the activity is no longer alive.
    if (isActivityAlive(this)) {
      Glide.with(this)
          .load(portrait)
          .apply(ImageOptionsProvider.Defaults.placeholderOptions(this))
          .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(10, 0)))
          .into(findViewById<CircleImageView>(R.id.civ_portrait))
    }
  }

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    when (event.action and MotionEvent.ACTION_MASK) {
      MotionEvent.ACTION_DOWN -> {
        findViewById<EditText>(R.id.et_user_nickname).getGlobalVisibleRect(nicknameRect)
        // A touch outside the nickname field drops its focus and hides the keyboard
        if (!nicknameRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
          findViewById<EditText>(R.id.et_user_nickname).clearFocus()
          CommonUtils.hideSoftInput(this)
        }
      }
    }
    return super.dispatchTouchEvent(event)
  }

  override fun onSaveInstanceState(outState: android.os.Bundle) {
    super.onSaveInstanceState(outState)
    presenter?.saveInstanceState(outState)
  }

  override fun onRestoreInstanceState(savedInstanceState: android.os.Bundle) {
    super.onRestoreInstanceState(savedInstanceState)
    presenter?.restoreInstanceState(savedInstanceState)
  }

  fun showGenderDialog() {
    // Repeated taps while the dialog is open do not stack a second dialog.
    if (genderDialog?.isShowing == true) return
    genderDialog = AlertDialog.Builder(this).run {
      setTitle("性别选择")
      // Item 0 maps to MALE and item 1 to FEMALE; any other index changes nothing. The labels
      // passed here must equal the ones setGender compares against, or it falls into its reset
      // branch.
      setItems(R.array.gender_list, { _, which ->
        when (which) {
          0 -> {
            setGender("男")
            presenter?.gender = UserGender.MALE.value
          }
          1 -> {
            setGender("女")
            presenter?.gender = UserGender.FEMALE.value
          }
        }
      })
      create()
    }.also {
      it.disableAssistAndAutoFill()
    }
    genderDialog?.show()

  }

  fun showGenderChangeTip() {
    if (genderChangeDialog?.isShowing == true) return
    // Clicking outside cannot dismiss this dialog; confirming registers with the current trimmed
    // nickname, and cancelling only closes it.
    genderChangeDialog = AlertDialog.Builder(this).run {
      setMessage(R.string.gender_can_not_change_tip)
      setPositiveButton("确定", { dialog, which ->
        presenter?.register(getNickname())
      })
      setNegativeButton("取消", null)
      setCancelable(false)
      create()
    }.also {
      it.disableAssistAndAutoFill()
    }
    genderChangeDialog?.show()
  }

  /**
   * Only the two labels used by the gender dialog set an icon, show the label as text and enable
   * submit. Any other value clears the icon, disables submit and is set as the hint.
   */
  fun setGender(gender: String) {
    if (gender == "男") {
      setSubmitEnabled(true)
      findViewById<TextView>(R.id.tv_user_gender).setCompoundDrawablesWithIntrinsicBounds(maleIcon
          ,
          null, null, null)
      findViewById<TextView>(R.id.tv_user_gender).run {
        text = gender
      }
    } else if (gender == "女") {
      setSubmitEnabled(true)
      findViewById<TextView>(R.id.tv_user_gender).setCompoundDrawablesWithIntrinsicBounds(femaleIcon,
          null, null, null)
      findViewById<TextView>(R.id.tv_user_gender).run {
        text = gender
      }
    } else {
      findViewById<TextView>(R.id.tv_user_gender).setCompoundDrawablesWithIntrinsicBounds(null,
          null, null, null)
      setSubmitEnabled(false)
      findViewById<TextView>(R.id.tv_user_gender).run {
        // The hint is only visible while the text is empty; a previously chosen label stays in the
        // text.
        hint = gender
      }
    }
  }

  fun setSubmitEnabled(enabled: Boolean) {
    findViewById<TextView>(R.id.btn_complete).run {
      isEnabled = enabled
    }
  }

  fun getNickname(): String {
    val nickEt = findViewById<EditText>(R.id.et_user_nickname)
    return nickEt.text.toString().trim()
  }

  fun setNickname(nickname: String) {
    findViewById<EditText>(R.id.et_user_nickname).run {
      setText(nickname)
    }
  }


  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    presenter?.onActivityResult(requestCode, resultCode, data)
  }

  override fun onDestroy() {
    // The presenter is released before the activity's own teardown runs.
    presenter?.destroy()
    super.onDestroy()
  }

}
