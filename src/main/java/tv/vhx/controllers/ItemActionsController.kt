package tv.vhx.controllers

import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction

object ItemActionsController {
    /** An unlocked video can be played and downloaded; a locked one offers the purchase of its products. */
    @Suppress("UNCHECKED_CAST")
    fun getUnlockedActions(itemContext: ItemContext<out Item>): List<CallToAction> {
        // Items other than videos get no actions.
        val video = itemContext.item as? OttVideo ?: return emptyList()
        return if (AccessController.canWatch(itemContext as ItemContext<OttVideo>)) {
            listOf(CallToAction.Play(video.id), CallToAction.Download(video.id))
        } else {
            // One purchase action per product. A video with no products is watchable, so it never
            // reaches this branch.
            video.productIds.orEmpty().map { CallToAction.Purchase(it) }
        }
    }
}
