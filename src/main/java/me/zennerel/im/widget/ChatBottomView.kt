/*
 * Hosts a bottom panel, inflated from a layout, with two alternative areas: a sticker panel and a
 * multi-content panel, which showStickerPanel and showMultiContentPanel switch between. The
 * sticker area is a three-page ViewPager of StickerPickerFragment pages with indicator buttons.
 * Clicking an indicator moves the pager, and onPageSelected marks the matching indicator as
 * selected. Delete and send clicks go to the SubLabelAdapter listener, and album and red-envelope
 * clicks go to the ChatActionListener. Either listener may be null, in which case its clicks do
 * nothing.
 */
package me.zennerel.im.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import app.im.chat.ChatActionListener
import app.core.im.R
import app.im.chat.SubLabelAdapter
import app.im.greeting.StickerPickerFragment
import androidx.fragment.app.FragmentPagerAdapter

class ChatBottomView : FrameLayout, View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Passed to each sticker page when the pager creates or re-attaches it; it also receives the
     * delete and send clicks.
     */
    private var stickerListener: SubLabelAdapter? = null
    private var multiContentListener: ChatActionListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        initView(context)
    }

    /**
     * Pages read this listener each time the pager instantiates them, restored ones too. Pages
     * already shown keep the listener they had.
     */
    fun setStickerActionListener(l: SubLabelAdapter?) {
        stickerListener = l
    }

    fun setMultiContentActionListener(l: ChatActionListener?) {
        multiContentListener = l
    }

    /**
     * Only the enabled state changes. The click listener set in initView stays attached, but a
     * disabled view does not deliver clicks.
     */
    fun disableSend() {
        findViewById<TextView>(R.id.tv_send_emoji).isEnabled = false
    }

    fun enableSend() {
        findViewById<TextView>(R.id.tv_send_emoji).isEnabled = true
    }

    fun showMultiContentPanel() {
        // This method and showStickerPanel set opposite visibilities on the same two ids, so after
        // either call exactly one panel shows; a missing id is skipped through the safe call.
        findViewById<FrameLayout>(R.id.fl_sticker_panel)?.visibility = View.GONE
        findViewById<FrameLayout>(R.id.fl_multi_content_panel)?.visibility = View.VISIBLE
    }

    fun showStickerPanel() {
        findViewById<FrameLayout>(R.id.fl_sticker_panel)?.visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_multi_content_panel)?.visibility = View.GONE
    }

    override fun onClick(v: View?) {
        // The indicator ids map to pager positions 0, 1 and 2, the same order used by
        // StickerPagerAdapter.getItem and onPageSelected.
        when (v?.id) {
            R.id.ibn_indicator_emoji -> {
                findViewById<ViewPager>(R.id.vp_sticker).currentItem = 0
            }
            R.id.ibn_indicator_gif -> {
                findViewById<ViewPager>(R.id.vp_sticker).currentItem = 1
            }
            R.id.ibn_indicator_zhizhang -> {
                findViewById<ViewPager>(R.id.vp_sticker).currentItem = 2
            }
            R.id.iv_delete_emoji -> {
                stickerListener?.onDeleteClick()
            }
            R.id.tv_send_emoji -> {
                stickerListener?.onSendClick()
            }
            R.id.iv_mode_image -> {
                multiContentListener?.onAlbumClick()
            }
            R.id.iv_mode_red_envelope -> {
                multiContentListener?.onRedEnvelopeClick()
            }
        }
    }


    /**
     * Built on the activity's support FragmentManager, which FragmentPagerAdapter uses to keep
     * fragments by position and reuse them.
     */
    private inner class StickerPagerAdapter constructor(
        fm: FragmentManager,
        private val pageCount: Int
    ) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return pageCount
        }

        override fun getItem(position: Int): Fragment {
            // Positions 0 to 2 pass 1 to 3 to create. Any other position falls back to 1, although
            // getCount limits positions to pageCount.
            val fragment = when (position) {
                0 -> {
                    StickerPickerFragment.create(1)
                }
                1 -> {
                    StickerPickerFragment.create(2)
                }
                2 -> {
                    StickerPickerFragment.create(3)
                }
                else -> StickerPickerFragment.create(1)
            }
            fragment.setStickerActionListener(stickerListener)
            return fragment
        }

        /**
         * FragmentPagerAdapter calls getItem only when the FragmentManager holds no fragment for
         * the position, so a reused fragment never passes through getItem and gets the current
         * listener here instead.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = super.instantiateItem(container, position)
            (item as? StickerPickerFragment)?.setStickerActionListener(stickerListener)
            return item
        }
    }

    /**
     * Only page selection matters to this view, so the scroll callbacks are left empty.
     */
    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    /**
     * Each handled position selects exactly one indicator; a position outside 0 to 2 leaves the
     * indicators unchanged.
     */
    override fun onPageSelected(position: Int) {
        when (position) {
            0 -> {
                findViewById<ImageButton>(R.id.ibn_indicator_emoji).isSelected = true
                findViewById<ImageButton>(R.id.ibn_indicator_gif).isSelected = false
                findViewById<ImageButton>(R.id.ibn_indicator_zhizhang).isSelected = false
            }
            1 -> {
                findViewById<ImageButton>(R.id.ibn_indicator_emoji).isSelected = false
                findViewById<ImageButton>(R.id.ibn_indicator_gif).isSelected = true
                findViewById<ImageButton>(R.id.ibn_indicator_zhizhang).isSelected = false
            }
            2 -> {
                findViewById<ImageButton>(R.id.ibn_indicator_emoji).isSelected = false
                findViewById<ImageButton>(R.id.ibn_indicator_gif).isSelected = false
                findViewById<ImageButton>(R.id.ibn_indicator_zhizhang).isSelected = true
            }
        }
    }

    private fun initView(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.im_layout_bottom_action_panel, this, true)
        // With three pages, a limit of 3 keeps every page alive, so switching tabs does not
        // destroy and re-create them.
        findViewById<ViewPager>(R.id.vp_sticker).offscreenPageLimit = 3
        findViewById<ViewPager>(R.id.vp_sticker).addOnPageChangeListener(this)
        // The fragment manager comes only from an AppCompatActivity context; in any other context
        // the pager gets no adapter and shows no pages.
        if (context is AppCompatActivity) {
            val fm = context.supportFragmentManager
            findViewById<ViewPager>(R.id.vp_sticker).adapter = StickerPagerAdapter(fm, 3)
            findViewById<ViewPager>(R.id.vp_sticker).currentItem = 0
        }
        findViewById<ImageButton>(R.id.ibn_indicator_emoji).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ibn_indicator_gif).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ibn_indicator_zhizhang).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_delete_emoji).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_send_emoji).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_mode_image).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_mode_red_envelope).setOnClickListener(this)
    }
}
