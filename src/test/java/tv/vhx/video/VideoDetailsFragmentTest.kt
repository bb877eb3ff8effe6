package tv.vhx.video

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.widget.TextView
import androidx.core.view.isVisible
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.*

@RunWith(RobolectricTestRunner::class)
class VideoDetailsFragmentTest {
    private val server = startServer()
    private val activity = launchHome()
    private val player get() = VHXApplication.player

    private fun screenEvent(screen: String) = server.events.firstOrNull { it.optString("screen") == screen }

    @Test
    fun opensAVideoByIdWithItsTitleAndPlaysIt() {
        activity.open(VideoDetailsFragment.newInstance(11))
        waitUntil { player.isPlaying() && screenEvent("video_mobile") != null }
        assertEquals(11L, player.video!!.id)
        assertEquals("Ocean Drive", activity.findViewById<TextView>(R.id.item_title).text)
        assertEquals(11, screenEvent("video_mobile")!!.getLong("item_id"))
    }

    @Test
    fun skipsToThePlaylistsNextVideoAndBackReturnsToThePrevious() {
        val details = activity.open(VideoDetailsFragment.newInstance(11))
        waitUntil { player.isPlaying() }
        details.playbackControlGlue.controlsListener.onSkipNextPressed()
        waitUntil { player.video?.id == 12L }
        activity.onBackPressed()
        waitUntil { player.video?.id == 11L }
        activity.onBackPressed()
        waitUntil { activity.top() !is VideoDetailsFragment }
    }

    @Test
    fun entersAndLeavesFullscreen() {
        val details = activity.open(VideoDetailsFragment.newInstance(11))
        details.playbackControlGlue.controlsListener.onFullscreenPressed()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.requestedOrientation)
        details.onConfigurationChanged(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        waitUntil { details.model.playerViewState.value.isFullscreen }
        assertFalse(details.detailsBinding.root.findViewById<android.view.View>(R.id.video_info_container).isVisible)
        details.onConfigurationChanged(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        waitUntil { !details.model.playerViewState.value.isFullscreen }
    }

    @Test
    fun collapsesToTheMiniPlayerAndExpands() {
        val details = activity.open(VideoDetailsFragment.newInstance(11))
        details.getVideoDetailsUiActions().collapse()
        assertTrue(details.constraints.isCollapsed() && details.playerBinding.videoThumbnailCollapsed.isVisible)
        details.playerBinding.collapsedInfoContainer.performClick()
        assertFalse(details.constraints.isCollapsed() || details.playerBinding.videoThumbnailCollapsed.isVisible)
    }

    @Test
    fun opensALiveEvent() {
        activity.open(VideoDetailsFragment.newInstanceForLiveEvent(41))
        waitUntil { player.video?.id == 31L && screenEvent("live_event") != null }
        assertEquals(41, screenEvent("live_event")!!.getLong("item_id"))
    }
}
