package tv.vhx.ui.item.listing.header

import tv.vhx.R

/** A row above a list of items. */
sealed class ItemsListHeader(val label: Int) {
    object SortListHeader : ItemsListHeader(R.string.sort_by)
}
