package tv.vhx.interactors.player

/** Whether a video that loads while its screen is not in front keeps playing. */
class ShouldPlayInteractor(
    private val isCasting: Boolean,
    private val isInPictureInPicture: Boolean,
    private val isResumed: Boolean,
    private val playbackRequested: Boolean,
    private val backgroundAudio: Boolean,
) {
    /**
     * Casting, picture in picture or a resumed screen each suffice alone. Background audio counts
     * only when playback was requested.
     */
    fun shouldPlay() = isCasting || isInPictureInPicture || isResumed || (playbackRequested && backgroundAudio)
}
