/*
 * Item list headers, each labelled by a string resource; one labels sorting.
 */
package tv.vhx.ui.item.listing.header

import tv.vhx.R

sealed class ItemsListHeader(val label: Int) {
    object SortListHeader : ItemsListHeader(R.string.sort_by)
}
