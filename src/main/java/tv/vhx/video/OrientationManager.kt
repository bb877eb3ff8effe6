/*
 * Watches the device's physical rotation and, when a turn crosses between portrait and landscape
 * while enabled, passes the user orientation setting to setOrientation. onResume and onPause start
 * and stop the sensor listener, while disable only stops the hand-back.
 */
package tv.vhx.video

import android.content.Context
import android.content.pm.ActivityInfo
import android.view.OrientationEventListener

/** While resumed, a turn of the device gives an orientation that the screen forced back to the user. */
class OrientationManager(context: Context, private val setOrientation: (Int) -> Unit) {
    private var enabled = false
    private var wasPortrait: Boolean? = null
    private val listener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(degrees: Int) {
            if (degrees == ORIENTATION_UNKNOWN) return
            // Near 0°, 180° or 360° counts as portrait: 100° is landscape, 200° is portrait.
            val portrait = degrees < 45 || degrees > 315 || degrees in 135..225
            // The first reading only records the starting posture, because wasPortrait is still
            // null.
            if (enabled && wasPortrait != null && wasPortrait != portrait) setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
            wasPortrait = portrait
        }
    }

    fun onResume(context: Context) {
        enabled = true
        listener.enable()
    }

    fun onPause(context: Context) = listener.disable()

    fun disable() {
        enabled = false
    }

    fun undoOrientationChanges() = setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
}
