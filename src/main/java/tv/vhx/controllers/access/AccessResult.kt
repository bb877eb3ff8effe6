/*
 * Outcomes of an access check; only denial cases are declared, all as subtypes of AccessDenied.
 * RequiresPurchase carries the item's context, and the other cases carry no data.
 */
package tv.vhx.controllers.access

import com.vimeo.player.ott.models.Item
import tv.vhx.ui.item.ItemContext

sealed class AccessResult {
    sealed class AccessDenied : AccessResult() {
        class RequiresPurchase(val item: ItemContext<out Item>) : AccessDenied()
        object CountryRegionBlocked : AccessDenied()
        object RequiresSubSubscription : AccessDenied()
        object RequiresEntryPass : AccessDenied()
        object LiveEventEnded : AccessDenied()
        object PreRegistration : AccessDenied()
    }
}
