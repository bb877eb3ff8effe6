package tv.vhx.util

/**
 * Holds the deep link parameter type that PlaybackControlGlue consumes.
 */
object DeepLinkHelper {
    /** What a deep link asks of a video: open it without playing, or play from resumeTime (ms). */
    data class DeepLinkParameters(val isOpenOnly: Boolean, val resumeTime: Long?)
}
