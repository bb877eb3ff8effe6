/*
 * Wraps a player and an optional cast manager to report casting (false without a manager), playing
 * state and position.
 */
package tv.vhx.video.player

import com.vimeo.player.chromecast.CastManager
import com.vimeo.player.core.VimeoVideoPlayer

class PlayerAdapter(private val player: VimeoVideoPlayer, private val castManager: CastManager?) {
    enum class Action { SkipNext, SkipPrevious }

    fun isCasting() = castManager?.isConnected() == true

    fun isPlaying() = player.isPlaying()

    fun getCurrentPosition() = player.position
}
