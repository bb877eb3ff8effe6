/*
 * Builds a player overlay in code: a full-size video container, a centred row of skip, play/pause
 * and retry buttons, a bottom-end row of settings, subtitles, cast and fullscreen buttons, and a
 * top-end message. Taps go to the registered PlayerControlsListener, except retry, which calls
 * tryAgain on a hosting HomeActivity, and the cast button, whose own handler is empty. Callers
 * push a whole State through setState, which sets every label, enabled flag and visibility, and
 * the message, from it.
 */
package tv.vhx.video.player

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import tv.vhx.R
import tv.vhx.home.HomeActivity
import tv.vhx.video.playback.VHXPlayerService

class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    interface PlayerControlsListener {
        fun onPlayPausePressed()
        fun onSkipNextPressed()
        fun onSkipPreviousPressed()
        fun onFullscreenPressed()
        fun onSettingsPressed()
        fun onSubtitlesPressed()
    }

    enum class PlaybackState { IDLE, READY, PLAYING, PAUSED, ENDED }

    /**
     * An actions entry enables its button only when its value equals true; any other value or a
     * missing key disables it.
     */
    data class State(
        val isFullscreen: Boolean = false,
        val playbackState: PlaybackState = PlaybackState.IDLE,
        val showHUD: Boolean = true,
        val error: VHXPlayerService.Reason? = null,
        val liveEventMessage: String? = null,
        val upNextProgress: Int = 0,
        val actions: Map<PlayerAdapter.Action, Any> = emptyMap(),
        val title: String? = null,
    )

    /**
     * While this is null, tapping the listener-driven buttons does nothing.
     */
    private var listener: PlayerControlsListener? = null
    val videoContainer = FrameLayout(context)
    val centerControlsContainer = LinearLayout(context)
    val controlsContainer = LinearLayout(context)
    val castMediaButton = button(R.string.cast) {}
    private val previousButton = button(R.string.previous) { listener?.onSkipPreviousPressed() }
    private val playPauseButton = button(R.string.play) { listener?.onPlayPausePressed() }
    private val nextButton = button(R.string.next) { listener?.onSkipNextPressed() }
    private val fullscreenButton = button(R.string.fullscreen) { listener?.onFullscreenPressed() }
    /**
     * Outside a HomeActivity the as? cast gives null and the tap does nothing.
     */
    private val retryButton = button(R.string.try_again) { (context as? HomeActivity)?.tryAgain() }
    private val messageView = TextView(context).apply { setTextColor(context.getColor(R.color.primary_text)) }

    init {
        addView(videoContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The order of adding sets the left-to-right order in each row.
        listOf(previousButton, playPauseButton, nextButton, retryButton).forEach(centerControlsContainer::addView)
        addView(centerControlsContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        listOf(button(R.string.settings) { listener?.onSettingsPressed() }, button(R.string.subtitles) { listener?.onSubtitlesPressed() },
            castMediaButton, fullscreenButton).forEach(controlsContainer::addView)
        addView(controlsContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
        addView(messageView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

    fun setPlayerControlsListener(listener: PlayerControlsListener?) {
        this.listener = listener
    }

    fun setState(state: State) {
        // An error keeps the centre row visible even with the HUD hidden, so retry stays
        // reachable; e.g. showHUD false plus an error shows only that row.
        centerControlsContainer.isVisible = state.showHUD || state.error != null
        controlsContainer.isVisible = state.showHUD
        playPauseButton.setText(if (state.playbackState == PlaybackState.PLAYING) R.string.pause else R.string.play)
        nextButton.isEnabled = state.actions[PlayerAdapter.Action.SkipNext] == true
        previousButton.isEnabled = state.actions[PlayerAdapter.Action.SkipPrevious] == true
        fullscreenButton.setText(if (state.isFullscreen) R.string.exit_fullscreen else R.string.fullscreen)
        retryButton.isVisible = state.error != null
        // An error wins over the live-event message, which wins over the title; with none of them
        // set the text is null.
        messageView.text = if (state.error != null) context.getString(R.string.video_player_playback_generic_message_error)
        else state.liveEventMessage ?: state.title
    }

    private fun button(label: Int, onClick: () -> Unit) = Button(context).apply {
        setText(label)
        setOnClickListener { onClick() }
    }
}
