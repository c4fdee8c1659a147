/*
 * Lets the user pick images from the device's shared image store and returns their paths. Once
 * read permission is granted, queryFolders runs on an io thread and groups every image row into
 * folders. onFolderSelected puts one folder on a four-column grid through MultiPickAdapter, which
 * owns the selection. Selections carry over between folders because each new adapter gets the
 * previous one's selectedPaths, and the preview round trip can replace them before Done hands them
 * to finishWith.
 */
package me.zennerel.common.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.BaseActivity
import app.ui.adapter.AlbumFolderAdapter
import app.ui.adapter.MultiPickAdapter
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import me.obvenia.obvenia.R
import me.zennerel.model.data.media.AlbumImage
import java.io.File

/**
 * 相册: picks up to "max_select" images from the device's pictures, by folder. The chosen file
 * paths go back as RESULT_OK with "album_result"; a preview (PostPreviewActivity) may drop some
 * of them first.
 */
class AlbumCompatActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    /**
     * Index 0 is always the all-images folder, followed by one folder per directory.
     */
    private val folders = ArrayList<AlbumImage>()
    /**
     * Backs the grid; refilled in place on every folder switch and read by index when a preview is
     * requested.
     */
    private val shownImages = ArrayList<String>()
    private var maxSelect = 1
    private var imageAdapter: MultiPickAdapter? = null

    /**
     * Resolved only on the main thread after setContentView, hence the unsynchronised lazy.
     */
    private val imageList: RecyclerView by lazy(LazyThreadSafetyMode.NONE) { findViewById<RecyclerView>(R.id.rv_album_images) }
    private val folderList: RecyclerView by lazy(LazyThreadSafetyMode.NONE) { findViewById<RecyclerView>(R.id.rv_album_folders) }
    private val folderView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tv_album_folder) }
    private val doneView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tv_album_done) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_activity_album)
        // A missing or non-positive extra gives 1, so at least one image can be picked.
        maxSelect = intent.getIntExtra("max_select", 1).coerceAtLeast(1)
        imageList.layoutManager = GridLayoutManager(this, 4)
        folderList.layoutManager = LinearLayoutManager(this)
        folderView.setOnClickListener {
            folderList.visibility = if (folderList.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        doneView.setOnClickListener {
            val chosen = imageAdapter?.selectedPaths
            // With nothing chosen the tap does nothing, matching the disabled state updateDone
            // sets.
            if (!chosen.isNullOrEmpty()) finishWith(chosen)
        }
        // Starts with the plain label and a disabled button before any image is loaded.
        updateDone(0)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadImages()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_STORAGE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_STORAGE) return
        // A denied or cancelled request (empty results) closes the screen, since nothing can be
        // listed.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages()
        } else {
            showToast("需要存储权限才能选择图片")
            finish()
        }
    }

    override fun onDestroy() {
        // Disposed first so a query still running on the io thread cannot deliver into a destroyed
        // screen.
        disposables.dispose()
        super.onDestroy()
    }

    /** The device's images, newest first, as one "all" folder followed by one per directory. */
    private fun loadImages() {
        disposables.add(Observable.fromCallable { queryFolders() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    folders.clear()
                    folders.addAll(result)
                    folderList.adapter = AlbumFolderAdapter(this, folders)
                    // Opens the all-images folder first; a store with no images still yields that
                    // one empty folder.
                    folders.firstOrNull()?.let { onFolderSelected(it) }
                }, {
                    showToast("读取相册失败")
                }))
    }

    private fun queryFolders(): List<AlbumImage> {
        val all = AlbumImage(getString(R.string.common_album_all))
        val byDir = LinkedHashMap<String, AlbumImage>()
        contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA),
                null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC")?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows without a path, or whose path has no parent directory, are skipped and land
                // in no folder.
                val path = cursor.getString(0) ?: continue
                val dir = File(path).parentFile ?: continue
                all.childs.add(path)
                // The first path seen for a directory becomes its cover, and with the newest-first
                // sort that is its newest image. For example, rows /a/x, /b/y, /a/z give all [x,
                // y, z], a [x, z] and b [y], with covers x and y, in the folder order all, a, b.
                val folder = byDir.getOrPut(dir.absolutePath) { AlbumImage(dir.name, path) }
                folder.childs.add(path)
            }
        }
        // Set after the loop because the all folder is created before any row is read; it stays
        // null when no image was found.
        all.topImagePath = all.childs.firstOrNull()
        return listOf(all) + byDir.values
    }

    /** Shows the folder's images; the images already chosen stay chosen. */
    fun onFolderSelected(folder: AlbumImage) {
        folderList.visibility = View.GONE
        folderView.text = folder.folderName
        shownImages.clear()
        shownImages.addAll(folder.childs)
        // Carries the old adapter's selection into the new one, so picks made in other folders
        // still count against maxSelect.
        val adapter = MultiPickAdapter(this, shownImages, imageAdapter?.selectedPaths, maxSelect)
        adapter.setonImageSelectedListener(object : MultiPickAdapter.OnImageSelectedListener {
            override fun onSelectionChanged(count: Int) {
                updateDone(count)
            }

            override fun onPreviewRequested(index: Int) {
                previewSelection(index)
            }
        })
        imageAdapter = adapter
        imageList.adapter = adapter
    }

    private fun previewSelection(index: Int) {
        val adapter = imageAdapter ?: return
        // Nothing chosen yet: the tapped image is previewed alone.
        val images = if (adapter.selectedPaths.isEmpty()) arrayListOf(shownImages[index]) else ArrayList(adapter.selectedPaths)
        // The preview returns under the same key the paths it kept.
        val intent = Intent(this, PostPreviewActivity::class.java)
        intent.putStringArrayListExtra("selected_images", images)
        startActivityForResult(intent, REQUEST_PREVIEW)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PREVIEW || resultCode != Activity.RESULT_OK) return
        // A result without the list leaves the selection as it was.
        val kept = data?.getStringArrayListExtra("selected_images") ?: return
        val adapter = imageAdapter ?: return
        // Only chosen images can be dropped in the preview; a lone previewed image stays unchosen.
        if (adapter.selectedPaths.isEmpty()) return
        // The grid is redrawn and the count refreshed so the ticks and the done label match the
        // kept list; for example, 3 chosen with 1 dropped gives 2.
        adapter.replaceSelectedPaths(kept)
        adapter.notifyDataSetChanged()
        updateDone(kept.size)
    }

    private fun updateDone(count: Int) {
        // For example, 2 picked with a limit of 9 gives the done label followed by (2/9).
        doneView.text = if (count == 0) getString(R.string.common_album_done) else "${getString(R.string.common_album_done)}($count/$maxSelect)"
        doneView.isEnabled = count > 0
    }

    private fun finishWith(paths: ArrayList<String>) {
        val data = Intent()
        // Copied, so the returned list does not share the adapter's list.
        data.putStringArrayListExtra("album_result", ArrayList(paths))
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    companion object {
        /**
         * The two codes only need to differ so the result callbacks can tell their requests apart.
         */
        private const val REQUEST_STORAGE = 2305
        private const val REQUEST_PREVIEW = 9002
    }
}
