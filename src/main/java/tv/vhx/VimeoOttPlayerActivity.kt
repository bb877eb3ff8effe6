/*
 * Handles picture-in-picture for the player's activity. It enters picture-in-picture when the user
 * leaves while the shared player is playing, and updatePipParams sets one remote action that
 * matches the current playback state.
 */
package tv.vhx

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Intent
import android.graphics.drawable.Icon
import androidx.fragment.app.FragmentActivity

abstract class VimeoOttPlayerActivity : FragmentActivity() {
    fun updatePipParams() {
        val playing = VHXApplication.player.isPlaying()
        // While the player is playing, the action offers pause; otherwise it offers play.
        val title = getString(if (playing) R.string.pause else R.string.play)
        val action = RemoteAction(
            Icon.createWithResource(this, if (playing) R.drawable.ic_pause else R.drawable.ic_play), title, title,
            PendingIntent.getBroadcast(this, 0, Intent("media_control").setPackage(packageName), PendingIntent.FLAG_IMMUTABLE)
        )
        setPictureInPictureParams(PictureInPictureParams.Builder().setActions(listOf(action)).build())
    }

    fun updatePipControls() = updatePipParams()

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Picture-in-picture is entered with empty params, not with the action built by
        // updatePipParams.
        if (VHXApplication.player.isPlaying()) enterPictureInPictureMode(PictureInPictureParams.Builder().build())
    }
}
