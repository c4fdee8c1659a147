/*
 * Shows a bottom sheet with two pay buttons. Each button calls choose(), which passes the product
 * id from the arguments and the chosen PayType's value to the parent fragment's startPayment, then
 * closes the sheet. The product id lives in the arguments, so newInstance is the way to create it.
 */
package app.wallet.web

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import me.obvenia.obvenia.R
import me.zennerel.common.fragment.WalletNativeFragment
import me.zennerel.model.data.recharge.PayType

/**
 * Asks how a product is paid, Alipay or WeChat, and hands the choice to the WalletNativeFragment
 * that added it (as a child, without a container, so it shows as a dialog).
 */
class PayTypeFragment : DialogFragment() {

    /**
     * Read from the arguments on each use, so it is null if the fragment was created without
     * newInstance.
     */
    private val productId: String?
        get() = arguments?.getString("productId")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.common_dialog_pay_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both layout ids must exist in common_dialog_pay_type, or findViewById returns null and
        // the listener call fails.
        view.findViewById<View>(R.id.tv_pay_alipay).setOnClickListener { choose(PayType.ALIPAY) }
        view.findViewById<View>(R.id.tv_pay_wechat).setOnClickListener { choose(PayType.WECHAT) }
    }

    /**
     * The dialog's window exists by onStart, so the bottom-sheet look is set here: full width,
     * content height, anchored to the bottom edge.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * When the parent is not a WalletNativeFragment the choice goes nowhere, and the sheet still
     * closes.
     */
    private fun choose(payType: PayType) {
        (parentFragment as? WalletNativeFragment)?.startPayment(productId, payType.value)
        // Allowing state loss keeps a tap that arrives after the state was saved from throwing.
        dismissAllowingStateLoss()
    }

    companion object {
        /**
         * Keeping the id in the arguments lets it survive the system recreating the fragment.
         */
        fun newInstance(productId: String): PayTypeFragment {
            val fragment = PayTypeFragment()
            fragment.arguments = Bundle().apply { putString("productId", productId) }
            return fragment
        }
    }
}
