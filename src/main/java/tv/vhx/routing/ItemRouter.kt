/*
 * Maps a chosen item to the screen that shows it and hands that screen to a navigation controller.
 * A collection gets its own paging grid, tagged by the collection's id, so each collection has a
 * distinct back-stack name. A live event or video gets a details fragment under the details tag,
 * and the host may reuse an existing details fragment for it.
 */
package tv.vhx.routing

import androidx.leanback.app.TvItemsGridFragment
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.extractRealItem
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.navigation.NavigationController
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.ui.item.ItemContext
import tv.vhx.video.VideoDetailsFragment

/** Opens an item picked on a screen: a collection in its own grid, a video or live event in its details. */
class ItemRouter(val screen: Screen) {
    fun route(itemContext: ItemContext<out Item>, navigationController: NavigationController) {
        // A video is first passed through extractRealItem, and when that gives null the item
        // itself is matched. Types outside the three branches open nothing.
        when (val item = (itemContext.item as? OttVideo)?.extractRealItem() ?: itemContext.item) {
            is Collection -> navigationController.navigateTo(
                TvItemsGridFragment.newInstance(itemContext, item.title, Screen.COLLECTION, ItemsPagingSourceFactory.ContentType.Collection(item.id)),
                "collection_${item.id}"
            )
            is LiveEvent -> navigationController.navigateTo(
                VideoDetailsFragment.newInstanceForLiveEvent(item.id, itemContext.parent), VideoDetailsFragment.TAG
            )
            is OttVideo -> navigationController.navigateTo(
                VideoDetailsFragment.newInstance(item.id, itemContext.parent), VideoDetailsFragment.TAG
            )
        }
    }
}
