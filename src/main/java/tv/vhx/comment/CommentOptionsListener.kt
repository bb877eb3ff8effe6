/*
 * Lets a comment screen reuse one handler for comment options. The default getOptionsListener does
 * nothing when there is no controller. Otherwise it runs the call in the host fragment's
 * lifecycleScope, so destroying the fragment cancels it, and shows any failure message as a toast.
 */
package tv.vhx.comment

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.vhx.VHXApplication
import tv.vhx.api.models.comment.Comment
import tv.vhx.controllers.CommentsController

interface CommentOptionsListener {
    fun getFragment(): Fragment
    fun getCommentsController(): CommentsController?
    fun refreshComments()
    fun updateBlockedUsers()

    /** Runs a chosen option through the controller, then refreshes the comments or the blocked users. */
    fun getOptionsListener(): (CommentOptionsBottomSheetDialog.Option, Comment) -> Unit = { option, comment ->
        getCommentsController()?.let { controller ->
            getFragment().lifecycleScope.launch {
                // Failures are caught here, so the refresh chained with also runs only after the
                // call succeeds.
                runCatching {
                    when (option) {
                        CommentOptionsBottomSheetDialog.Option.DELETE -> controller.delete(comment).also { refreshComments() }
                        CommentOptionsBottomSheetDialog.Option.BLOCK_USER -> controller.blockUser(comment).also { updateBlockedUsers() }
                    }
                }.onFailure { error -> error.message?.let(VHXApplication::showToast) }
            }
        }
    }
}
