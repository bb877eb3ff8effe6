/*
 * Checks the leanback grid shown on the home screen: paging, a collection opening in its own grid,
 * the analytics events posted on the way, the purchases card tied to unlocked products, and
 * retrying failed requests. Cards are read from the grid's PagingObjectAdapter, and clicks go
 * straight to its item-clicked listener with null views.
 */
package tv.vhx.tv

import android.widget.TextView
import androidx.leanback.app.TvItemsGridFragment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.*
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.video.VideoDetailsFragment

@RunWith(RobolectricTestRunner::class)
class TvItemsGridFragmentTest {
    private val server = startServer()
    /**
     * Lazy, so a test can set server.failures before the activity starts loading.
     */
    private val activity by lazy { launchHome() }

    private fun grid() = activity.top() as TvItemsGridFragment
    private fun cards() = (grid().adapter as PagingObjectAdapter<*>).items.map { (it as CardPresenter.CardItem.Item).itemContext.item }
    private fun event(key: String, value: String) = server.events.firstOrNull { it.optString(key) == value }

    private fun click(id: Long) {
        val card = (grid().adapter as PagingObjectAdapter<*>).items.first { (it as CardPresenter.CardItem.Item).itemContext.item.id == id }
        val shown = grid()
        shown.onItemViewClickedListener.onItemClicked(null, card, null, null)
        // Returns once another fragment is on top and resumed; a click that opens nothing times
        // out.
        waitUntil { activity.top() != shown && activity.top()?.isResumed == true }
    }

    @Test
    fun showsTheCollectionsCardsAndLoadsTheNextPageWhenScrolled() {
        waitUntil { cards().size >= 6 }
        assertEquals("Home", grid().title)
        grid().setSelectedPosition(cards().lastIndex)
        // Selecting the last card is expected to load the next page, 11 cards in all.
        waitUntil { cards().size == 11 }
        assertEquals(listOf("Ocean Series", "Premium"), cards().take(2).map { (it as Collection).title })
    }

    @Test
    fun aCollectionOpensInItsOwnSquareGridWhoseItemsNameIt() {
        waitUntil { cards().isNotEmpty() }
        // Detaches and reattaches the grid so its view is rebuilt before the click.
        activity.supportFragmentManager.run { beginTransaction().detach(grid()).commitNow(); beginTransaction().attach(grid()).commitNow() }
        click(2)
        assertEquals("Ocean Series", grid().title)
        assertEquals(5, grid().gridPresenter.numberOfColumns)
        waitUntil { cards().size == 3 && event("screen", "collection") != null }
        assertNull(event("screen", "home"))
        assertEquals("ITEM_SELECTED", event("item_id", "2")!!.getString("event"))
        click(11)
        assertTrue(activity.top() is VideoDetailsFragment)
        waitUntil { event("screen", "video_mobile") != null }
        assertEquals(2, event("screen", "video_mobile")!!.getLong("context_parent_id"))
    }

    @Test
    fun thePurchasesCardOpensAnEmptyGridUntilAProductIsUnlocked() {
        waitUntil { cards().size >= 6 }
        // -3 is the purchases card; the server lists for it only unlocked videos that have product
        // ids.
        click(-3)
        assertEquals("Purchases", grid().title)
        waitUntil { grid().titleView.findViewById<TextView>(R.id.subtitle_text).text.toString() == activity.getString(R.string.purchases_tab_empty_state_message_text) }
        activity.onBackPressed()
        // Only the server changes; the later wait for two cards relies on the app fetching the
        // unlocked set again.
        server.unlock(100)
        waitUntil { grid().title == "Home" }
        click(-3)
        waitUntil { cards().size == 2 }
        assertEquals(listOf(21L, 22L), cards().map { it.id })
    }

    @Test
    fun retriesARefreshThatFailed() {
        server.failures = 3
        waitUntil { cards().size >= 6 }
        assertEquals("0 Home", "${server.failures} ${grid().title}")
    }
}
