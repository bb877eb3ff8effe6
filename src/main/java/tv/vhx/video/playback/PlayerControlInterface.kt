package tv.vhx.video.playback

/**
 * Playback commands; pause does nothing unless an implementer overrides it.
 */
interface PlayerControlInterface {
    fun play()
    fun pause() {}
    fun skipNext()
    fun skipPrevious()
}
