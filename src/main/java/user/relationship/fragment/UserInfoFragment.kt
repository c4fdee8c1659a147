/*
 * Shows a user's profile details (name, location, number, levels, labels, achievements and zodiac
 * tags) for the user id passed through newInstance. onActivityCreated reads the arguments and
 * builds the UserProfilePresenter, and onViewCreated wires the click handlers. The presenter then
 * fills the screen through the show, hide and set methods. setProfile stores the PWUser that the
 * achievement and call clicks read when tapped, so those clicks do nothing useful until it has
 * run. The tag padding and margin fields are shared scratch values that showLabels and showZodiacs
 * recompute from dp on each call.
 */
package user.relationship.fragment

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.call.common.ChannelUtil
import app.call.common.AppState
import app.imageurl.BaseFragment
import app.service.ServiceRegistry
import app.util.dip
import app.client.user.R
import app.user.popup.CopyAccountPopup
import app.friend.list.UserProfilePresenter
import kotlinx.android.synthetic.main.user_fragment_data_info.*
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.data.user.UserAchievement
import me.zennerel.user.userinfo.activity.UserAchievementActivity

/** Fragment holding user info statistic information */
class UserInfoFragment : BaseFragment() {

    /**
     * Built in onActivityCreated from the "userId" argument and null before that; click handlers
     * read it only when tapped.
     */
    private var presenter: UserProfilePresenter? = null
    /**
     * Set by setProfile; the achievement and call handlers read it when tapped.
     */
    private var profile: PWUser? = null

    /**
     * Pixel values converted from dp by showZodiacs and showLabels; they stay 0 when no context is
     * attached.
     */
    private var iconMargin = 0
    private var tagPaddingH = 0
    private var tagPaddingV = 0

    /**
     * Read from the "showRelationshipButton" argument and false when it is absent.
     */
    private var showRelationshipButton = false

    fun setName(name: String?) {
        this.tv_name.text = name
    }

    fun showLocation(location: String?) {
        this.ll_location.visibility = View.VISIBLE
        this.tv_location.text = location
    }

    fun showNickname(nickname: String?) {
        this.ll_name?.visibility = View.VISIBLE
        this.tv_name?.text = nickname
    }

    fun showNumber(number: String?) {
        this.ll_number.visibility = View.VISIBLE
        this.tv_number.text = number
    }

    fun hideLabel() {
        this.ll_lable.visibility = View.GONE
    }

    fun hideName() {
        this.ll_name.visibility = View.GONE
    }

    private fun setupClickListeners() {

        if (!showRelationshipButton) {
            // When showRelationshipButton is false at this point, 80dp of bottom padding is added
            // to fl_user_info.
            fl_user_info.setPadding(0, 0, 0, AppState.context.dip(80f))
        }

        this.ll_statistics.setOnClickListener {
            presenter?.openWebPage();
        }

        this.ll_achievement.setOnClickListener {
            val intent = Intent(context, UserAchievementActivity::class.java)
            // Sends profile.medal under "medal"; this is null if setProfile has not run yet.
            intent.putExtra("medal", this.profile?.medal)
            startActivity(intent)
        }

        this.ll_music_see.setOnClickListener {
            val context = activity ?: return@setOnClickListener
            // Returns without calling when the activity or the profile's userId is missing; a null
            // callService also makes this a no-op.
            val userId = profile?.userId ?: return@setOnClickListener
            ServiceRegistry.callService?.callUser(context, userId)
        }
        this.ll_number.setOnLongClickListener {
            // Shows a copy popup anchored on tv_number, and returning true consumes the long
            // press.
            val popup = CopyAccountPopup(activity,presenter?.userId.toString());
            popup.showAt(tv_number)
            true
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With no arguments the presenter stays null and the flag stays false.
        arguments?.also { it ->
            presenter = UserProfilePresenter(this, it.getInt("userId"));
            showRelationshipButton = arguments?.getBoolean("showRelationshipButton") ?: false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.user_fragment_data_info, container, false)
    }

    override fun onDestroyView() {
        // The presenter is torn down before super runs.
        presenter?.onDestroy()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupClickListeners()
    }

    fun hideCallDuration(location: String?) {}

    fun setCallDuration(charm: String?) {
        tv_profileinfo_call?.text = charm
    }

    fun setProfile(profileModel: PWUser) {

        profile = profileModel

        // Passes the profile that was just stored to the presenter.
        presenter?.setData(profile!!)

    }

    fun bindLevels(profileModel: PWUser) {
        // A null level leaves every level view as the layout declares it.
        profileModel.level?.also { levelProgress ->

            if (levelProgress.active == null && levelProgress.voice == null && levelProgress.krypton == null) {
                // When all three levels are null, the whole row is hidden and no per-level view is
                // touched.
                ll_level.visibility = View.GONE
                return
            }

            // The active level is shown even at level 0, while voice and krypton hide at 0: a
            // voice level of 0 makes tv_voice_level GONE.
            if (levelProgress.active == null) {
                tv_vigour_level.visibility = View.GONE
            } else {
                tv_vigour_level.visibility = View.VISIBLE
                tv_vigour_level.level = levelProgress.active?.level ?: 0
            }

            if (levelProgress.voice == null) {
                tv_voice_level.visibility = View.GONE
            } else {
                if (levelProgress.voice?.level == 0) {
                    tv_voice_level.visibility = View.GONE
                } else {
                    tv_voice_level.visibility = View.VISIBLE
                    tv_voice_level.level = levelProgress.voice?.level ?: 0
                }
            }

            if (levelProgress.krypton == null) {
                tv_krypton_level.visibility = View.GONE
            } else {
                if (levelProgress.krypton?.level == 0) {
                    tv_krypton_level.visibility = View.GONE
                } else {
                    tv_krypton_level.visibility = View.VISIBLE
                    tv_krypton_level.level = levelProgress.krypton?.level ?: 0
                }
            }
        }
    }

    private fun getZodiacName(id: Int): String {
        // Ids 1–4 and 6–12 get their own names; any other id, such as 0, 5 or 13, keeps this
        // initial value.
        var name = "双子座"
        when (id) {
            1 -> name = "水瓶座"
            2 -> name = "双鱼座"
            3 -> name = "白羊座"
            4 -> name = "金牛座"
            6 -> name = "巨蟹座"
            7 -> name = "狮子座"
            8 -> name = "处女座"
            9 -> name = "天秤座"
            10 -> name = "天蝎座"
            11 -> name = "射手座"
            12 -> name = "摩羯座"
        }
        return name
    }

    fun showStar(starSign: String?) {

        this.ll_star.visibility = View.VISIBLE
        this.tv_star.text = starSign

    }

    fun showLabels(lables: Array<String>?) {

        // A config flag chooses between one styled chip per label in ll_lable_all and a single
        // joined line in tv_lable.
        if (ChannelUtil.AppConfig.isFlowLabelEnabled()) {
            // Null or empty input returns early and keeps any chips already shown.
            if (lables.orEmpty().isEmpty()) return
            ll_lable_all.visibility = View.VISIBLE
            // Clears earlier chips so repeated calls don't stack duplicates.
            ll_lable_all?.removeAllViews()
            context?.also { ctx ->
                tagPaddingH = ctx.dip(8)
                tagPaddingV = ctx.dip(6)
            }
            // lables is non-null here because the empty check above returned on null.
            for (i in lables!!.indices) {
                val textView = TextView(context)
                textView.setPadding(tagPaddingH, tagPaddingV, tagPaddingH, tagPaddingV)
                textView.text = String.format("%s", lables[i])
                textView.setBackgroundResource(R.drawable.shape_c12_r2_rounded)
                context?.also { ctx ->
                    textView.setTextColor(
                            ContextCompat.getColor(ctx, R.color.zennerel_color_c7)
                    )
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                }
                ll_lable_all.addView(textView)
            }
        } else {
            // Only null returns here; an empty array still shows ll_lable with blank text.
            lables ?: return
            this.ll_lable.visibility = View.VISIBLE
            val temp = StringBuffer()
            for (lable in lables) {
                // ["a","b"] builds "# a # b " with a trailing space.
                temp.append(String.format("# %s", lable))
                temp.append(" ")
            }
            this.tv_lable.text = temp.toString()
        }
    }

    fun showAchievements(medal: List<UserAchievement>) {

        this.ll_achievement.visibility = View.VISIBLE
        val sBuffer = StringBuffer()

        // Joins the names with commas and then drops the final character: ["A","B"] gives "A,B,"
        // and then "A,B".
        for (i in medal.indices) {
            sBuffer.append(medal[i].name)
            sBuffer.append(",")
        }
        tv_achievement.text = sBuffer.substring(0, sBuffer.lastIndex)
    }

    fun showZodiacs(zodiacs: IntArray?) {
        // Null or empty input returns early and keeps the tags already shown.
        zodiacs ?: return
        if (zodiacs.isEmpty()) return
        ll_statistics_call?.removeAllViews()
        context?.also { ctx ->
            iconMargin = ctx.dip(16)
            tagPaddingH = ctx.dip(4)
            tagPaddingV = ctx.dip(2)

        }

        val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The margin is applied only to tags after the first, so three tags get two 16dp left gaps
        // and the first tag sits flush.
        lp.setMargins(iconMargin, 0, 0, 0)
        for (i in zodiacs!!.indices) {
            val textView = TextView(context)
            textView.setPadding(tagPaddingH, tagPaddingV, tagPaddingH, tagPaddingV)
            // Each tag's text comes from getZodiacName, so unmapped ids show the default name.
            textView.text = getZodiacName(zodiacs[i])
            textView.setBackgroundResource(R.drawable.user_border_star_bg)
            context?.also { ctx ->
                textView.setTextColor(ContextCompat.getColor(ctx, R.color.zennerel_color_c2))
            }
            if (i > 0) {
                ll_statistics_call?.addView(textView, lp)
            } else {
                ll_statistics_call?.addView(textView)
            }
        }
    }

    companion object FACTORY {
        /**
         * Packs the keys that onActivityCreated reads back into the presenter and the relationship
         * flag.
         */
        fun newInstance(userId: Int, showRelationshipButton: Boolean): UserInfoFragment =
                UserInfoFragment().apply {
                    val bundle = Bundle()
                    bundle.putInt("userId", userId)
                    bundle.putBoolean("showRelationshipButton", showRelationshipButton)
                    arguments = bundle
                }
    }
}
