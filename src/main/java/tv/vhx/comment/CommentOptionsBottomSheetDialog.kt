/*
 * Shows a comment's options as an AlertDialog list at the bottom of the window and gives the
 * chosen option, with the comment, to the listener set beforehand. The wrapper is not a fragment
 * itself; it makes a new Sheet DialogFragment for each call to show.
 */
package tv.vhx.comment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import tv.vhx.R
import tv.vhx.api.models.comment.Comment

class CommentOptionsBottomSheetDialog(private val comment: Comment, private val fragmentManager: FragmentManager?) {
    enum class Option(val label: Int) { DELETE(R.string.delete_comment), BLOCK_USER(R.string.block_user) }

    private var listener: ((Option, Comment) -> Unit)? = null

    fun setItemSelectedListener(listener: (Option, Comment) -> Unit) {
        this.listener = listener
    }

    fun show() {
        val sheet = Sheet()
        sheet.onSelected = { listener?.invoke(it, comment) }
        // Without a fragment manager, show returns and nothing is displayed.
        sheet.show(fragmentManager ?: return, "tv.vhx.comment.CommentOptionsBottomSheetDialog")
    }

    class Sheet : DialogFragment() {
        /**
         * Set only by show, so the selection is lost if the sheet is recreated without going
         * through it.
         */
        var onSelected: (Option) -> Unit = {}

        /**
         * The items follow Option.values(), so the tapped index maps back to the same option;
         * reordering the enum reorders the list to match.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
            .setItems(Option.values().map { getString(it.label) }.toTypedArray()) { _, which -> onSelected(Option.values()[which]) }
            .create()
            .apply { window?.setGravity(Gravity.BOTTOM) }
    }
}
