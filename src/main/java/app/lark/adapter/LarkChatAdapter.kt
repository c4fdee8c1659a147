/*
 * Renders chat messages from the data list of BaseRecyclerAdapter2 in two layouts chosen by each
 * model's msgType: 12 gets the system layout, and anything else gets the chat layout. Chat rows
 * show the text and the sender avatar. The avatar comes from the user model's URL when that is
 * non-empty; otherwise the sender profile is requested from the IM SDK, and its faceUrl is loaded
 * when the callback arrives. Since holders are recycled, each chat holder remembers the model it
 * was last bound to, so a late callback for an old message cannot overwrite a reused row. Tapping
 * a chat row passes the sender's user id to onAvatarClick.
 */
package app.lark.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.imageurl.BaseRecyclerAdapter2
import app.imageurl.ImageOptionsProvider
import app.ui.recording.BaseViewHolder
import app.main.lark.R
import com.bumptech.glide.Glide
import com.tencent.imsdk.TIMUserProfile
import com.tencent.imsdk.TIMValueCallBack
import me.zennerel.larkmodule.model.LarkMessageModel
import me.zennerel.larkmodule.widget.RoundFourImageView
import me.zennerel.model.data.user.UserGender

class LarkChatAdapter(data: List<LarkMessageModel>,
                      context: Context,
                      private val onAvatarClick: (uid: Int) -> Unit)
    : BaseRecyclerAdapter2<LarkMessageModel, BaseViewHolder>(data,context), ImageOptionsProvider {

    var enabled = true

    /**
     * The message type is returned unchanged, and onCreateViewHolder checks it against 12 to pick
     * the layout.
     */
    override fun getItemViewType(position: Int): Int {
        val model = getItem(position)
        return model.msgType
    }

    /**
     * Dispatches on the holder's class rather than on the view type, so a holder of neither class
     * is left unbound.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if(holder is ChatMessageHolder){
            holder.bindMessage(context,data[position],onAvatarClick)
        }else if(holder is SystemMessageHolder){
            holder.bindSystemMessage(data[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when(viewType){
            // view type 12 is a system message
            12 -> SystemMessageHolder(inflater.inflate(R.layout.lark_item_chat_system,parent,false))
            else -> ChatMessageHolder(inflater.inflate(R.layout.lark_item_chat,parent,false))
        }
    }

    class ChatMessageHolder(itemView: View): BaseViewHolder(itemView), ImageOptionsProvider{

        /**
         * The model last passed to bindMessage, null included; the profile callback compares it by
         * identity to tell whether the row has been reused.
         */
        private var boundModel: LarkMessageModel? = null

        fun bindMessage(context: Context,model: LarkMessageModel?,onAvatarClick: (uid: Int) -> Unit){
            boundModel = model
            // With a null model only boundModel is updated, and the views keep whatever they
            // showed before.
            model?.let {
                val textView = itemView.findViewById<TextView>(R.id.tv_lark_chat_message)
                textView.text = model.content
                model.user?.let { userModel->
                    if (!userModel.avatar.isNullOrEmpty()){
                        // A non-empty avatar URL is loaded directly at size 30, with no profile
                        // lookup.
                        Glide.with(context)
                                .load(translateText(userModel.avatar,30,context))
                                .apply(createOptions())
                                .into(itemView.findViewById<RoundFourImageView>(R.id.iv_lark_chat_avatar))
                    }else{
                        // Cancels any pending Glide load and blanks the image, so a recycled row
                        // neither shows the previous sender while waiting nor receives an older
                        // load later.
                        val avatarView = itemView.findViewById<RoundFourImageView>(R.id.iv_lark_chat_avatar)
                        Glide.with(context).clear(avatarView)
                        avatarView.setImageDrawable(null)
                        // When the user model has no message, no lookup is made and the avatar
                        // stays blank.
                        userModel.message?.getSenderProfile(object : TIMValueCallBack<TIMUserProfile>{
                            override fun onSuccess(data: TIMUserProfile?) {
                                // Loads only while the context is a live AppCompatActivity and the
                                // holder still shows this same model; Glide rejects a destroyed
                                // activity. A context of any other kind never gets this fallback
                                // avatar.
                                if(context is AppCompatActivity && !context.isDestroyed && boundModel === model) {
                                    Glide.with(context)
                                            .load(translateText(data?.faceUrl, 30, context))
                                            .apply(this@ChatMessageHolder.createOptions())
                                            .into(itemView.findViewById<RoundFourImageView>(R.id.iv_lark_chat_avatar))
                                }
                            }

                            // Failures are ignored, so the avatar stays blank.
                            override fun onError(code: Int, desc: String?) {

                            }

                        })
                    }
                }
                // A null user or any non-male gender value passes false.
                if(model.user?.gender == UserGender.MALE.value){
                    itemView.findViewById<RoundFourImageView>(R.id.iv_lark_chat_avatar).setGender(true)
                }else{
                    itemView.findViewById<RoundFourImageView>(R.id.iv_lark_chat_avatar).setGender(false)
                }

                itemView.setOnClickListener {
                    // The listener covers the whole row, and a null user reports id 0.
                    onAvatarClick(model.user?.userId ?: 0)
                }
            }
        }
    }

    class SystemMessageHolder(itemView:View): BaseViewHolder(itemView) {

        /**
         * Every system row gets the male styling and a fixed background drawable; only the text
         * depends on the model, and it is left unchanged when the model is null.
         */
        fun bindSystemMessage(model: LarkMessageModel?){
            itemView.findViewById<RoundFourImageView>(R.id.iv_system_avatar).setGender(true)
            itemView.findViewById<RoundFourImageView>(R.id.iv_system_avatar).setBackgroundResource(R.drawable.lark_chat_system_message)
            model?.let {
                val textView = itemView.findViewById<TextView>(R.id.tv_system_message)
                textView.text = model.content
            }
        }
    }
}
