package tv.vhx.controllers.access

import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.ui.item.ItemContext

/** Decides access from a video's product ids and the product ids the server says are unlocked. */
object AccessController {
    fun isProductUnlocked(productId: Long) = AccessApiClient.unlockedProductIdsLiveData.value.orEmpty().contains(productId)

    fun canWatch(videoContext: ItemContext<OttVideo>) =
        videoContext.item.productIds.orEmpty().let { it.isEmpty() || it.any(::isProductUnlocked) }

    fun canComment(videoContext: ItemContext<OttVideo>) = canWatch(videoContext)
}
