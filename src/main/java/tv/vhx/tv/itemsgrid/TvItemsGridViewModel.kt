/*
 * Loads a grid's pages by calling the paging source's load directly. The accumulated items and the
 * collection live in one state flow, and refresh and append progress live in loadStates. refresh
 * builds a fresh source, fetches the collection, then loads page 1; loadMore appends the next
 * key's page onto the current items. refresh cancels a running job, while loadMore does nothing
 * while one is active.
 */
package tv.vhx.tv.itemsgrid

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.LoadState
import androidx.paging.LoadStates
import androidx.paging.PagingSource
import com.vimeo.player.ott.models.Item
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.ui.item.ItemContext

/** Loads a grid's pages; when cached, what was loaded stays for the model's life, else each collection reloads. */
class TvItemsGridViewModel(
    private val itemsSourceFactory: () -> ItemsPagingSourceFactory.ItemsPagingSource,
    isCached: Boolean,
) : ViewModel(), PagingObjectAdapter.Source {
    class UiState(val items: List<ItemContext<out Item>>, val collection: Collection?)

    class Factory(
        private val itemsSourceFactory: () -> ItemsPagingSourceFactory.ItemsPagingSource,
        private val isCached: Boolean,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TvItemsGridViewModel(itemsSourceFactory, isCached) as T
    }

    /**
     * Null until the first page arrives; retry treats null as needing a refresh.
     */
    private val state = MutableStateFlow<UiState?>(null)
    /**
     * Assigned by refresh before any load runs. loadMore needs an existing page, which only a
     * refresh produces.
     */
    private lateinit var source: ItemsPagingSourceFactory.ItemsPagingSource
    private var nextPage: Int? = null
    private var job: Job? = null
    override val loadStates = MutableStateFlow(LoadStates(IDLE, IDLE, IDLE))
    /**
     * When uncached, every new collector of uiState triggers a refresh unless one is already
     * loading. When cached, only the refresh started in init runs.
     */
    val uiState: Flow<UiState?> = if (isCached) state else state.onStart { if (loadStates.value.refresh != LoadState.Loading) refresh() }

    /**
     * Loaded items plus those the source reports remaining, so 12 loaded with itemsAfter 8 gives
     * 20.
     */
    var itemsCount = 0
        private set

    init {
        if (isCached) refresh()
    }

    fun refresh() {
        job?.cancel()
        source = itemsSourceFactory()
        loadStates.value = LoadStates(LoadState.Loading, IDLE, IDLE)
        job = viewModelScope.launch {
            // A failing collection fetch ends the refresh with an error refresh state, and no page
            // is requested.
            val collection = runCatching { source.collection() }
                .getOrElse { loadStates.value = LoadStates(LoadState.Error(it), IDLE, IDLE); return@launch }
            load(PagingSource.LoadParams.Refresh(1, PAGE_SIZE, false), emptyList(), collection)
        }
    }

    override fun loadMore() {
        // Ignored when there is no next page, before the first page exists, or while any load is
        // running.
        val page = nextPage ?: return
        val current = state.value ?: return
        if (job?.isActive == true) return
        loadStates.value = loadStates.value.copy(append = LoadState.Loading)
        job = viewModelScope.launch { load(PagingSource.LoadParams.Append(page, PAGE_SIZE, false), current.items, current.collection) }
    }

    /**
     * After a failed or missing first page, retry starts over; otherwise it repeats the append.
     */
    override fun retry() = if (state.value == null || loadStates.value.refresh is LoadState.Error) refresh() else loadMore()

    private suspend fun load(params: PagingSource.LoadParams<Int>, before: List<ItemContext<out Item>>, collection: Collection?) {
        when (val result = source.load(params)) {
            is PagingSource.LoadResult.Page -> {
                val items = before + result.data
                itemsCount = items.size + result.itemsAfter
                nextPage = result.nextKey
                state.value = UiState(items, collection)
                // Append becomes NotLoading with end-reached set to true exactly when no next key
                // exists.
                loadStates.value = LoadStates(IDLE, IDLE, LoadState.NotLoading(result.nextKey == null))
            }
            is PagingSource.LoadResult.Error -> loadStates.value = LoadState.Error(result.throwable).let {
                // An error replaces only the refresh or the append state, whichever matches the
                // request kind.
                if (params is PagingSource.LoadParams.Refresh) loadStates.value.copy(refresh = it) else loadStates.value.copy(append = it)
            }
            else -> Unit
        }
    }

    private companion object {
        const val PAGE_SIZE = 6
        val IDLE = LoadState.NotLoading(false)
    }
}
