/*
 * Covers what stands between opening a video and its playback: a locked video's payment refusal
 * and later unlock, the parental gate's sum question, the device-limit dialog, an unknown video,
 * the autoplay setting and the missing-file dialog. Results are read from the shared
 * VHXApplication.player and from Robolectric's latest toast and dialog.
 */
package tv.vhx.video

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import tv.vhx.*
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.util.download.DLManager
import tv.vhx.video.playback.VHXPlayerService

@RunWith(RobolectricTestRunner::class)
class AccessTest {
    private val server = startServer()
    private val activity = launchHome()
    private val player get() = VHXApplication.player
    private val unpaid = "Payment required: the store answered unpaid"
    /**
     * Null while no DialogFragment has the parental gate tag.
     */
    private val gate get() = activity.supportFragmentManager.findFragmentByTag("tv.vhx.interactors.parentalgate.ParentalGate") as? DialogFragment

    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun aLockedVideoLeadsToThePurchaseAndPlaysOnceUnlocked() {
        val details = activity.open(VideoDetailsFragment.newInstance(21))
        waitUntil { toast() == unpaid }
        assertTrue(player.video == null && gate == null)
        server.unlock(100)
        // unlock() changes only the server; this refresh pulls the new set into the app's
        // LiveData.
        AccessApiClient.refreshUnlockedProducts()
        waitUntil { AccessApiClient.unlockedProductIdsLiveData.value == setOf(100L) }
        details.playbackControlGlue.controlsListener.onPlayPausePressed()
        waitUntil { player.video?.id == 21L && player.isPlaying() }
    }

    @Test
    fun theParentalGateAsksAGrownUpFirstWhenOn() {
        VHXApplication.preferences.parentalGateEnabled = true
        activity.open(VideoDetailsFragment.newInstance(21))
        waitUntil { gate?.dialog?.isShowing == true }
        // No payment toast may appear while the gate is up.
        assertNull(toast())
        val question = gate!!.requireArguments()
        // The answer is the sum of the gate's a and b arguments; e.g. a=3, b=4 is typed as "7".
        dialog().window!!.decorView.allOf<EditText>().single().setText("${question.getInt("a") + question.getInt("b")}")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { toast() == unpaid }
    }

    @Test
    fun aConcurrentLimitTellsTheViewerTheLimit() {
        // Two other device ids fill the server's set, so with a limit of 2, the number the dialog
        // must show, this device's stream request gets 403.
        server.devices += listOf("tv-2", "tv-3")
        activity.open(VideoDetailsFragment.newInstance(11))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(activity.getString(R.string.device_limit_of, 2), shadowOf(dialog()).message)
        assertNull(player.video)
    }

    @Test
    fun anUnknownVideoShowsTheErrorAndGoesBack() {
        // Uses navigateTo because open() waits for a video context, and the server answers 404 for
        // this id.
        activity.navigateTo(VideoDetailsFragment.newInstance(999), VideoDetailsFragment.TAG)
        waitUntil { toast() != null && activity.top() !is VideoDetailsFragment }
        assertEquals(activity.getString(R.string.video_player_playback_generic_message_error), toast())
    }

    @Test
    fun thePlaybackSettingsChangeAutoplay() {
        activity.open(VideoDetailsFragment.newInstance(11)).playbackControlGlue.controlsListener.onSettingsPressed()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        dialog().listView.let { it.performItemClick(it, 0, 0) }
        assertFalse(VHXApplication.preferences.autoplay)
    }

    @Test
    fun aMissingFilesDialogDownloadsAgainOrStops() {
        val details = activity.open(VideoDetailsFragment.newInstance(11))
        // Raises FileNotFound directly; the positive button is expected to start downloading video
        // 11 again.
        details.handleError(VHXPlayerService.Reason.FileNotFound)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { 11L in DLManager.downloads }
        // This time the negative button must remove that download.
        details.handleError(VHXPlayerService.Reason.FileNotFound)
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { 11L !in DLManager.downloads }
    }
}
