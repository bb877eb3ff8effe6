/*
 * A vertical layout with the paging comment list above a comment box. render passes the tab state
 * down: the controller goes to the adapter, which reloads only when the controller instance
 * changes, and the whole state goes to the box.
 */
package tv.vhx.comment

import android.content.Context
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.ui.StatefulView
import tv.vhx.video.VideoDetailTab

class CommentsView(context: Context, private val adapter: CommentsPagingAdapter) : LinearLayout(context),
    StatefulView<VideoDetailTab.CommentsTab.State> {
    sealed class CommentsAction {
        class Post(val content: String) : CommentsAction()
        object RequestPermission : CommentsAction()
        object Dismiss : CommentsAction()
    }

    private val commentBox = CommentBox(context)

    init {
        orientation = VERTICAL
        addView(RecyclerView(context).also {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(commentBox)
    }

    override fun render(state: VideoDetailTab.CommentsTab.State) {
        adapter.controller = state.controller
        commentBox.render(state)
    }
}
