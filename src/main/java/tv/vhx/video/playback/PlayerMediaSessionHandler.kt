package tv.vhx.video.playback

import android.view.KeyEvent

/**
 * Maps media key codes to playback controls and returns whether the key was handled; play-pause
 * calls play, and other keys return false.
 */
class PlayerMediaSessionHandler(private val controls: PlayerControlInterface) {
    fun onMediaButton(keyCode: Int): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> controls.play()
            KeyEvent.KEYCODE_MEDIA_PAUSE -> controls.pause()
            KeyEvent.KEYCODE_MEDIA_NEXT -> controls.skipNext()
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> controls.skipPrevious()
            else -> return false
        }
        return true
    }
}
