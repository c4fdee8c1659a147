/*
 * Dialog that shows the reasons passed to newInstance as a vertical list. After the view is
 * created, the arguments are copied into fields and then the adapter is built from them. Picking a
 * row calls back into the host GreetListActivity and closes the dialog. Selecting position 1
 * instead closes this dialog and asks the host to show its custom dialog. With a host of any other
 * type no callback runs, and at position 1 the dialog also stays open.
 */
package app.im.greeting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.im.chat.LayoutRes
import app.im.chat.StyleRes
import app.im.chat.invite.DissReasonAdapter
import app.imageurl.BaseDialogFragment
import kotlinx.android.synthetic.main.im_dialog_greet_diss.*
import me.zennerel.im.activity.GreetListActivity
import me.zennerel.model.data.setting.Reason

class GreetReasonDialog : BaseDialogFragment() {

  private var userId = 0
  private var source: String? = null
  /**
   * readArguments overwrites this, and the result is null when the reasons key is missing.
   */
  private var reasons: ArrayList<Reason>? = arrayListOf()

  companion object Factory {
    fun newInstance(userId: Int, reasonList: ArrayList<Reason>, source: String?): GreetReasonDialog {
      val instance = GreetReasonDialog()
      instance.arguments = Bundle().also {
        it.putInt("userId", userId)
        it.putString("source", source)
        it.putParcelableArrayList("reasons", reasonList)
      }
      return instance
    }
  }

  fun setContent(des: String?) {
  }

  private fun readArguments() {
    val arguments = arguments
    if (null != arguments) {
      // Falls back to 0 when the key is absent.
      userId = arguments.getInt("userId", 0)
      reasons = arguments.getParcelableArrayList("reasons")
      source = arguments.getString("source")
    }
  }

  private fun setupReasonList() {
    val layoutManager = LinearLayoutManager(context)
    layoutManager.orientation = LinearLayoutManager.VERTICAL
    val recyclerView = rcl_greeting_diss.also { it.layoutManager = layoutManager }
    // Throws if the fragment has no activity, so the list must be built while attached.
    val adapter = DissReasonAdapter(activity ?: throw RuntimeException()) checkHandler@{ position, selected ->
      if (selected && position == 1) {
        activity.let { it ->
          if (it is GreetListActivity) {
            dismissAllowingStateLoss()
            it.showCustomDialog(userId, source)
          }
        }
        return@checkHandler
      }
      activity.let {
        // Covers other rows and a deselected position 1, passing an empty string as the second
        // argument.
        if (it is GreetListActivity) it.sendGreeting(position, "", userId, selected, source)
      }
      dismissAllowingStateLoss()
    }
    tv_cancel_diss.setOnClickListener { dismissAllowingStateLoss() }

    adapter.setData(reasons)
    recyclerView.adapter = adapter
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStyle(STYLE_NORMAL, StyleRes.AnimDialogLoading)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(LayoutRes.im_dialog_greet_diss, container, false)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onStart() {
    super.onStart()
    // Takes 90% of the screen width, so a 1080 px screen gives a 972 px dialog.
    val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
    dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    dialog?.setCanceledOnTouchOutside(true)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Arguments must be read first because the adapter takes the reasons field.
    readArguments()
    setupReasonList()
  }
}
