/*
 * Runs the launch flow by handing it to a LaunchPresenter. onCreate starts the presenter, and
 * permission results are forwarded to it. The presenter calls back into the public show* methods
 * to put up permission rationale dialogs or a full-screen image. Each rationale dialog's confirm
 * goes back to the presenter, while cancel finishes the activity. The presenter is destroyed in
 * finish and again in onDestroy, so its destroy runs on both paths.
 */
package me.obvenia.obvenia.activity.kt

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide

import java.io.File

import me.obvenia.obvenia.R
import me.obvenia.obvenia.presenter.kt.LaunchPresenter
import me.obvenia.obvenia.widget.PermissionDialog
import me.obvenia.obvenia.widget.ActionDialog

class LaunchActivity : BaseActivity() {

    /**
     * Built while the activity's fields are initialised, before onCreate, so the presenter holds
     * the activity before any content view exists.
     */
    val presenter = LaunchPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.start()
    }

    override fun onDestroy() {
        presenter.destroy()
        super.onDestroy()
    }

    override fun finish() {
        presenter.destroy()
        super.finish()
    }

    /**
     * super is not called; the request code and grant results go unchanged to the presenter, which
     * decides the next step.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun showPermissionDialog() {
        val d = PermissionDialog.newBuilder().setImage(R.drawable.img_permission_dialog).build()
        d.b(false)
        d.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(v: View?) {
                d.a()
                presenter.onPermissionDialogClick()
            }
        })
        showDialog(d)
    }

    fun showStoragePermissionDialog() {
        val d = ActionDialog.newBuilder().setTitle(getString(R.string.permission_dialog_title))
                .setMessage(getString(R.string.permission_storage_rationale))
                .setConfirmText(getString(R.string.permission_dialog_confirm))
                .build()
        d.b(false)
        // Confirm hands control back to the presenter. Cancel finishes the activity, which also
        // destroys the presenter through the finish override.
        d.setOnClickListener(object : ActionDialog.ConfirmDialogListener {
            override fun onConfirm(v: Boolean) {
                presenter.onStorageRationaleConfirm()
            }

            override fun onCancel(v: Boolean) {
                finish()
            }
        })
        showDialog(d)
    }

    fun showPhoneStatePermissionDialog() {
        val d = ActionDialog.newBuilder().setTitle(getString(R.string.permission_dialog_title))
                .setMessageWithGravity(getString(R.string.permission_phone_state_rationale), Gravity.LEFT)
                .setConfirmText(getString(R.string.permission_dialog_confirm))
                .build()
        d.b(false)
        d.setOnClickListener(object : ActionDialog.ConfirmDialogListener {
            override fun onConfirm(v: Boolean) {
                presenter.onPhoneStateRationaleConfirm()
            }

            override fun onCancel(v: Boolean) {
                finish()
            }
        })
        showDialog(d)
    }

    /**
     * A public entry point that simply reruns the presenter's permission check.
     */
    fun requestPermissions() {
        presenter.checkPermissions()
    }

    fun showImage(file: File) {
        // MATCH_PARENT in both directions with CENTER_CROP fills the container. When the image's
        // aspect ratio differs, its edges are cropped rather than letterboxed.
        val iv = ImageView(this).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); scaleType = android.widget.ImageView.ScaleType.CENTER_CROP }
        iv.setOnClickListener { presenter.onImageClick() }
        addSubView(iv)
        // Glide loads the file asynchronously. The presenter is told right after the load is
        // queued, not once the bitmap is drawn.
        Glide.with(this).load(file).into(iv)
        notifyImageShown()
    }

    private fun notifyImageShown() {
        presenter.onImageShown()
    }
}
