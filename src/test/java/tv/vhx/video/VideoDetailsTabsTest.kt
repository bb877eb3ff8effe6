/*
 * Checks the details screen below the player on a 1400dp-tall screen: the item header with its
 * tags and badges, tapping playlist rows, the options dialog of an unlocked and a locked video,
 * sorting, and a later tag's search whose result plays in the same details. Views are looked up by
 * id in the whole activity, so only attached ones are found.
 */
package tv.vhx.video

import android.app.AlertDialog
import android.view.View
import android.widget.*
import androidx.leanback.app.TvItemsGridFragment
import com.google.android.flexbox.FlexboxLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tv.vhx.*
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.item.header.ItemHeaderView
import tv.vhx.video.metadata.MetadataSearchFragment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class VideoDetailsTabsTest {
    private val server = startServer()
    private val activity = launchHome()

    private fun header(id: Int) = activity.findViewById<View>(id)
    /**
     * Items of the single ListView in the latest dialog, which must be an ItemActionsDialog.
     */
    private fun actionsListed() = (ShadowDialog.getLatestDialog() as ItemActionsDialog).window!!.decorView.allOf<ListView>().single()
        .adapter.let { adapter -> (0 until adapter.count).map { adapter.getItem(it) } }

    @Test
    fun showsTheHeaderOfTheOpenedVideo() {
        activity.open(VideoDetailsFragment.newInstance(11))
        waitUntil { header(R.id.item_title) != null }
        assertEquals("Ocean Drive", (header(R.id.item_title) as TextView).text)
        val tags = header(R.id.content_container) as FlexboxLayout
        // One TextView per tag: the genre ends in a separator and the year starts with a space.
        assertEquals(listOf("Drama•", " 2020"), (0 until tags.childCount).map { (tags.getChildAt(it) as TextView).text.toString() })
        // For video 11, the 4K and HDR badges show and the 5.1 audio one is gone.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), listOf(R.id.icon4kBadge, R.id.icon51AudioBadge, R.id.iconHDRBadge).map { header(it).visibility })
        (tags.parent as ItemHeaderView).render(ItemHeaderView.State(title = "") {})
        assertEquals(0, tags.childCount)
    }

    @Test
    fun aPlaylistRowTappedLoadsThatVideo() {
        val details = activity.open(VideoDetailsFragment.newInstance(11))
        waitUntil { header(R.id.list_item_title) != null }
        (details.requireView().withText("Coral Reef").parent as View).performClick()
        waitUntil { VHXApplication.player.video?.id == 12L }
        // Moving to another playlist video pushes the previous id, 11, onto the back stack.
        assertEquals(listOf(11L), details.model.videoHistoryBackStack.toList())
    }

    @Test
    fun theOptionsListTheActionsOfAnUnlockedAndALockedVideo() {
        val details = activity.open(VideoDetailsFragment.newInstance(11)).requireView()
        waitUntil { header(R.id.item_options_button) != null }
        header(R.id.item_options_button).performClick()
        assertEquals(listOf("Play", "Download"), actionsListed())
        // The wait searches the first fragment's view, so the new video's rows are expected to
        // show there.
        activity.navigateTo(VideoDetailsFragment.newInstance(21), VideoDetailsFragment.TAG)
        waitUntil { details.allOf<TextView>().any { it.text.toString() == "Silver Edition" } }
        (details.withText("Silver Edition").parent as View).findViewById<View>(R.id.list_item_options).performClick()
        // A locked video offers only Purchase.
        assertEquals(listOf("Purchase"), actionsListed())
    }

    @Test
    fun aSortChoiceReordersThePlaylist() {
        val details = activity.open(VideoDetailsFragment.newInstance(11))
        waitUntil { header(R.id.list_item_title) != null }
        // The first sort option is expected to order titles alphabetically, as the assertion
        // lists.
        activity.window.decorView.withText(activity.getString(R.string.sort_by)).performClick()
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 0, 0) }
        assertEquals(listOf("Blue Whale", "Coral Reef", "Ocean Drive"), details.model.playlist.value!!.map { it.item.title })
    }

    @Test
    fun aLaterTagOpensItsSearchWhoseResultPlaysInTheSameDetails() {
        val details = activity.open(VideoDetailsFragment.newInstance(11))
        waitUntil { header(R.id.content_container) != null && VHXApplication.player.isPlaying() }
        ((header(R.id.content_container) as FlexboxLayout).getChildAt(1) as TextView).tapLink()
        waitUntil { (activity.screen() as? MetadataSearchFragment)?.isResumed == true }
        // A lambda, so each call finds the search screen's single child grid anew.
        val grid = { activity.screen()!!.childFragmentManager.fragments.single() as TvItemsGridFragment }
        waitUntil { grid().adapter.size() == 2 }
        assertEquals("2020", grid().title)
        val cards = (grid().adapter as PagingObjectAdapter<*>).items
        grid().onItemViewClickedListener.onItemClicked(null, cards[1], null, null)
        // Waits for video 13 playing in expanded details and one posted event carrying an "event"
        // key.
        waitUntil { VHXApplication.player.video?.id == 13L && VHXApplication.player.isPlaying() && !details.constraints.isCollapsed() && server.events.any { it.has("event") } }
        assertSame(details, activity.top())
        // The event gives the clicked card's position and the result count: index 1 of 2 results.
        assertEquals("1 2", server.events.single { it.has("event") }.let { "${it.getInt("position")} ${it.getInt("total_count")}" })
        // Back leaves details for the search first, then the search for the home grid.
        activity.onBackPressed()
        waitUntil { activity.top() is MetadataSearchFragment }
        activity.onBackPressed()
        waitUntil { activity.top() is TvItemsGridFragment }
    }
}
