/*
 * Shows a swipeable full-screen preview of the image paths passed in the "selected_images" extra,
 * opening at the "position" extra, and lets the user delete images from that list. setupPager
 * copies the extra into selectedImages, and the inner adapter reads that same list for its page
 * count and each page's image, so a deletion only has to mutate the list and notify the adapter.
 * Leaving by the back key or the back icon returns whatever list remains as the RESULT_OK result.
 * Tapping any image toggles the top bar.
 */
package me.zennerel.common.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.imageurl.BaseActivity
import app.resources.IdRes
import app.call.common.LayoutRes
import app.download.StorageUtils
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.common_activity_post_preview.*

class PostPreviewActivity : BaseActivity(), ViewPager.OnPageChangeListener {
    // Working copy of the paths, shared with PreviewPagerAdapter and returned from onBackPressed.
    private val selectedImages = ArrayList<String>()
    // Index of the shown page, kept current by onPageSelected and used by the delete button.
    private var currentPosition = 0
    // Starts true so the first toggleTopBar call in onCreate shows the bar rather than hiding it.
    private var topBarHidden = true

    companion object {

    }

    // Replaces the default back handling without calling super: it always finishes with RESULT_OK
    // and the current list, even if nothing was deleted.
    override fun onBackPressed() {
        val intent = Intent()
        intent.putStringArrayListExtra("selected_images", selectedImages)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.common_activity_post_preview)

        toggleTopBar()
        setupPager()
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    @SuppressLint("SetTextI18n")
    override fun onPageSelected(position: Int) {
        currentPosition = position
        updatePageIndex()
    }

    @SuppressLint("SetTextI18n")
    private fun updatePageIndex() {
        // Clamps the one-based label to the list size, e.g. currentPosition 3 with 3 images gives
        // 4, shown as "3 / 3".
        var index = currentPosition + 1
        if (index > selectedImages.size) {
            index = selectedImages.size
        }
        this.tv_index.text = "$index / ${selectedImages.size}"
    }

    @SuppressLint("SetTextI18n")
    private fun setupPager() {
        val selected = this.intent.getStringArrayListExtra("selected_images")
        // A missing or empty list closes the screen before any pager setup, without setting a
        // result.
        if (selected?.size ?: 0 == 0) {
            finish()
            return
        }
        this.selectedImages.addAll(selected)
        this.currentPosition = intent.getIntExtra("position", 0)

        val adapter = PreviewPagerAdapter()
        viewpager_preview.adapter = adapter
        // Keeps up to three pages on each side of the current one alive, so nearby images are not
        // reloaded on every swipe.
        viewpager_preview.offscreenPageLimit = 3
        // The position is set before the listener is attached, so onPageSelected is not called for
        // the opening page; updatePageIndex at the end sets that label instead.
        viewpager_preview.currentItem = currentPosition
        viewpager_preview.addOnPageChangeListener(this)
        iv_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
        iv_delete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (currentPosition < selectedImages.size) {
                    selectedImages.removeAt(currentPosition)
                    adapter.notifyDataSetChanged()
                }
                // Deleting the last image sends the now empty list back through onBackPressed.
                if (selectedImages.size == 0) {
                    onBackPressed()
                    return
                }
                // Staying at the same index lets the following image take the deleted one's slot,
                // e.g. deleting index 1 of 3 shows the former third image as "2 / 2".
                viewpager_preview.currentItem = currentPosition
                tv_index.text = "${currentPosition + 1} / ${selectedImages.size}"
            }
        })

        updatePageIndex()
    }

    // Flips the bar's visibility; translucent status is added only when showing on API 19+, while
    // FLAG_FULLSCREEN is set in both branches.
    private fun toggleTopBar() {
        if (topBarHidden) {
            topBarHidden = false
            fl_topbar.visibility = View.VISIBLE
            if (android.os.Build.VERSION.SDK_INT >= 19) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        } else {
            topBarHidden = true
            fl_topbar.visibility = View.GONE
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    inner class PreviewPagerAdapter: PagerAdapter() {
        /**
         * Reads the live list, so removals in the delete handler shrink the pager once it is
         * notified.
         */
        override fun getCount(): Int = selectedImages.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Inflated without attaching so the view can be added explicitly at index 0 below.
            val view = layoutInflater.inflate(LayoutRes.common_item_album_view_pager, container, false)

            val imageView = view.findViewById<View>(IdRes.album_full_screen_img) as ImageView
            imageView.setBackgroundColor(Color.BLACK)
            imageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    toggleTopBar()
                }
            })
            val imageUrl = selectedImages[position]
            val targetUrl = StorageUtils.getFilePath(imageUrl)
            Glide.with(this@PostPreviewActivity).load(targetUrl).apply(createOptions())
                    .into(imageView)
            container.addView(view, 0)
            return view
        }

        /**
         * instantiateItem returns the page view itself as its key, so identity is the match.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        // Makes the pager rebuild its pages after an image is removed
        override fun getItemPosition(obj: Any): Int = PagerAdapter.POSITION_NONE

        /**
         * Removes the same view that instantiateItem added and returned.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }
}
