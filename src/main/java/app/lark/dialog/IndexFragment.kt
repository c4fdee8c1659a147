/*
 * Shows a screen whose start button asks the presenter for audio permission, and passes the
 * permission result back to that same presenter with the host activity and the fixed tag
 * "wildcall". The presenter lives from onCreate until onDestroy, where it is detached.
 */
package app.lark.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.imageurl.BaseFragment
import app.lark.R
import app.lark.game.LarkMatchPresenter
import app.util.setClickInterval

class IndexFragment : BaseFragment() {

    var presenter: LarkMatchPresenter = LarkMatchPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Replaces the presenter built by the field initializer, so the click handler and the
        // permission callback both use the one made here.
        this.presenter = LarkMatchPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lark_fragment_index, viewGroup, false)
    }

    override fun onDestroy() {
        this.presenter.detach()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        presenter.onPermissionsResult(this.activity, "wildcall",requestCode,permissions,grantResults)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.iv_start_hot_song).setClickInterval {
            this.presenter.requestAudioPermission()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(): IndexFragment {
            return IndexFragment()
        }
    }
}
