/*
 * Keeps the loaded comments, the next page number, a failure flag and the running load job.
 * Setting a different controller, or calling refresh, clears the list and starts again at page 1.
 * Binding the last comment loads the next page, and a failed load adds one retry row after the
 * comments. Loads run on the main dispatcher, and each one calls notifyDataSetChanged when it
 * ends.
 */
package tv.vhx.comment

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.api.models.comment.Comment
import tv.vhx.controllers.CommentsController

/** A video's comments, a page at a time as the list reaches its end, with a retry row after a failed page. */
class CommentsPagingAdapter(private val onAction: (Action) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    sealed class Action {
        class LongPressedComment(val comment: Comment) : Action()
        class SelectedComment(val comment: Comment) : Action()
        object Retry : Action()
    }

    private val comments = mutableListOf<Comment>()
    /**
     * Null once every page is loaded, which stops further loads.
     */
    private var nextPage: Int? = 1
    private var failed = false
    private var loading: Job? = null
    var controller: CommentsController? = null
        set(value) {
            // Rendering the same controller instance again keeps the loaded pages rather than
            // reloading them.
            if (field === value) return
            field = value
            refresh()
        }

    fun refresh() {
        // Cancelling first stops a page that is still on its way for the old list from being
        // appended after the clear.
        loading?.cancel()
        comments.clear()
        nextPage = 1
        retry()
    }

    fun retry() {
        failed = false
        notifyDataSetChanged()
        loadNextPage()
    }

    private fun loadNextPage() {
        val controller = controller ?: return
        val page = nextPage ?: return
        // Only one load runs at a time, so binding the last row again during a load does nothing.
        if (loading?.isActive == true) return
        loading = CoroutineScope(Dispatchers.Main).launch {
            runCatching { controller.comments(page, PAGE_SIZE) }
                .onSuccess {
                    comments += it.items
                    // For example, with a total of 25 and pages of 10, loaded sizes of 10, 20 and
                    // 25 set nextPage to 2, 3 and then null.
                    nextPage = if (comments.size < it.total) page + 1 else null
                    failed = false
                }
                .onFailure { failed = it !is CancellationException }
            notifyDataSetChanged()
        }
    }

    /**
     * The retry row, when present, sits at position comments.size.
     */
    override fun getItemCount() = comments.size + if (failed) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(32, 16, 32, 16) }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView as TextView
        // A position past the last comment is the retry row.
        val comment = comments.getOrNull(position)
        if (comment == null) {
            view.setText(R.string.comments_retry)
            view.setOnClickListener { onAction(Action.Retry) }
            // Clears any long-press listener left on a recycled view that used to show a comment.
            return view.setOnLongClickListener(null)
        }
        view.text = if (comment.wasDeleted) view.context.getString(R.string.comment_deleted) else "${comment.author}: ${comment.content}"
        view.setOnClickListener { onAction(Action.SelectedComment(comment)) }
        view.setOnLongClickListener {
            onAction(Action.LongPressedComment(comment))
            true
        }
        // This is the only place that loads pages after the first, so paging goes on only as the
        // user scrolls to the end.
        if (position == comments.lastIndex) loadNextPage()
    }

    private companion object {
        const val PAGE_SIZE = 10
    }
}
