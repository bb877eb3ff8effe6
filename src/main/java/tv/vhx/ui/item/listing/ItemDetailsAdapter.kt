/*
 * Shows a single item-header row once a state has been submitted, and no rows before that.
 */
package tv.vhx.ui.item.listing

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.ui.item.header.ItemHeaderView

class ItemDetailsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var state: ItemHeaderView.State? = null

    /**
     * Each submit replaces the previous state and rebinds the whole list.
     */
    fun submit(state: ItemHeaderView.State) {
        this.state = state
        notifyDataSetChanged()
    }

    override fun getItemCount() = if (state == null) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        ItemHeaderView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    ) {}

    /**
     * Only reached after a submit, because the item count is zero while the state is null.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as ItemHeaderView).render(state!!)
    }
}
