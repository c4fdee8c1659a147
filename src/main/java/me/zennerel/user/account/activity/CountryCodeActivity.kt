/*
 * Shows a country-code picker built on an expandable list grouped under the SORT_KEYS letters,
 * with a search box and a tappable letter index bar. onCreate creates a CountryCodePresenter and
 * wires listeners, then asks it to load codes. bindAdapter installs the adapter, expands every
 * group and builds the bar. After layout the bar's measured height is split evenly among the
 * groups, so a touch's y position maps to a group index. Child taps and search text go to the
 * presenter, and selectChild lets a chosen entry be scrolled into view.
 */
package me.zennerel.user.account.activity

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.download.CommonUtils
import app.imageurl.BaseActivity
import app.resources.R

import account.login.phone.CountryCodePresenter
import account.switcher.CountryCodeAdapter

class CountryCodeActivity : BaseActivity(), View.OnTouchListener,
    ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener,
    AbsListView.OnScrollListener {

  /**
   * Set only in bindAdapter; until then it stays 0.
   */
  private var groupCount = 0;
  private var presenter: CountryCodePresenter? = null
  /**
   * Stays 0 until the post in buildSortKeyBar runs, and onTouch ignores every touch while it is 0.
   */
  private var sortKeyHeight: Int = 0

  override fun onCreate(savedInstanceState: android.os.Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.user_activity_phone_code)
    setTitle(R.string.title_country_code)
    presenter = CountryCodePresenter(this)
    initListeners()
  }


  fun initListeners() {
    findViewById<LinearLayout>(R.id.ll_sort_key_container).setOnTouchListener(this)
    findViewById<ExpandableListView>(R.id.lv_content).setGroupIndicator(null)
    findViewById<ExpandableListView>(R.id.lv_content).setOnGroupClickListener(this)
    findViewById<ExpandableListView>(R.id.lv_content).setOnChildClickListener(this)
    findViewById<ExpandableListView>(R.id.lv_content).setOnScrollListener(this)
    findViewById<EditText>(R.id.et_search).addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable) {

      }

      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

      }

      // Empty text and text made only of characters up to the space code are ignored, so clearing
      // the field triggers no search.
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (TextUtils.isEmpty(s)) {
          return
        }
        val text = s.toString()
        // Search with the untrimmed text, but only when it holds more than blanks
        if (!TextUtils.isEmpty(text.trim { it <= ' ' })) {
          presenter?.searchCountry(text)
        }
      }
    })
    // Loading starts only after all list and search listeners are attached.
    presenter?.loadCountryCodes()
  }

  fun bindAdapter(adapter: CountryCodeAdapter) {
    // The group count comes from SORT_KEYS, not from the adapter, so touch mapping always uses 22
    // equal slots.
    groupCount = SORT_KEYS.size
    findViewById<ExpandableListView>(R.id.lv_content).setAdapter(adapter)
    // Every group is expanded up front, and onGroupClick consumes group taps so they stay
    // expanded.
    SORT_KEYS.indices.forEach { position ->
      findViewById<ExpandableListView>(R.id.lv_content).expandGroup(position)
    }
    buildSortKeyBar(SORT_KEYS)
  }

  fun buildSortKeyBar(sortKeys: Array<String>) {
    findViewById<LinearLayout>(R.id.ll_sort_key_container).removeAllViews()
    sortKeys.forEach { sort ->
      val sortTxt = TextView(this@CountryCodeActivity)
      sortTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
      sortTxt.setTextColor(ContextCompat.getColor(this@CountryCodeActivity,
          R.color.user_country_code_sort_key))
      sortTxt.text = sort
      val param = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT)
      // Weight 1 on each key spreads them evenly along the bar, matching the equal slot height
      // onTouch assumes.
      param.weight = 1f
      sortTxt.layoutParams = param
      findViewById<LinearLayout>(R.id.ll_sort_key_container).addView(sortTxt)
    }

    // Posted so measuredHeight is read after the container has been laid out with its new
    // children.
    findViewById<LinearLayout>(R.id.ll_sort_key_container).post {
      sortKeyHeight = findViewById<LinearLayout>(R.id.ll_sort_key_container).measuredHeight
    }
  }

  override fun onDestroy() {
    presenter?.destroy()
    super.onDestroy()
  }

  override fun finish() {
    // The keyboard is hidden before the activity finishes.
    CommonUtils.hideSoftInputForView(this.findViewById(R.id.et_search), this@CountryCodeActivity)
    super.finish()
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouch(v: View, motionEvent: MotionEvent): Boolean {
    if (sortKeyHeight == 0) {
      return true
    }

    // Example: a 440 px bar with 22 keys gives itemHeight 20, so a touch at y = 45 yields position
    // 2, the "C" group.
    val itemHeight = sortKeyHeight / groupCount
    val m = motionEvent as MotionEvent
    val position = (m.y / itemHeight).toInt()
    // Down and move both jump to the touched group, so dragging along the bar scrolls
    // continuously; up does nothing.
    when (m.action and MotionEvent.ACTION_MASK) {
      MotionEvent.ACTION_DOWN -> {
        if (position >= 0 && groupCount > position) {
          findViewById<ExpandableListView>(R.id.lv_content).setSelectedGroup(position)
        }
      }

      MotionEvent.ACTION_UP -> {
      }

      MotionEvent.ACTION_MOVE -> {
        if (position >= 0 && groupCount > position) {
          findViewById<ExpandableListView>(R.id.lv_content).setSelectedGroup(position)
        }
      }
    }
    // Every touch on the bar is consumed, including those ignored above.
    return true
  }

  override fun onGroupClick(parent: ExpandableListView, v: View, groupPosition: Int, id: Long):
      Boolean {
    return true
  }

  override fun onChildClick(parent: ExpandableListView,
                            v: View,
                            groupPosition: Int,
                            childPosition: Int,
                            id: Long): Boolean {
    // The tap is consumed here, and the presenter decides what selecting that child means.
    presenter?.selectCountry(groupPosition, childPosition)
    return true
  }

  fun selectChild(groupPosition: Int, childPosition: Int) {
    findViewById<ExpandableListView>(R.id.lv_content).setSelectedChild(groupPosition, childPosition,
        true)
  }

  override fun onScroll(view: AbsListView,
                        firstVisibleItem: Int,
                        visibleItemCount: Int,
                        totalItemCount: Int) {

  }

  override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
    when (scrollState) {
      AbsListView.OnScrollListener.SCROLL_STATE_IDLE -> {
      }
      // The keyboard is hidden as soon as the user starts dragging the list.
      AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL -> {
        CommonUtils.hideSoftInputForView(this.findViewById(R.id.et_search), this@CountryCodeActivity)
      }
    }
  }

  companion object {
    /**
     * Some letters, such as I, O, U and V, are absent; this array's length (22) fixes groupCount
     * and the bar's slots.
     */
    val SORT_KEYS = arrayOf("A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P",
        "Q", "R", "S", "T", "W", "X", "Y", "Z")
  }
}
