/*
 * Keeps a plain item list for leanback and hands paging control to a Source. Binding the last item
 * asks the source to load more, retry is passed through to it, and load states are read from it.
 * Callers add pages with addAll and empty the list with clear, and both fire the matching change
 * notifications.
 */
package tv.vhx.tv.adapter

import android.os.Handler
import android.os.Looper
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.paging.LoadStates
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/** A leanback adapter over pages that its source loads; binding the last item asks for the next page. */
class PagingObjectAdapter<T : Any>(presenter: Presenter) : ObjectAdapter(presenter) {
    interface Source {
        val loadStates: Flow<LoadStates>
        fun retry()
        fun loadMore()
    }

    var source: Source? = null
    val items = mutableListOf<T>()
    val loadStateFlow: Flow<LoadStates> get() = source?.loadStates ?: emptyFlow()

    fun retry() {
        source?.retry()
    }

    fun clear() {
        val count = items.size
        items.clear()
        notifyItemRangeRemoved(0, count)
    }

    fun addAll(position: Int, items: List<T>) {
        this.items.addAll(position, items)
        notifyItemRangeInserted(position, items.size)
    }

    override fun size() = items.size

    override fun get(position: Int): Any {
        // Posted rather than called, so loading starts after the current bind. Each fetch of the
        // last index posts another request.
        if (position == items.lastIndex) Handler(Looper.getMainLooper()).post { source?.loadMore() }
        return items[position]
    }
}
