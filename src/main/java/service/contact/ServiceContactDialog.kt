/*
 * Shows a dialog of customer-service contacts and carries out the one the user picks.
 * onViewCreated reads the JSON saved under the preference key "serviceContact", falls back to the
 * bundled asset service.json when that is empty, parses it with Gson into ServiceContactList and
 * gives its contactWay entries to ServiceContactAdapter. A tapped entry goes to handleContact,
 * which dials, opens a link or copies text by operateType and then dismisses the dialog.
 * ProblemRepository reads the same preference key to supply the list outside the dialog.
 */
package service.contact

import account.switcher.ServiceContactAdapter
import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.download.PermissionUtils
import app.call.common.AppState
import app.download.PreferenceStore
import app.resources.IdRes
import app.resources.LayoutIds
import app.resources.StyleIds
import app.ui.recording.SpacingItemDecoration
import app.ui.recording.ToastUtils
import app.util.dip
import com.google.gson.Gson
import com.google.gson.JsonParseException
import me.zennerel.model.data.setting.ServiceContact
import me.zennerel.model.data.setting.ServiceContactList
import java.io.ByteArrayOutputStream
import java.io.IOException

class ServiceContactDialog : DialogFragment() {

    /**
     * Stays null if context is null in onViewCreated, in which case the RecyclerView gets a null
     * adapter and shows nothing.
     */
    private var contactAdapter: ServiceContactAdapter? = null

    /**
     * 复制到剪贴板
     */
    private fun copyToClipboard(content: String?) {
        // Blank content returns before touching the clipboard; otherwise the toast shows even when
        // the clipboard service could not be obtained.
        if (content.isNullOrEmpty()) {
            return
        }
        val cm: ClipboardManager? = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val clipData = ClipData.newPlainText("text", content)
        cm?.setPrimaryClip(clipData)
        ToastUtils.show(activity, "已为你复制到剪切板", Toast.LENGTH_SHORT)
    }

    /**
     * 通过网址打开链接
     */
    private fun openLink(content: String?) {
        if (content.isNullOrEmpty()) {
            return
        }
        val action = Intent(Intent.ACTION_VIEW, Uri.parse(content))
        action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(action)
    }

    /**
     * 加载默认[service.json]
     */
    private fun loadDefaultContacts(): String {
        // Reads the asset in 1024-byte chunks until read returns -1, then decodes the bytes with
        // the platform default charset. A missing asset manager or any IOException yields an empty
        // string.
        try {
            val assetManager = context?.assets
            val inputStream = assetManager?.open("service.json") ?: return ""
            val stream = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var length: Int
            while (true) {
                length = inputStream.read(buffer)
                if (length == -1) {
                    break
                }
                stream.write(buffer, 0, length)
            }
            val contents = stream.toString()
            stream.close()
            inputStream.close()
            return contents
        } catch (ignore: IOException) {
        }
        return ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Style 0 is DialogFragment.STYLE_NORMAL, combined with the custom AnimDialogLoading
        // theme.
        setStyle(0, StyleIds.AnimDialogLoading)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutIds.user_settings_dialog_service_contact, container, false)
    }

    override fun onStart() {
        super.onStart()
        //自定定义Dialog宽高
        val dm: DisplayMetrics = resources.displayMetrics
        // Width is 80% of the screen width, e.g. 1080 px gives 864 px, and height wraps the
        // content; this runs in onStart because the dialog window exists by then.
        val dialogWidth = (dm.widthPixels.times(0.8)).toInt()
        dialog?.window?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.let {
            var contacts = PreferenceStore.getString(it,
                    "serviceContact", "")
            // A saved preference always wins; the asset is read only when the key is absent or
            // stored empty.
            if (contacts.isEmpty()) {
                contacts = loadDefaultContacts()
            }
            val contactList = ArrayList<ServiceContact>()
            // Only JsonParseException is caught; after it, or when contactWay is null or empty,
            // the adapter gets an empty list rather than failing.
            try {
                val serviceContactList = Gson().fromJson(contacts, ServiceContactList::class.java)
                val tmpList: List<ServiceContact>? = serviceContactList?.contactWay
                if (tmpList != null && tmpList.isNotEmpty()) {
                    contactList.addAll(tmpList)
                }
            } catch (e: JsonParseException) {
                e.printStackTrace()
            }
            contactAdapter = ServiceContactAdapter(it, contactList) { serviceContact ->
                handleContact(serviceContact)
            }
        }
        val linearLayoutManager = LinearLayoutManager(context)
        val itemDecoration: SpacingItemDecoration = SpacingItemDecoration()
        // The two non-zero spacing values are each 1 dp converted to pixels through dip.
        itemDecoration.setSpacing(0, requireContext().dip(1), requireContext().dip(1), 0)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        requireView().findViewById<RecyclerView>(IdRes.recycler_service_contact).apply {
            layoutManager = linearLayoutManager
            adapter = contactAdapter
            addItemDecoration(itemDecoration)
        }

        requireView().findViewById<TextView>(IdRes.tv_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    private fun handleContact(contact: ServiceContact) {
        // operateType 1 dials, 2 opens the detail as a URL, and any other value copies it to the
        // clipboard; the dialog is dismissed in every case, including when the action returned
        // early on an empty detail.
        when (contact.operateType) {
            1 -> callPhone(contact.detail)
            2 -> openLink(contact.detail)
            else -> copyToClipboard(contact.detail)
        }
        dismissAllowingStateLoss()
    }

    /**
     * 拨打电话
     */
    private fun callPhone(phoneNum: String?) {
        if (phoneNum.isNullOrEmpty()) {
            return
        }
        // Without CALL_PHONE this tap only requests the permission and places no call; with it, a
        // SecurityException from starting the call falls back to copying the number.
        activity?.let { act ->
            if (!PermissionUtils.checkPermissions(act, Manifest.permission.CALL_PHONE)) {
                ActivityCompat.requestPermissions(act, arrayOf(Manifest.permission.CALL_PHONE), 2306)
            } else {
                try {
                    val intent = Intent()
                    intent.action = "android.intent.action.CALL"
                    intent.data = Uri.parse("" + phoneNum)
                    startActivity(intent)
                } catch (e: SecurityException) {
                    copyToClipboard(phoneNum)
                }
            }
        }
    }

    companion object {
        fun newInstance() = ServiceContactDialog()
    }

    /**
     * 客服联系方式(启动时由 v1/sys/service 存入 serviceContact)，登录问题页据此提供"其他帮助"
     */
    object ProblemRepository {
        /**
         * Parses the same saved JSON as the dialog but has no asset fallback, so it returns an
         * empty list when nothing usable was saved or parsing fails.
         */
        fun getProblems(): List<ServiceContact> {
            val contacts = PreferenceStore.getString(AppState.context, "serviceContact", "")
            return try {
                Gson().fromJson(contacts, ServiceContactList::class.java)?.contactWay ?: emptyList()
            } catch (e: JsonParseException) {
                emptyList()
            }
        }
    }
}
