/*
 * Shows a video's details followed by its paged item list in one vertical list, and hides the list
 * while loading.
 */
package tv.vhx.video

import android.content.Context
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.ui.StatefulView
import tv.vhx.ui.item.listing.ItemDetailsAdapter
import tv.vhx.ui.item.listing.ItemsPagingAdapter

class ItemContentView(context: Context) : RecyclerView(context), StatefulView<ItemContentView.State> {
    data class State(val detailsAdapter: ItemDetailsAdapter, val pagingAdapter: ItemsPagingAdapter, val isLoading: Boolean)

    init {
        layoutManager = LinearLayoutManager(context)
    }

    override fun render(state: State) {
        // The ConcatAdapter is built only on the first render; adapters in later states are not
        // applied.
        if (adapter == null) adapter = ConcatAdapter(state.detailsAdapter, state.pagingAdapter)
        // INVISIBLE rather than GONE keeps the list's space in the layout while loading.
        visibility = if (state.isLoading) INVISIBLE else VISIBLE
    }
}
