/*
 * Shows a team's members in a list padded to six slots, where padding entries of type ADDUSER
 * render as an add slot that calls presenter.openInvite. Outside edit mode, member rows show the
 * avatar, the formatted name, an owner badge or a kick button by role, and a ready mark from
 * gameStatus. A speaking member gets a dimmed avatar and a speaking indicator. Kick and avatar
 * taps hand the row position to LarkMatchPresenter2, and a presenter myRole of 0 hides every kick
 * button. Setting editMode rebinds all rows, hiding badges and disabling avatars and add slots.
 */
package app.lark.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.ImageOptionsProvider
import app.util.setClickInterval
import app.call.common.UserSession
import app.lark.R
import app.lark.game.LarkMatchPresenter2
import com.bumptech.glide.Glide
import me.zennerel.larkmodule.widget.RoundFourImageView
import me.zennerel.model.data.lark.LarkTeamMember

class MatchMemberAdapter(private val context: Context,
                         private val presenter: LarkMatchPresenter2)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ImageOptionsProvider {

    private val inflater = LayoutInflater.from(context)
    private val members = ArrayList<LarkTeamMember>()

    /**
     * Changing the mode affects every row, so the setter rebinds them all.
     */
    var editMode = false
    set(value) {
        field = value
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val data = members[position]
        if(viewHolder is MatchMemberHolder) {
            Glide.with(context)
                    .load(translateText(data.avatar,57,context))
                    .apply(createOptions())
                    .into(viewHolder.iv_lark_match_item_avatar)

            viewHolder.tv_lark_match_user_name.text = UserSession.formatName(data.userId,data.name)
            if(data.gender == 1){
                viewHolder.iv_lark_match_item_avatar.setGender(true)
            }else{
                viewHolder.iv_lark_match_item_avatar.setGender(false)
            }
            // Resets state left by a recycled row before the branches below set it again.
            viewHolder.iv_lark_match_saying.visibility = View.GONE
            viewHolder.iv_lark_match_item_avatar.alpha = 1f
            // Edit mode hides the badge, the ready mark and the kick button, and disables avatar
            // taps.
            if(editMode){
                viewHolder.iv_lark_match_user_identity.visibility = View.GONE
                viewHolder.iv_lark_match_user_ready.visibility = View.GONE
                viewHolder.iv_lark_match_user_kick.visibility = View.GONE
                viewHolder.iv_lark_match_item_avatar.setEnabled(false)
            }else {
                viewHolder.iv_lark_match_item_avatar.setEnabled(true)
                // role 1 is the room owner
                if(data.role == 1){
                    // The owner row shows the identity badge instead of a kick button.
                    viewHolder.iv_lark_match_user_kick.visibility = View.GONE
                    viewHolder.iv_lark_match_user_identity.visibility = View.VISIBLE
                }else {
                    viewHolder.iv_lark_match_user_kick.visibility = View.VISIBLE
                    viewHolder.iv_lark_match_user_identity.visibility = View.GONE
                }
                // Only non-owners show a ready mark; for example, an owner with gameStatus 1 still
                // hides it.
                if(data.gameStatus == 1 && data.role != 1){
                    viewHolder.iv_lark_match_user_ready.visibility = View.VISIBLE
                }else{
                    viewHolder.iv_lark_match_user_ready.visibility = View.GONE
                }
            }

            // Runs after the reset above, so a speaker always ends up at alpha 0.7 with the
            // indicator visible.
            if(data.isSpeaker){
                viewHolder.iv_lark_match_item_avatar.alpha = 0.7f
                viewHolder.iv_lark_match_saying.visibility = View.VISIBLE
            }else{
                viewHolder.iv_lark_match_item_avatar.alpha = 1.0f
                viewHolder.iv_lark_match_saying.visibility = View.GONE
            }

            // Checked last, so it overrides the role-based kick visibility; in edit mode the
            // button is already hidden.
            if (presenter.myRole == 0){
                viewHolder.iv_lark_match_user_kick.visibility = View.GONE
            }

            // The position is captured at bind time and passed to the presenter as an index into
            // this list.
            viewHolder.iv_lark_match_user_kick.setOnClickListener {
                presenter.showMemberName(position)
            }
            viewHolder.iv_lark_match_item_avatar.setClickInterval {
                presenter.showMemberDialog(position)
            }


        }else if (viewHolder is AddMemberHolder){
            // Add slots are disabled while editing, matching the disabled member avatars.
            viewHolder.iv_lark_match_item.setEnabled(!editMode)
            viewHolder.iv_lark_match_item.setOnClickListener {
                presenter.openInvite()
            }
        }
    }

    /**
     * Only ADDUSER entries map to view type 1, the add slot; every other type maps to 0.
     */
    override fun getItemViewType(position: Int): Int {
        val data = members[position]
        return when(data.type){
            LarkTeamMember.UserType.ADDUSER -> 1
            else -> 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){
            1 -> AddMemberHolder(inflater.inflate(R.layout.lark_item_match_user_add,parent,false))
            else -> MatchMemberHolder(inflater.inflate(R.layout.lark_item_match_user,parent,false))
        }
    }

    override fun getItemCount(): Int {
        return members.size
    }

    /**
     * Pads with placeholder ADDUSER entries up to six rows. For example, 4 members give 6 rows
     * with 2 add slots, 7 members give 7 rows with none, and an empty list gives six add slots.
     */
    fun setMembers(models:MutableList<LarkTeamMember>){
        members.clear()
        members.addAll(models)
        while (members.size < 6) {
            members.add(LarkTeamMember().apply {
               type = LarkTeamMember.UserType.ADDUSER
            })
        }
        notifyDataSetChanged()
    }


    /**
     * Appends an add slot for each removal, so the row count stays the same. For example, removing
     * index 2 from 6 rows leaves 6 rows with the new slot at the end. An index outside the list
     * throws IndexOutOfBoundsException.
     */
    fun removeMemberAt(position: Int){
        members.removeAt(position)
        members.add(LarkTeamMember().apply {
            type = LarkTeamMember.UserType.ADDUSER
        })
        notifyDataSetChanged()
    }

    /**
     * Looks each view up once per holder, so binds do not repeat findViewById.
     */
    class MatchMemberHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var iv_lark_match_item_avatar: RoundFourImageView = itemView.findViewById(R.id.iv_lark_match_item_avatar)
        var iv_lark_match_user_kick: ImageView = itemView.findViewById(R.id.iv_lark_match_user_kick)
        var tv_lark_match_user_name: TextView = itemView.findViewById(R.id.tv_lark_match_user_name)
        var iv_lark_match_user_identity: ImageView = itemView.findViewById(R.id.iv_lark_match_user_identity)
        var iv_lark_match_user_ready : ImageView = itemView.findViewById(R.id.iv_lark_match_user_ready)
        var iv_lark_match_saying : ImageView = itemView.findViewById(R.id.iv_lark_match_saying)

    }

    class AddMemberHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var iv_lark_match_item : ImageView = itemView.findViewById(R.id.iv_lark_match_item)
    }

    companion object
}
