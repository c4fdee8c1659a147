/*
 * Shows a list of ServiceContact entries, each row displaying the contact's desc and passing the
 * tapped contact to itemClick. The data list and inflater come from BaseRecyclerAdapter2.
 */
package account.switcher

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.imageurl.BaseRecyclerAdapter2
import app.ui.recording.BaseViewHolder
import app.resources.IdRes
import app.resources.LayoutIds
import me.zennerel.model.data.setting.ServiceContact

class ServiceContactAdapter(ctx: Context, data: List<ServiceContact>, val itemClick: (ServiceContact) -> Unit)
    : BaseRecyclerAdapter2<ServiceContact, ServiceContactAdapter.ServiceContactViewHolder>(data, ctx) {

    override fun onBindViewHolder(hoder: ServiceContactViewHolder, pos: Int) {
        hoder.bind(data[pos])
    }

    override fun onCreateViewHolder(parent: ViewGroup, pos: Int): ServiceContactViewHolder {
        val view = inflater.inflate(LayoutIds.user_settings_item_service_contact, parent, false)
        return ServiceContactViewHolder(view)
    }

    inner class ServiceContactViewHolder(view: View) : BaseViewHolder(view) {

        fun bind(serviceContact: ServiceContact) {
            itemView.findViewById<TextView>(IdRes.tv_title).text = serviceContact.desc
            // The listener is replaced on every bind, so a recycled row always reports the contact
            // it currently shows.
            itemView.setOnClickListener { itemClick.invoke(serviceContact) }
        }
    }

}
