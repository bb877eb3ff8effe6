/*
 * Shows a sort header above the submitted items and funnels clicks on either through a single
 * onAction callback.
 */
package tv.vhx.ui.item.listing

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vimeo.player.ott.models.Item
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.header.ItemsListHeader

class ItemsPagingAdapter(private val onAction: (ItemsListAction) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<ItemContext<out Item>> = emptyList()

    fun submit(items: List<ItemContext<out Item>>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * The header counts as a row only when items exist, so 5 items give 6 rows and no items give
     * 0.
     */
    override fun getItemCount() = if (items.isEmpty()) 0 else items.size + 1

    /**
     * Position 0 is the header, with type 0; every other row is an item, with type 1.
     */
    override fun getItemViewType(position: Int) = if (position == 0) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == 0) object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(32, 24, 32, 24) }) {}
        else VHXListItemHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Item rows are offset by the header row, so position 1 binds items[0].
        if (holder is VHXListItemHolder) return holder.bind(items[position - 1]) { onAction(ItemsListAction.ListItemAction(it)) }
        (holder.itemView as TextView).apply {
            setText(ItemsListHeader.SortListHeader.label)
            setOnClickListener { onAction(ItemsListAction.HeaderAction(ItemsListHeader.SortListHeader)) }
        }
    }
}
