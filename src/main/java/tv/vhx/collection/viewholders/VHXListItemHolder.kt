/*
 * A list row that shows a video's title and reports taps on the row and on its options view
 * through the callback given to bind. For a non-video item the title is empty. Each bind replaces
 * both listeners, so a recycled row reports only the item it was bound to last.
 */
package tv.vhx.collection.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.ui.item.ItemContext

class VHXListItemHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)) {
    /**
     * Both actions carry the bound ItemContext, so the handler knows which item the tapped row
     * holds.
     */
    sealed class ListItemAction {
        class Selected(val itemContext: ItemContext<out Item>) : ListItemAction()
        class OptionsSelected(val itemContext: ItemContext<out Item>) : ListItemAction()
    }

    fun bind(itemContext: ItemContext<out Item>, onAction: (ListItemAction) -> Unit) {
        itemView.findViewById<TextView>(R.id.list_item_title).text = (itemContext.item as? OttVideo)?.title
        itemView.setOnClickListener { onAction(ListItemAction.Selected(itemContext)) }
        itemView.findViewById<TextView>(R.id.list_item_options).setOnClickListener { onAction(ListItemAction.OptionsSelected(itemContext)) }
    }
}
