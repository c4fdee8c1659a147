/*
 * Shows a strip of main labels, each styled by whether it is clicked, chosen through a sub label,
 * or neither, and forwards every tap to the block passed in. setLabels replaces the whole list and
 * the selected index together. Each bind writes that index into the label and recomputes its
 * chosen state, so the look follows the sub labels as they are at bind time.
 */
package app.buddy.list.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.core.user.R
import me.zennerel.model.data.user.MainLabel

class MainLabelAdapter(
    val context: Context,
    val block: (mainLabel: MainLabel) -> Unit
) : RecyclerView.Adapter<MainLabelAdapter.MainLabelViewHolder>() {

    private var labelsList = ArrayList<MainLabel>()

    /**
     * Stays -1 until setLabels supplies a value. It is copied into every label's positionY and is
     * not used here to pick a row.
     */
    private var selectedIndex = -1

    private val inflater = LayoutInflater.from(context)

    override fun getItemCount(): Int {
        return labelsList.size
    }

    fun setLabels(labelsList: List<MainLabel>, selectedIndex: Int) {
        this.labelsList.clear()
        this.labelsList.addAll(labelsList)
        this.selectedIndex = selectedIndex
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainLabelViewHolder {
        val view = inflater.inflate(R.layout.user_item_main_label, parent, false)
        return MainLabelViewHolder(view)
    }

    override fun onBindViewHolder(holder: MainLabelViewHolder, position: Int) {
        holder.bind(labelsList[position], position)
    }

    inner class MainLabelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(mainLabel: MainLabel, position: Int) {
            itemView.findViewById<TextView>(R.id.tv_label).text = mainLabel.name
            // Every bound label receives the same selectedIndex, whatever its own position.
            mainLabel.positionY = selectedIndex
            updateChosenState(mainLabel)

            // Clicked styling wins over chosen, so a label that is both shows the clicked
            // background.
            if (mainLabel.isClicked) {
                itemView.findViewById<TextView>(R.id.tv_label).setBackgroundResource(R.drawable.user_main_label_clicked)
                itemView.findViewById<TextView>(R.id.tv_label).setTextColor(ContextCompat.getColor(context, R.color.zennerel_color_c6))
            } else if (mainLabel.isChosen) {
                itemView.findViewById<TextView>(R.id.tv_label).setBackgroundResource(R.drawable.user_main_label_selected)
                itemView.findViewById<TextView>(R.id.tv_label).setTextColor(ContextCompat.getColor(context, R.color.zennerel_color_c6))
            } else {
                itemView.findViewById<TextView>(R.id.tv_label).setBackgroundResource(R.drawable.user_main_label_default)
                itemView.findViewById<TextView>(R.id.tv_label).setTextColor(ContextCompat.getColor(context, R.color.user_info_liked_color))
            }

            itemView.setOnClickListener {
                // Each tap flips isClicked and rebinds only this row. block runs before the flip
                // and sees the old value: starting from false, the first tap calls block with
                // isClicked false and then sets it to true.
                when (mainLabel.isClicked) {
                    true -> {
                        // The chosen state is recomputed before block sees the label only on the
                        // tap that clears the click.
                        updateChosenState(mainLabel)
                        block(mainLabel)
                        mainLabel.isClicked = false
                        notifyItemChanged(position)
                    }
                    false -> {
                        block(mainLabel)
                        mainLabel.isClicked = true
                        notifyItemChanged(position)
                    }
                }
            }
        }

        // A main label counts as chosen as soon as one of its sub labels is chosen
        private fun updateChosenState(main_label: MainLabel) {
            // With null sub labels the label is not chosen. An empty list leaves isChosen as it
            // was, because the loop never runs.
            main_label.labels?.let {
                for (label in it) {
                    // Stops at the first chosen sub label. An unchosen one sets false, which a
                    // later chosen sub label can still override.
                    when (label.isChosen) {
                        true -> {
                            main_label.isChosen = true
                            return
                        }
                        false -> {
                            main_label.isChosen = false
                            continue
                        }
                    }
                }
            } ?: let {
                main_label.isChosen = false
            }
        }
    }
}
