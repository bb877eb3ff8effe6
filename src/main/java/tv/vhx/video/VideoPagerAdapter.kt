/*
 * Feeds a pager with one full-size page per video detail tab: a content list for details and a
 * comments view for comments. submit replaces the tabs and rebinds every page, and all comments
 * pages share one paging adapter whose actions go to the constructor callback.
 */
package tv.vhx.video

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.comment.CommentsPagingAdapter
import tv.vhx.comment.CommentsView

class VideoPagerAdapter(onCommentsAction: (CommentsPagingAdapter.Action) -> Unit) : RecyclerView.Adapter<VideoPagerAdapter.TabHolder>() {
    class TabHolder(view: View) : RecyclerView.ViewHolder(view)

    private val commentsPagingAdapter = CommentsPagingAdapter(onCommentsAction)
    var tabs: List<VideoDetailTab> = emptyList()
        private set

    fun submit(tabs: List<VideoDetailTab>) {
        this.tabs = tabs
        notifyDataSetChanged()
    }

    fun getCommentsPagingAdapter() = commentsPagingAdapter

    override fun getItemCount() = tabs.size

    /**
     * View type 1 means comments and 0 means details; the casts in onCreateViewHolder and
     * onBindViewHolder rely on this pairing.
     */
    override fun getItemViewType(position: Int) = if (tabs[position] is VideoDetailTab.CommentsTab) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TabHolder(
        if (viewType == 1) CommentsView(parent.context, commentsPagingAdapter) else ItemContentView(parent.context)
    ).apply {
        // ViewPager2 requires each page to match its own size.
        itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onBindViewHolder(holder: TabHolder, position: Int) {
        when (val tab = tabs[position]) {
            is VideoDetailTab.PlaybackSettingsTab -> (holder.itemView as ItemContentView).render(tab.state.contentState)
            is VideoDetailTab.CommentsTab -> (holder.itemView as CommentsView).render(tab.state)
        }
    }
}
