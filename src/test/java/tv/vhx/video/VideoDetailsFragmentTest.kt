/*
 * Exercises the video details screen: playlist skips undone by back, fullscreen driven by
 * orientation, a tag link that collapses the screen to a mini player that expands or closes, and a
 * live event. Controls are pressed through playbackControlGlue's listener, and configuration
 * changes are handed to the fragment by hand.
 */
package tv.vhx.video

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import androidx.core.view.isVisible
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.*
import tv.vhx.video.metadata.MetadataSearchFragment

@RunWith(RobolectricTestRunner::class)
class VideoDetailsFragmentTest {
    private val server = startServer()
    private val activity = launchHome()
    private val player get() = VHXApplication.player

    /**
     * First analytics event posted for the given screen, or null.
     */
    private fun screenEvent(screen: String) = server.events.firstOrNull { it.optString("screen") == screen }

    @Test
    fun skipsToThePlaylistsNextVideoAndBackReturnsToThePrevious() {
        val details = activity.open(VideoDetailsFragment.newInstance(11))
        waitUntil { player.isPlaying() }
        details.playbackControlGlue.controlsListener.onSkipNextPressed()
        waitUntil { player.video?.id == 12L }
        // The first back returns to video 11 in the same screen; the second leaves it.
        activity.onBackPressed()
        waitUntil { player.video?.id == 11L }
        activity.onBackPressed()
        waitUntil { activity.top() !is VideoDetailsFragment }
    }

    @Test
    fun entersAndLeavesFullscreen() {
        val details = activity.open(VideoDetailsFragment.newInstance(11))
        details.playbackControlGlue.controlsListener.onFullscreenPressed()
        // Fullscreen only requests landscape here; the test then sends the landscape configuration
        // itself and waits for the state.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.requestedOrientation)
        details.onConfigurationChanged(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        waitUntil { details.model.playerViewState.value.isFullscreen }
        assertFalse(details.detailsBinding.root.findViewById<android.view.View>(R.id.video_info_container).isVisible)
        details.onConfigurationChanged(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        waitUntil { !details.model.playerViewState.value.isFullscreen }
    }

    @Test
    fun aTagCollapsesTheDetailsToAMiniPlayerThatExpandsOrCloses() {
        val details = activity.open(VideoDetailsFragment.newInstance(11))
        val layer = activity.findViewById<android.view.View>(R.id.details_container)
        // Tapping the Drama tag opens its search in the home container and shrinks the details
        // layer to collapsed_player_height; reused to collapse twice.
        val collapse = {
            activity.window.decorView.withText("Drama•").tapLink()
            waitUntil { activity.screen() is MetadataSearchFragment && layer.height == activity.resources.getDimensionPixelSize(R.dimen.collapsed_player_height) }
        }
        waitUntil { player.isPlaying() }
        collapse()
        assertTrue(details.playerBinding.videoThumbnailCollapsed.isVisible && player.isPlaying())
        details.playerBinding.collapsedInfoContainer.performClick()
        // Tapping the collapsed info expands the player again.
        assertFalse(details.constraints.isCollapsed() || details.playerBinding.videoThumbnailCollapsed.isVisible)
        collapse()
        details.playerBinding.collapsedCloseButton.performClick()
        waitUntil { activity.top() is MetadataSearchFragment }
        // Closing the mini player also stops playback.
        assertFalse(player.isPlaying())
    }

    @Test
    fun opensALiveEvent() {
        activity.open(VideoDetailsFragment.newInstanceForLiveEvent(41))
        // Live event 41 plays video 31, and the analytics event names the event's id, not the
        // video's.
        waitUntil { player.video?.id == 31L && screenEvent("live_event") != null }
        assertEquals(41, screenEvent("live_event")!!.getLong("item_id"))
    }
}
