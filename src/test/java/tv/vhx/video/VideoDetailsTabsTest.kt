package tv.vhx.video

import android.app.AlertDialog
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.*
import androidx.leanback.app.TvItemsGridFragment
import com.google.android.flexbox.FlexboxLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tv.vhx.*
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.video.metadata.MetadataSearchFragment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class VideoDetailsTabsTest {
    private val server = startServer()
    private val activity = launchHome()

    private fun header(id: Int) = activity.findViewById<View>(id)
    private fun actionsListed() = (ShadowDialog.getLatestDialog() as ItemActionsDialog).window!!.decorView.allOf<ListView>().single()
        .adapter.let { adapter -> (0 until adapter.count).map { adapter.getItem(it) } }

    @Test
    fun showsTheHeaderOfTheOpenedVideo() {
        activity.open(VideoDetailsFragment.newInstance(11))
        waitUntil { header(R.id.item_title) != null }
        assertEquals("Ocean Drive", (header(R.id.item_title) as TextView).text)
        assertEquals(listOf("Drama•", " 2020, "), (header(R.id.content_container) as FlexboxLayout).let { tags ->
            (0 until tags.childCount).map { (tags.getChildAt(it) as TextView).text.toString() }
        })
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), listOf(R.id.icon4kBadge, R.id.icon51AudioBadge, R.id.iconHDRBadge).map { header(it).visibility })
    }

    @Test
    fun aPlaylistRowTappedLoadsThatVideo() {
        val details = activity.open(VideoDetailsFragment.newInstance(11))
        waitUntil { header(R.id.list_item_title) != null }
        (details.requireView().withText("Coral Reef").parent as View).performClick()
        waitUntil { VHXApplication.player.video?.id == 12L }
        assertEquals(listOf(11L), details.model.videoHistoryBackStack.toList())
    }

    @Test
    fun theOptionsListTheActionsOfAnUnlockedAndALockedVideo() {
        activity.open(VideoDetailsFragment.newInstance(11))
        waitUntil { header(R.id.item_options_button) != null }
        header(R.id.item_options_button).performClick()
        assertEquals(listOf("Play", "Download"), actionsListed())
        val locked = activity.open(VideoDetailsFragment.newInstance(21)).requireView()
        waitUntil { locked.findViewById<View>(R.id.list_item_options) != null }
        locked.findViewById<View>(R.id.list_item_options).performClick()
        assertEquals(listOf("Purchase"), actionsListed())
    }

    @Test
    fun aSortChoiceReordersThePlaylist() {
        val details = activity.open(VideoDetailsFragment.newInstance(11))
        waitUntil { header(R.id.list_item_title) != null }
        activity.window.decorView.withText(activity.getString(R.string.sort_by)).performClick()
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 0, 0) }
        assertEquals(listOf("Blue Whale", "Coral Reef", "Ocean Drive"), details.model.playlist.value!!.map { it.item.title })
    }

    @Test
    fun aTagOpensTheMetadataSearch() {
        activity.open(VideoDetailsFragment.newInstance(11))
        waitUntil { header(R.id.content_container) != null }
        val tag = (header(R.id.content_container) as FlexboxLayout).getChildAt(0) as TextView
        (tag.text as Spanned).getSpans(0, tag.text.length, ClickableSpan::class.java).single().onClick(tag)
        waitUntil { (activity.top() as? MetadataSearchFragment)?.isResumed == true }
        val grid = { activity.top()!!.childFragmentManager.fragments.single() as TvItemsGridFragment }
        waitUntil { grid().adapter.size() == 2 }
        val cards = (grid().adapter as PagingObjectAdapter<*>).items
        grid().onItemViewClickedListener.onItemClicked(null, cards[1], null, null)
        waitUntil { server.events.any { it.optString("event") == "SEARCH_ITEM_SELECTED" } }
        assertEquals("1 2", server.events.single { it.has("event") }.let { "${it.getInt("position")} ${it.getInt("total_count")}" })
    }
}
