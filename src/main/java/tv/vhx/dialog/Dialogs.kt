/*
 * Extension helpers that pop up alert dialogs on a fragment's context. The file-not-found dialog
 * hands each of its two buttons to a caller callback, while the DRM dialog only has a button that
 * dismisses it.
 */
package tv.vhx.dialog

import android.app.AlertDialog
import androidx.fragment.app.Fragment
import tv.vhx.R

fun Fragment.showFileNotFoundError(onTryAgain: () -> Unit, onDelete: () -> Unit) {
    AlertDialog.Builder(requireContext())
        .setMessage(R.string.file_not_found_error)
        .setPositiveButton(R.string.try_again) { _, _ -> onTryAgain() }
        .setNegativeButton(R.string.delete) { _, _ -> onDelete() }
        .show()
}

fun Fragment.showUnsupportedDrmError() {
    AlertDialog.Builder(requireContext())
        .setMessage(R.string.unsupported_drm_error)
        .setPositiveButton(android.R.string.ok, null)
        .show()
}
