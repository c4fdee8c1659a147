/*
 * Shows a list of image URLs or local paths in a full-screen swipeable pager, with an optional
 * title bar, a "current/total" indicator and a save button. The intent extras "urls", "position",
 * "title", "showIndicator" and "readDestroy" drive it, and a missing "urls" finishes the activity
 * at once. In read-destroy mode the window is secure, saving is hidden and each page loads blurred
 * under a shade. Holding a finger down for 500 ms reveals the sharp image; releasing, or a
 * 3-second timer, then sets an OK result carrying the message ID and finishes. Saving copies a
 * local file or downloads a remote one into the image folder, and the subscriptions are held in a
 * set that onDestroy disposes.
 */
package me.zennerel.common.activity

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.imageurl.BaseActivity
import app.imageurl.ImageOptionsProvider
import app.call.common.R
import app.rx.SchedulerProvider
import app.download.FileDownloader
import app.download.FileNames
import app.download.StorageUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import jp.wasabeef.glide.transformations.BlurTransformation
import me.zennerel.common.widget.TouchImageView
import java.io.File

class ImagePagerActivity : BaseActivity() {

  /**
   * Set once from the intent in onCreate; the adapter reads it to choose blurred loading over
   * plain loading.
   */
  private var readDestroy = false
  /**
   * Becomes true only once a long press has revealed the sharp image; back press and finger
   * release check it to decide between the OK result and cancelling.
   */
  private var readDestroyReady = false
  /**
   * Echoed back in the result; stays empty unless readDestroy is on.
   */
  private var readDestroyMessageId = ""
  /**
   * Shared by the adapter, the indicator text and saveCurrentImage, which indexes it with the
   * pager's current item.
   */
  private val urlList = ArrayList<String>()
  /**
   * Collects the download and copy subscriptions so onDestroy can dispose of them together.
   */
  private val disposables = CompositeDisposable()

  /**
   * The OK result is reported only after the content was revealed, otherwise the caller sees
   * RESULT_CANCELED; setResult runs before super so the finishing activity delivers it.
   */
  override fun onBackPressed() {
    if (readDestroyReady) {
      sendReadDestroyResult()
    } else {
      setResult(Activity.RESULT_CANCELED)
    }
    super.onBackPressed()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    readDestroy = intent.getBooleanExtra("readDestroy", false)
    if (readDestroy) {
      // FLAG_SECURE blocks screenshots and screen recording of the window while the content is
      // viewable.
      window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
      readDestroyMessageId = intent.getStringExtra("readDestroyMessageID")
    }
    setContentView(R.layout.common_activity_image_pager)

    findViewById<ImageView>(R.id.iv_back).setOnClickListener({
      setResult(Activity.RESULT_CANCELED)
      finish()
    })

    // With no "urls" there is nothing to page, so onCreate finishes and returns here.
    val urls = intent.getStringArrayListExtra("urls") ?: return finish()

    urlList.addAll(urls)
    val title = intent.getStringExtra("title")
    // With no title, the back arrow is hidden too, so leaving relies on the system back action.
    if (title.isNullOrEmpty()) {
      findViewById<TextView>(R.id.tv_title).visibility = View.GONE
      findViewById<ImageView>(R.id.iv_back).visibility = View.GONE
    } else {
      findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
      findViewById<TextView>(R.id.tv_title).text = title
      findViewById<ImageView>(R.id.iv_back).visibility = View.VISIBLE
    }

    // A position saved by onSaveInstanceState overrides the intent extra, so recreation keeps the
    // current page.
    var position = intent.getIntExtra("position", 0)
    if (savedInstanceState != null) {
      position = savedInstanceState.getInt("position")
    }
    if (intent.getBooleanExtra("showIndicator", true)) {
      // The initial text is set only for more than one image, for example position 0 of 3 gives
      // "1/3"; onPageSelected updates it on every page change.
      if (urlList.size > 1) {
        findViewById<TextView>(R.id.tv_indicator).text = "%d/%d".format(position + 1, urlList.size)
      }
    } else {
      findViewById<TextView>(R.id.tv_indicator).visibility = View.GONE
    }

    findViewById<ViewPager>(R.id.viewpager).adapter = ImagePagerAdapter(urlList)
    findViewById<ViewPager>(R.id.viewpager).currentItem = position
    findViewById<ViewPager>(R.id.viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {
      }

      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
      }

      override fun onPageSelected(position: Int) {
        findViewById<TextView>(R.id.tv_indicator).text = "%d/%d".format(position + 1, urlList.size)
      }
    })

    if (readDestroy) {
      // 阅后即焚
      findViewById<ImageView>(R.id.iv_save_image).visibility = View.GONE
    } else {
      findViewById<ImageView>(R.id.iv_save_image).setOnClickListener {
        // 保存图片
        saveCurrentImage()
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    disposables.dispose()
  }

  /**
   * Stored under "position" for onCreate to restore.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    val pager = findViewById<ViewPager>(R.id.viewpager)
    outState.putInt("position", pager.currentItem)
  }

  /**
   * Creates one page view per URL on demand; the returned view itself serves as the page key.
   */
  inner class ImagePagerAdapter constructor(private val images: List<String>) : PagerAdapter() {

    private val inflater: LayoutInflater = this@ImagePagerActivity.layoutInflater

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
      // The key is the view returned by instantiateItem, so the cast holds.
      container.removeView(obj as View)
    }

    override fun getCount(): Int {
      return images.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
      val view = inflater.inflate(R.layout.common_item_pager_image, container, false)
      val imageView = view.findViewById<View>(R.id.image) as TouchImageView
      val url = images[position]
      if (readDestroy) {
        // 阅后即焚，加载原图后模糊处理
        val shade = view.findViewById<View>(R.id.fl_read_destroy_shade) as FrameLayout
        val shadeText = view.findViewById<View>(R.id.tv_shade) as TextView
        shade.visibility = View.VISIBLE
        // Loads the image blurred (radius 20, sampling 3) with the shade visible over it; the
        // sharp version is loaded only when the reveal runnable fires.
        Glide
          .with(imageView.context)
          .load(url)
          .apply(ImageOptionsProvider.Defaults.placeholderOptions(this@ImagePagerActivity))
          .transform(BlurTransformation(20, 3))
          .listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
              shadeText.text = "加载失败"
              // Returning false lets Glide still apply its normal failure handling to the view.
              return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
              // Skips wiring the touch handling when the activity is already closing.
              if (isFinishing) {
                return false
              }
              shadeText.text = "长按显示内容"

              // Each newly ready image resets the reveal state, which all pages share.
              readDestroyReady = false

              // When it runs, the page is marked revealed, the image is reloaded without blur, the
              // shade is hidden, and a 3000 ms timer reports the result and finishes.
              val runnable = object : Runnable {
                override fun run() {
                  readDestroyReady = true
                  Glide.with(imageView.context)
                    .load(url)
                    .apply(ImageOptionsProvider.Defaults.placeholderOptions(this@ImagePagerActivity))
                    .into(imageView)
                  shade.visibility = View.GONE

                  shade.postDelayed(object : Runnable {
                    override fun run() {
                      sendReadDestroyResult()
                      finish()
                    }
                  }, 3000)
                }
              }

              // 长按显示原图
              imageView.setOnTouchStateListener(object : TouchImageView.OnTouchStateListener {
                override fun onTouchDown() {
                  // A press starts the 500 ms reveal countdown.
                  imageView.postDelayed(runnable, 500)
                }

                // Releasing after the reveal ends viewing at once; releasing earlier cancels the
                // pending reveal, so a short tap never shows the content.
                override fun onTouchUp() {
                  if (readDestroyReady) {
                    sendReadDestroyResult()
                    finish()
                  } else {
                    imageView.removeCallbacks(runnable)
                  }
                }
              })
              // Returning false lets Glide put the blurred drawable into the view as usual.
              return false
            }

          })
          .into(imageView)
      } else {
        // 普通显示图片
        Glide
          .with(imageView.context)
          .load(url)
          .apply(ImageOptionsProvider.Defaults.placeholderOptions(this@ImagePagerActivity))
          .into(imageView)
      }
      container.addView(view, 0)
      return view
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
      return view == obj
    }

  }

  /**
   * Only sets the result; the callers then finish so it is delivered.
   */
  private fun sendReadDestroyResult() {
    val data = Intent()
    data.putExtra("readDestroyMessageID", readDestroyMessageId)
    setResult(Activity.RESULT_OK, data)
  }

  private fun saveCurrentImage() {
    // A string starting with "http" is downloaded; anything else is treated as a local file path.
    var url = urlList[findViewById<ViewPager>(R.id.viewpager).currentItem]
    if (url.startsWith("http")) {
      val files = arrayOfNulls<File>(1)
      // Glide is asked for a cached file of the image; if files[0] holds a non-empty existing file
      // at the check, that file is copied instead of downloading.
      Glide.with(this)
        .asFile()
        .load(url)
        .into(object : SimpleTarget<File>() {
          override fun onResourceReady(resource: File, transition: Transition<in File>?) {
            files[0] = resource
          }
        })
      if (files[0] != null && files[0]!!.exists() && (files[0]?.length() ?: 0) > 0) {
        saveFile(files[0])
        return
      }

      // 保存网络图片到相册
      showToast("正在保存...")
      val folder = StorageUtils.imageDir()
      // The target name comes from FileNames.fileName(url) plus ".jpg".
      val targetFile = File(folder, "%s.jpg".format(FileNames.fileName(url)))
      FileDownloader
        .downloadToFile(url, targetFile)
        .subscribe(object : Observer<String> {
          override fun onSubscribe(d: Disposable) {
            disposables.add(d)
          }

          override fun onNext(t: String) {
            showToast("成功保存到相册")
            // The emitted value is treated as the saved file's path and handed to the media
            // scanner so the gallery lists it.
            sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + t)))
          }

          override fun onError(e: Throwable) {
            showToast("保存失败")
          }

          override fun onComplete() {
          }
        })
    } else {
      // 保存本地大图到相册
      saveFile(File(url))
    }
  }

  /**
   * A missing source fails with a toast, and a non-empty file with the same derived name in the
   * image folder stops the copy.
   */
  private fun saveFile(file: File?) {
    if (file == null || !file.exists()) {
      showToast("保存失败")
      return
    }
    showToast("正在保存...")
    val folder = StorageUtils.imageDir()
    val targetFile = File(folder, "%s.jpg".format(FileNames.fileName(file.absolutePath)))
    if (targetFile.exists() && targetFile.length() > 0) {
      showToast("图片已存在" + targetFile.absolutePath)
      return
    }

    var sourpath = file.absolutePath
    var sourceFile = file
    // A path that contains "file:/", for example "/file:/storage/emulated/0/a.jpg", is cut from
    // "/storage" on to "/storage/emulated/0/a.jpg"; without "/storage" the file is used unchanged.
    if (sourpath.contains("file:/")) {
      val index = sourpath.indexOf("/storage")
      if (index >= 0) {
        sourceFile = File(sourpath.substring(index))
      }
    }

    // The copy runs on the io scheduler; a false result shows no toast, and an error shows the
    // failure toast.
    val d = StorageUtils
      .copyFile(sourceFile, targetFile)
      .subscribeOn(SchedulerProvider.io())
      .subscribe({
        if (it) {
          sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + targetFile.absolutePath)))
          showToast("成功保存到相册")
        }
      }, {
        showToast("保存失败")
      })
    disposables.add(d)
  }

  companion object
}
