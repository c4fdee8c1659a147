/*
 * Shows the current user's profile drawer: avatar, name, account id, self-description label,
 * relationship counts, a settings hint and a sidebar list, with clicks routed to a MinePresenter.
 * The presenter is created in onCreate with this fragment. After the views exist, onViewCreated
 * binds listeners and then calls init. onResume reloads the relationship counts, each unhide
 * reloads data, and onDestroy tears the presenter down. The public setters write into the inflated
 * views. Only loadAvatar and setSettingTipsVisible use safe calls, so the others must run while
 * the view exists.
 */
package app.index.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.BaseFragment
import app.util.dip
import app.user.popup.CopyAccountPopup
import app.conversation.presenter.MinePresenter
import app.setting.adapter.SideBarAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.tab_me.*
import me.obvenia.obvenia.R
import me.zennerel.model.data.user.RelationshipCount

class ProfileDrawerFragment : BaseFragment(), View.OnClickListener {
    // 头像请求配置：默认占位图，不带动画
    private val avatarOptions: RequestOptions = RequestOptions().placeholder(R.drawable.bg_logo_default).error(R.drawable.bg_logo_default).fallback(R.drawable.bg_logo_default).dontAnimate()
    /**
     * Nullable until onCreate runs, so every use goes through a safe call and silently does
     * nothing before then.
     */
    var presenter: MinePresenter? = null
    private var popup: CopyAccountPopup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = MinePresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.tab_me, container, false)

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            presenter?.loadData()
        }
    }

    override fun onDestroy() {
        presenter?.destroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        presenter?.loadRelationshipCount()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are bound before init, so the views are already clickable by the time the
        // presenter starts.
        bindClickListeners()
        presenter?.init()
    }

    fun loadAvatar(imageUrl: String?, sex: Int) {
        // 加载头像，套用头像请求配置
        iv_avatar?.let {
            Glide.with(this).load(imageUrl)
                    .error(R.color.default_avatar_bg)
                    .placeholder(R.color.default_avatar_bg)
                    .apply(avatarOptions).into(it)
        }
    }

    fun setDrawerName(name: String?) {
        tv_drawer_name.text = name
    }

    fun setPwid(pwid: String?) {
        // Becomes visible on every call and is never hidden again here, even for a null id.
        tv_drawer_pwid.visibility = View.VISIBLE
        tv_drawer_pwid.text = pwid
    }

    fun setSelfLabel(labels: String?) {
        tv_self_labels.text = labels
        tv_self_labels.background = context?.let { ContextCompat.getDrawable(it,R.drawable.shape_label) }
        // Gives the label a padded pill look; resetSelfLabel undoes all three settings.
        tv_self_labels.setPadding(dip(8), dip(4), dip(8), dip(4))

    }

    fun resetSelfLabel() {
        tv_self_labels.text = java.lang.String.format("%s", "修改自我描述")
        tv_self_labels.background = null
        tv_self_labels.setPadding(0, 0, 0, 0)
    }

    fun showRelationCounts(model: RelationshipCount) {
        // A count of -1 leaves the previous text in place. For example, friendsCount 12 shows
        // "12", while -1 keeps whatever was shown before.
        if (model.friendsCount != -1) {
            tv_friends_number.text = model.friendsCount.toString()
        }
        if (model.followeesCount != -1) {
            tv_liked_number.text = model.followeesCount.toString()
        }
        if (model.followersCount != -1) {
            tv_fans_number.text = model.followersCount.toString()
        }
        if (model.chatRoomsCount != -1) {
            tv_group_number.text = model.chatRoomsCount.toString()
        }
    }

    fun setSettingTipsVisible(visible: Boolean) {
        if (visible) {
            v_setting_tips?.visibility = View.VISIBLE
        } else {
            v_setting_tips?.visibility = View.GONE
        }
    }

    fun bindClickListeners() {
        fl_avatar.setOnClickListener(this)
        v_drawer_wallet.setOnClickListener(this)
        v_drawer_score.setOnClickListener(this)
        v_drawer_setting.setOnClickListener(this)
        tv_user_help.setOnClickListener(this)
        tv_rhythm_statistics.setOnClickListener(this)

        ll_buddy.setOnClickListener(this)
        ll_favorite.setOnClickListener(this)
        ll_fans.setOnClickListener(this)
        ll_cluster.setOnClickListener(this)
        tv_self_labels.setOnClickListener(this)
        editor.setOnClickListener(this)
        fl_call_record.setOnClickListener(this)
        // 长按显示账号弹窗
        ll_account.setOnLongClickListener {
            if (popup != null) {
                popup = null
            }
            CopyAccountPopup(activity, presenter?.userId.toString()).showAt(tv_drawer_pwid)
            true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        v?: return
        // Branches that return an Intent have it started below. Branches that let the presenter
        // open the screen itself yield null, as do unknown ids and a null presenter, so nothing
        // further is started.
        val intent = when(v.id) {
            R.id.fl_call_record -> {
                presenter?.openCallHistory()
                null
            }
            R.id.v_drawer_setting -> presenter?.settingsIntent()
            R.id.fl_avatar -> presenter?.userInfoIntent()
            R.id.editor -> {
                presenter?.openProfileEdit()
                null
            }
            R.id.tv_self_labels -> presenter?.editLabelsIntent()
            R.id.v_drawer_wallet -> presenter?.walletIntent()
            R.id.v_drawer_score -> presenter?.menuWebIntent()
            R.id.ll_buddy -> {
                // Indexes 0 to 3 pick friends, followees, followers and chat rooms, in the same
                // order as the counts in showRelationCounts.
                presenter?.openRelationships(0)
                null
            }
            R.id.ll_favorite -> {
                presenter?.openRelationships(1)
                null
            }
            R.id.ll_fans -> {
                presenter?.openRelationships(2)
                null
            }
            R.id.ll_cluster -> {
                presenter?.openRelationships(3)
                null
            }
            R.id.tv_user_help -> presenter?.helpIntent()
            R.id.tv_rhythm_statistics -> presenter?.userUrlIntent()
            else -> null
        }
        intent?.apply {
            startActivity(this)
        }?: return
    }

    fun setUpSideBar(adapter: SideBarAdapter?) {
        // Lays the sidebar out as a vertical list; a null adapter leaves it empty.
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.VERTICAL
        recycler_sidebar.layoutManager = layoutManager
        recycler_sidebar.adapter = adapter
    }

    fun hideSidebar() {
        recycler_sidebar.visibility = View.GONE
    }

    companion object {
        fun newInstance(): ProfileDrawerFragment {
            return ProfileDrawerFragment()
        }
    }
}
