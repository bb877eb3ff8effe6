/*
 * Pairs an item with the context it was opened from, which may be null.
 */
package tv.vhx.ui.item

import com.vimeo.player.ott.models.Item

class ItemContext<T : Item>(val item: T, val parent: ContextParent? = null)
