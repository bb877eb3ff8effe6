/*
 * Handles comment actions for one video. Paging, deleting and blocking go straight to ApiClient.
 * post checks access and blank text first, then posts on the main dispatcher and reports a Result
 * through the callback. posted records whether the last post succeeded, for the comment box.
 */
package tv.vhx.controllers

import com.vimeo.player.ott.models.video.OttVideo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.ApiClient
import tv.vhx.api.models.comment.Comment
import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.item.ItemContext

class CommentsController(private val videoContext: ItemContext<OttVideo>) {
    sealed class Result {
        class Failed(val reason: Reason) : Result() {
            enum class Reason(private val message: Int) {
                EMPTY_COMMENT(R.string.comment_empty), NOT_POSTED(R.string.comment_not_posted);

                /**
                 * toString looks up the reason's string resource through the application context,
                 * so a reason can be shown directly as message text.
                 */
                override fun toString(): String = VHXApplication.context.getString(message)
            }
        }

        object NeedPermission : Result()
        object Success : Result()
    }

    suspend fun comments(page: Int, perPage: Int) = ApiClient.comments(videoContext.item.id, page, perPage)

    /** Until a post goes through, the comment box keeps its text. */
    var posted = false
        private set

    fun post(content: String, callback: (Result) -> Unit) {
        // Reset at the start of every attempt, so a rejected or failed post leaves it false.
        posted = false
        when {
            // Access is checked before blank text, so a user without access gets NeedPermission
            // even for empty text. These two results reach the callback at once, before post
            // returns.
            !AccessController.canComment(videoContext) -> callback(Result.NeedPermission)
            content.isBlank() -> callback(Result.Failed(Result.Failed.Reason.EMPTY_COMMENT))
            else -> CoroutineScope(Dispatchers.Main).launch {
                // The content is trimmed before sending, so "  hi " is sent as "hi". Any
                // exception, an ApiException included, becomes NOT_POSTED, and the server's
                // message is dropped.
                callback(
                    runCatching { ApiClient.postComment(videoContext.item.id, content.trim()) }
                        .fold({ posted = true; Result.Success }, { Result.Failed(Result.Failed.Reason.NOT_POSTED) })
                )
            }
        }
    }

    suspend fun delete(comment: Comment) = ApiClient.deleteComment(comment.id)

    suspend fun blockUser(comment: Comment) = ApiClient.blockUser(comment.userId)
}
