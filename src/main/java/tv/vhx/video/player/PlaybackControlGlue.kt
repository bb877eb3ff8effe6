/*
 * Player events and calls on this glue update one state flow that the view renders, and errors
 * also go to a shared flow for one-off display. Control presses either drive the player directly
 * or become Action values for the callback from setActionCallback, which does nothing until set.
 * load decides a video's start position and autoplay and applies pending deep link parameters
 * once.
 */
package tv.vhx.video.player

import android.view.View
import android.view.ViewGroup
import com.vimeo.player.chromecast.CastManager
import com.vimeo.player.core.SimpleVimeoVideoPlayerListener
import com.vimeo.player.core.VimeoVideoPlayer
import com.vimeo.player.core.VimeoVideoPlayerAdListener
import com.vimeo.player.ott.models.video.OttVideo
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import tv.vhx.VHXApplication
import tv.vhx.util.DeepLinkHelper
import tv.vhx.video.playback.VHXPlayerService

/** Joins the player and its cast device to the player view: it keeps the view's state and turns controls into actions. */
class PlaybackControlGlue(private val player: VimeoVideoPlayer, private val castManager: CastManager?) {
    sealed class Action {
        object FullScreen : Action()
        object SkipNext : Action()
        object SkipPrevious : Action()
        object PlaybackSettings : Action()
        object Subtitle : Action()
        class RestartPlayback(val initialTimeCode: Long) : Action()
        object AdTapped : Action()
        object StartPlayback : Action()
    }

    private var actionCallback: (Action) -> Unit = {}
    /**
     * Pending deep link parameters; load consumes them and sets this back to null.
     */
    private var deepLinkParameters: DeepLinkHelper.DeepLinkParameters? = null
    private var inPictureInPicture = false
    /**
     * The video from the latest load, compared by identity when playback finishes.
     */
    private var loaded: OttVideo? = null
    val state = MutableStateFlow(PlayerView.State())
    /**
     * With room for 8 buffered reasons, tryEmit never has to suspend; if subscribers fall that far
     * behind, a new reason is dropped, though state still holds it.
     */
    val errors = MutableSharedFlow<VHXPlayerService.Reason>(extraBufferCapacity = 8)
    val playerAdapter = PlayerAdapter(player, castManager)

    val controlsListener = object : PlayerView.PlayerControlsListener {
        // Order matters: a playing player pauses, an ended video restarts from 0, a player with no
        // video asks the screen to start playback, and otherwise playback resumes.
        override fun onPlayPausePressed() = when {
            player.isPlaying() -> pause()
            state.value.playbackState == PlayerView.PlaybackState.ENDED -> actionCallback(Action.RestartPlayback(0))
            player.video == null -> actionCallback(Action.StartPlayback)
            else -> play()
        }

        override fun onSkipNextPressed() = skipNext()
        override fun onSkipPreviousPressed() = skipPrevious()
        override fun onFullscreenPressed() = actionCallback(Action.FullScreen)
        override fun onSettingsPressed() = actionCallback(Action.PlaybackSettings)
        override fun onSubtitlesPressed() = actionCallback(Action.Subtitle)
    }

    val playerEventListener = object : SimpleVimeoVideoPlayerListener {
        override fun onVideoLoaded() = state.update {
            // A successful load clears any earlier error.
            it.copy(playbackState = PlayerView.PlaybackState.READY, error = null, title = player.video?.title)
        }

        override fun onPlayStateChanged(isPlaying: Boolean) = state.update {
            it.copy(playbackState = if (isPlaying) PlayerView.PlaybackState.PLAYING else PlayerView.PlaybackState.PAUSED)
        }

        /** With continuous playback the playlist's next video follows; another screen's video is left alone. */
        override fun onVideoPlayerFinished() {
            if (player.video !== loaded) return
            state.update { it.copy(playbackState = PlayerView.PlaybackState.ENDED) }
            // The SkipNext flag comes from the view model's setActions; the map holds Any, so only
            // a Boolean true continues.
            if (VHXApplication.preferences.continuousPlayback && state.value.actions[PlayerAdapter.Action.SkipNext] == true) skipNext()
        }
    }

    val playerAdEventListener = object : VimeoVideoPlayerAdListener {
        override fun onAdTapped() = actionCallback(Action.AdTapped)
    }

    fun setActionCallback(callback: (Action) -> Unit) {
        actionCallback = callback
    }

    /** A deep link's open-only and resume time apply to the next video loaded. */
    fun setDeepLinkParameters(parameters: DeepLinkHelper.DeepLinkParameters) {
        deepLinkParameters = parameters
    }

    fun load(video: OttVideo, url: String, autoplay: Boolean, position: Long) {
        // Reads and clears the parameters in one step so they apply to this load only.
        val deepLink = deepLinkParameters.also { deepLinkParameters = null }
        loaded = video
        // Resume time overrides position and open-only turns autoplay off: position 0 with
        // resumeTime 90000 and open-only loads at 90000, paused.
        player.load(video, url, deepLink?.resumeTime ?: position, autoplay && deepLink?.isOpenOnly != true)
        castManager?.load(video)
    }

    fun setActions(actions: Map<PlayerAdapter.Action, Any>) = state.update { it.copy(actions = actions) }

    fun reportError(reason: VHXPlayerService.Reason) {
        state.update { it.copy(error = reason) }
        errors.tryEmit(reason)
    }

    fun setupPlayerView(container: ViewGroup?) {
        player.display = container
    }

    fun setUpMediaRouteButton(button: View) = button.setOnClickListener {
        // A connected cast session ends, otherwise one starts; without a cast manager nothing
        // happens.
        castManager?.run { if (isConnected()) endSession() else startSession() }
    }

    fun addMediaRouteCallback(flags: Int = 0) {
        castManager?.discoveryFlags = flags
    }

    fun removeMediaRouteCallback() {
        castManager?.discoveryFlags = null
    }

    fun showControls() = state.update { it.copy(showHUD = true) }

    fun hideControls() = state.update { it.copy(showHUD = false) }

    /** This player view has no seek bar, so it never seeks. */
    fun isSeeking() = false

    fun isInPictureInPictureMode() = inPictureInPicture

    fun notifyPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        // Only recorded here; isInPictureInPictureMode returns the last value given.
        inPictureInPicture = isInPictureInPictureMode
    }

    fun notifyFullscreenStateChanged(isFullscreen: Boolean) = state.update { it.copy(isFullscreen = isFullscreen) }

    fun play() = player.play()

    fun pause() = player.pause()

    /**
     * The screen performs skips through the action callback, not this class.
     */
    fun skipNext() = actionCallback(Action.SkipNext)

    fun skipPrevious() = actionCallback(Action.SkipPrevious)

    fun release() = player.removeVideoPlayer()
}
