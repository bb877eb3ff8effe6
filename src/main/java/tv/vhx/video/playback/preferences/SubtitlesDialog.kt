/*
 * Lets the user pick a subtitle track or turn subtitles off, with the off entry first.
 */
package tv.vhx.video.playback.preferences

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import tv.vhx.R
import tv.vhx.VHXApplication

class SubtitlesDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val player = VHXApplication.player
        val choices = listOf(getString(R.string.subtitles_off)) + player.subtitleTracks
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.subtitles)
            .setSingleChoiceItems(choices.toTypedArray(), choices.indexOf(player.selectedSubtitle).coerceAtLeast(0)) { dialog, which ->
                player.selectedSubtitle = player.subtitleTracks.getOrNull(which - 1)
                dialog.dismiss()
            }
            .create()
    }
}
