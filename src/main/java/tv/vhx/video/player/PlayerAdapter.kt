package tv.vhx.video.player

import com.vimeo.player.chromecast.CastManager
import com.vimeo.player.core.VimeoVideoPlayer

/** What the controls ask of the player, whether it plays here or on a cast device. */
class PlayerAdapter(private val player: VimeoVideoPlayer, private val castManager: CastManager?) {
    enum class Action { SkipNext, SkipPrevious }

    fun isCasting() = castManager?.isConnected() == true

    fun isPlaying() = player.isPlaying()

    fun getCurrentPosition() = player.position
}
