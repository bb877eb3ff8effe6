/*
 * Gives leanback card clicks a default handling. The clicked card's item is reported as an
 * item-selected analytics event, then routed by the implementer's item router through its
 * navigation controller. Implementers only store the router and the controller, and either may be
 * null.
 */
package tv.vhx.tv

import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.models.collection.Collection
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.presenter.CardPresenter

/** A click on a card sends its analytics and routes its item through the navigation controller. */
interface OnCardItemViewClickedListener : OnItemViewClickedListener {
    fun setNavigationController(navigationController: NavigationController?)
    fun getNavigationController(): NavigationController?
    fun getItemRouter(): ItemRouter?
    fun setItemRouter(itemRouter: ItemRouter?)

    fun sendItemSelectedAnalytics(cardItem: CardPresenter.CardItem.Item, indexOnRow: Int?) {
        val item = cardItem.itemContext.item
        // Anything that is not a collection is reported with the video type. Only the title field
        // matching the item's type is filled; the other is null.
        AnalyticsClient.sendEvent(
            platformEvent = PlatformEventType.ITEM_SELECTED,
            itemId = item.id,
            itemType = if (item is Collection) AnalyticsItemType.Collection else AnalyticsItemType.Video,
            videoTitle = (item as? OttVideo)?.title,
            collectionTitle = (item as? Collection)?.title,
            position = indexOnRow,
        )
    }

    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        // Clicks on anything other than a card item are ignored.
        val cardItem = item as? CardPresenter.CardItem.Item ?: return
        // Analytics are sent before routing, even when no router or controller is set. No row
        // position is known here, so null is sent.
        sendItemSelectedAnalytics(cardItem, null)
        // With no controller, the elvis return skips the route call.
        getItemRouter()?.route(cardItem.itemContext, getNavigationController() ?: return)
    }
}
