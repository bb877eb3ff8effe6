/*
 * Actions offered on an item, each carrying its label's string resource and the id it acts on.
 */
package tv.vhx.ui.item.action

import tv.vhx.R

sealed class CallToAction(val label: Int) {
    class Play(val videoId: Long) : CallToAction(R.string.action_play)
    class Download(val videoId: Long) : CallToAction(R.string.action_download)
    class Purchase(val productId: Long) : CallToAction(R.string.action_purchase)
}
