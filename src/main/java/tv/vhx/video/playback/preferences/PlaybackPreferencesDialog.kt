/*
 * Shows toggles for autoplay, continuous playback and background audio, and saves each one to the
 * app preferences as soon as it is tapped.
 */
package tv.vhx.video.playback.preferences

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import tv.vhx.R
import tv.vhx.VHXApplication

class PlaybackPreferencesDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val preferences = VHXApplication.preferences
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.playback_settings)
            .setMultiChoiceItems(
                R.array.playback_preferences,
                booleanArrayOf(preferences.autoplay, preferences.continuousPlayback, preferences.backgroundAudio)
            ) { _, which, checked ->
                when (which) {
                    0 -> preferences.autoplay = checked
                    1 -> preferences.continuousPlayback = checked
                    else -> preferences.backgroundAudio = checked
                }
            }
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
