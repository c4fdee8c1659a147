/*
 * Shows one page of gifts in a four-column grid, with LiveGiftPresenter doing the work.
 * newInstance stores the page type and GiftParams in the arguments. onViewCreated reads them,
 * builds the presenter and asks it to set up the view, and the presenter then calls setupUI,
 * showGifts and the progress methods. The presenter's combo state is released when the view is
 * destroyed.
 */
package live.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import app.imageurl.BaseFragment
import app.live.R
import app.live.index.GiftAdapter
import app.live.presenter.LiveGiftPresenter
import kotlinx.android.synthetic.main.live_fragment_gift_list.*
import me.zennerel.live.activity.LiveActivity
import me.zennerel.live.model.GiftParams
import me.zennerel.model.data.gift.Gift

class GiftListFragment : BaseFragment() {

    /**
     * Calls such as showGifts do nothing while this is null.
     */
    var presenter: LiveGiftPresenter? = null

    companion object {
        fun newInstance(giftType: Int, giftParams: GiftParams): GiftListFragment {
            val fragment = GiftListFragment()

            val bundle = Bundle()
            bundle.putInt("giftType", giftType)
            bundle.putParcelable("giftParams", giftParams)

            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.live_fragment_gift_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.releaseCombo()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 页面类型
        val type = this.arguments?.getInt("giftType", 0) ?: 0
        // If GiftParams is missing, setup stops here, no presenter is built and the page stays
        // empty; the type defaults to 0.
        val param = arguments?.getParcelable<GiftParams>("giftParams") ?: return
        // 初始化Presenter
        presenter = LiveGiftPresenter(this, type, param)
        presenter?.setupView()
    }

    fun setupUI(adapter: GiftAdapter?) {
        if (adapter == null) return

        this.table_view_gifts.setHasFixedSize(true)
        (this.table_view_gifts.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        this.table_view_gifts.layoutManager = GridLayoutManager(this.context, 4)
        this.table_view_gifts.adapter = adapter
    }

    fun showProgress() {
        progressBar?.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progressBar?.visibility = View.GONE
    }

    fun showGifts(list: List<Gift>?) {
        // A null list is passed on as an empty one so the presenter always gets a list, and the
        // spinner is hidden in either case.
        presenter?.refreshGiftList(list ?: emptyList())
        hideProgress()
    }

    /**
     * Shows the insufficient-balance dialog when the host is LiveActivity; under any other host
     * nothing happens.
     */
    fun closeLiveActivity() {
        activity?.let {
            if (it is LiveActivity) {
                it.showInsufficientBalanceDialog()
            }
        }
    }
}
