/*
 * Feeds an expandable list with country dialling codes grouped under header strings: groups
 * supplies each header's text and children supplies each group's CountryCode rows, both indexed by
 * group position. Header and row views are inflated once and reused through the view's tag, which
 * holds a TextView for headers and a ViewHolder for rows. Group and child counts come only from
 * children, so groups needs at least as many entries as children has lists. Ids are plain
 * positions and are reported as not stable.
 */
package account.switcher

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import app.resources.IdRes
import app.resources.LayoutIds
import me.zennerel.model.data.user.CountryCode

class CountryCodeAdapter(private val groups: Array<String>, allChilds: List<List<CountryCode>>, context: Context)
    : BaseExpandableListAdapter() {
    /**
     * Read directly by getChild, getChildrenCount, getGroup and getGroupCount, so its outer size
     * sets how many groups exist.
     */
    val children: List<List<CountryCode>> = allChilds
    private val inflater = LayoutInflater.from(context)

    inner class ViewHolder {
        var tv_country: TextView? = null
        var tv_pcode: TextView? = null
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return children[groupPosition][childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // The id is only the child position, so the same id repeats in every group. That is
        // consistent with hasStableIds returning false.
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        var convertViewVar = convertView
        val holder: ViewHolder
        if (convertViewVar == null) {
            holder = ViewHolder()
            convertViewVar = inflater.inflate(LayoutIds.user_layout_phonecode_item, parent, false)
            holder.tv_country = convertViewVar!!.findViewById<View>(IdRes.tv_country) as TextView?
            holder.tv_pcode = convertViewVar.findViewById<View>(IdRes.tv_pcode) as TextView?
            convertViewVar.tag = holder
        } else {
            // Recycled rows must carry the ViewHolder tag set when they were inflated, otherwise
            // this cast throws.
            holder = convertViewVar.tag as ViewHolder
        }
        val cc = getChild(groupPosition, childPosition) as CountryCode
        holder.tv_country?.text = cc.country
        // Prefixes a plus sign, so a p_code of "44" shows as "+44".
        holder.tv_pcode?.text = String.format("+%s", cc.p_code)
        return convertViewVar
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return children[groupPosition].size
    }

    override fun getGroup(groupPosition: Int): Any {
        // Returns the group's list of CountryCode rows, not its header string.
        return children[groupPosition]
    }

    override fun getGroupCount(): Int {
        return children.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        var convertViewVar = convertView
        val txtGroup: TextView
        if (convertViewVar == null) {
            convertViewVar = inflater.inflate(LayoutIds.user_layout_phonecode_title, parent, false)
            txtGroup = convertViewVar!!.findViewById<View>(IdRes.tv_title) as TextView
            convertViewVar.tag = txtGroup
        } else {
            txtGroup = convertViewVar.tag as TextView
        }
        // Header text is looked up by the same position used for children, so a shorter groups
        // array throws an index error here.
        txtGroup.text = groups[groupPosition]
        return convertViewVar
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
