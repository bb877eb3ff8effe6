/*
 * Shows a paged vertical grid of cards for one content type, optionally tied to a collection or
 * video passed in the argument bundle. The newInstance factories write those arguments. onCreate
 * reads them to choose the column count, top padding and card thumbnail type, and links a
 * PagingObjectAdapter to a view model built from the content type. onViewCreated installs the
 * click listener and title helper. While the view is resumed, it collects adapter load states to
 * drive the spinner, subtitle and retry, and collects model state to refill the grid and title;
 * screen analytics go out on resume and when the fragment is shown again.
 */
package androidx.leanback.app

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.viewModels
import androidx.leanback.widget.TitleHelper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.LoadState

import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach

import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.getThumbnailTypeOrDefault
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.details.CustomTitleHelper
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.tv.itemsgrid.TvItemsGridViewModel
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.TvCustomTopPaddingGridPresenter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

internal class TvItemsGridFragment : VerticalGridSupportFragment() {
    companion object {
        private const val ARG_COLLECTION_ID = "arg_collection_id"
        private const val ARG_COLLECTION_TITLE = "arg_collection_title"
        private const val ARG_VIDEO_ID = "arg_video_id"
        private const val ARG_CONTEXT_PARENT = "arg_context_parent"
        private const val ARG_CHILDREN_CONTEXT_PARENT = "arg_children_context_parent"
        private const val ARG_TITLE = "arg_title"
        private const val ARG_CONTENT_TYPE = "content_type"
        private const val ARG_SCREEN = "arg_screen"
        private const val ARG_IS_CACHED = "arg_is_cached"
        private const val ARG_THUMB_TYPE = "arg_thumb_type"
        /**
         * Five columns are used only for SQUARE thumbnails; every other thumbnail type gets four
         * (see onCreate).
         */
        private const val CUSTOM_NUM_COLUMNS = 5
        private const val DEFAULT_NUM_COLUMNS = 4

        /**
         * Builds arguments from an item context. A Collection stores its id and title, an OttVideo
         * stores its id, and any other item or a null context stores neither. The thumbnail type
         * comes from the collection, otherwise DEFAULT, and is written as a string through
         * ThumbnailType.Converter so onCreate can parse it back. ARG_IS_CACHED is not written, so
         * the model later reads its default of true.
         */
        fun newInstance(
            itemContext: ItemContext<out Item>?,
            title: String?,
            screen: Screen,
            contentType: ItemsPagingSourceFactory.ContentType
        ): TvItemsGridFragment {
            val fragment = TvItemsGridFragment()
            val args = Bundle()
            when (val item = itemContext?.item) {
                is Collection -> {
                    args.putLong(ARG_COLLECTION_ID, item.id)
                    args.putString(ARG_COLLECTION_TITLE, item.title)
                }
                is OttVideo -> {
                    args.putLong(ARG_VIDEO_ID, item.id)
                }
            }
            itemContext?.let {
                args.putParcelable(ARG_CONTEXT_PARENT, it.parent)
                // The children parent type is stored apart from the parent itself, because
                // childrenContextParent needs it together with the collection id and title to
                // rebuild a ContextParent.
                args.putString(ARG_CHILDREN_CONTEXT_PARENT, ContextParent.from(it)?.type)
            }
            args.putParcelable(ARG_CONTENT_TYPE, contentType)
            args.putString(ARG_TITLE, title)
            args.putString(ARG_SCREEN, screen.name)

            val item = itemContext?.item
            val thumbnailType =
                if (item is Collection) item.getThumbnailTypeOrDefault() else ThumbnailType.DEFAULT
            args.putString(ARG_THUMB_TYPE, ThumbnailType.Converter().toString(thumbnailType))
            fragment.arguments = args
            return fragment
        }

        /**
         * Variant with no item: no collection, video or thumbnail keys are set, so
         * childrenContextParent returns null and no screen event is sent. isCached is passed
         * through to the view model factory.
         */
        fun newInstance(
            title: String?,
            screen: Screen,
            contentType: ItemsPagingSourceFactory.ContentType,
            isCached: Boolean = true
        ): TvItemsGridFragment {
            val fragment = TvItemsGridFragment()
            val args = Bundle()

            args.putParcelable(ARG_CONTENT_TYPE, contentType)
            args.putString(ARG_TITLE, title)
            args.putString(ARG_SCREEN, screen.name)
            args.putBoolean(ARG_IS_CACHED, isCached)
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Created on first access, which happens in onCreate, and needs arguments to be set because
     * requireArguments throws otherwise. The paging source factory captures the content type and
     * the children context parent at that moment.
     */
    private val model: TvItemsGridViewModel by viewModels {
        val contentType = requireArguments().getParcelable<ItemsPagingSourceFactory.ContentType>(ARG_CONTENT_TYPE)
        val isCached = requireArguments().getBoolean(ARG_IS_CACHED, true)
        TvItemsGridViewModel.Factory(
            itemsSourceFactory = ItemsPagingSourceFactory(contentType, childrenContextParent())::invoke,
            isCached = isCached
        )
    }
    /**
     * Read once and then cached; with no arguments it falls back to Screen.NONE. It feeds both the
     * ItemRouter and the screen analytics.
     */
    private val screen: Screen by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.let { Screen.valueOf(it.getString(ARG_SCREEN, Screen.NONE.segmentValue)) } ?: Screen.NONE
    }
    private val contextParent: ContextParent? by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable(ARG_CONTEXT_PARENT)
    }

    /**
     * Returns null when no positive collection id is stored (getLong gives 0 for a missing key) or
     * when the children type is missing, since the return null inside the argument list exits the
     * whole function. For example, id 12 with a type gives ContextParent.from(12, title, type),
     * while id 0 gives null.
     */
    internal fun childrenContextParent(): ContextParent? =
        arguments?.getLong(ARG_COLLECTION_ID)?.takeIf { it > 0L }
            ?.let { collectionId ->
                ContextParent.from(
                    id = collectionId,
                    title = arguments?.getString(ARG_COLLECTION_TITLE),
                    type = arguments?.getString(ARG_CHILDREN_CONTEXT_PARENT) ?: return null
                )
            }

    /**
     * Set in onViewCreated and cleared in onDestroyView so the helper, which holds views, does not
     * outlive them; getTitleHelper falls back to the superclass while it is null.
     */
    private var titleHelper: TitleHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = requireArguments()

        val title = bundle.getString(ARG_TITLE)
        val thumbnailType = ThumbnailType.Converter().fromString(bundle.getString(ARG_THUMB_TYPE))

        setTitle(title)
        val numColumns = if (thumbnailType == ThumbnailType.SQUARE) CUSTOM_NUM_COLUMNS else DEFAULT_NUM_COLUMNS
        // With no title only the overscan margin is used. With a title, 20% of the screen height
        // is reserved, e.g. 216 px on a 1080 px tall display.
        val topMargin = if (getTitle() == null) {
            resources.getDimensionPixelSize(com.vimeo.player.R.dimen.overscan_horizontal_margin)
        } else {
            (resources.displayMetrics.heightPixels * 0.2).toInt()
        }
        setGridPresenter(TvCustomTopPaddingGridPresenter(numColumns, topMargin, thumbnailType))

        val cardConfig = CardPresenter.Config(
            thumbnailType = thumbnailType,
        )

        setAdapter(
            PagingObjectAdapter<CardPresenter.CardItem.Item>(CardPresenter.getInstance(cardConfig))
        )
        (adapter as PagingObjectAdapter<*>).source = model
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener keeps its own router built from this screen. The navigation controller is
        // looked up each time from the hosting activity, and is null when the activity does not
        // implement NavigationController.
        setOnItemViewClickedListener(object : OnCardItemViewClickedListener {
            private var navigationController: NavigationController? = null
            private var itemRouter: ItemRouter? = ItemRouter(screen)

            override fun setNavigationController(navigationController: NavigationController?) {
                this.navigationController = navigationController
            }

            override fun getNavigationController(): NavigationController? =
                activity as? NavigationController

            override fun getItemRouter(): ItemRouter? = itemRouter

            override fun setItemRouter(itemRouter: ItemRouter?) {
                this.itemRouter = itemRouter
            }

            // On the search screen, sends a search event with the card's index in the adapter's
            // current items (indexOf gives -1 if absent) and the model's total count. On other
            // screens it defers to the interface default with no row index.
            override fun sendItemSelectedAnalytics(cardItem: CardPresenter.CardItem.Item, indexOnRow: Int?) {
                val itemContext = cardItem.itemContext
                if (itemRouter?.screen == Screen.SEARCH) {
                    AnalyticsClient.sendEvent(
                        platformEvent = PlatformEventType.SEARCH_ITEM_SELECTED,
                        itemId = itemContext.item.id,
                        itemType = if (itemContext.item is OttVideo) AnalyticsItemType.Video else AnalyticsItemType.Collection,
                        videoTitle = if (itemContext.item is OttVideo) itemContext.item.title else null,
                        collectionTitle = if (itemContext.item is Collection) itemContext.item.title else null,
                        position = (adapter as PagingObjectAdapter<*>).items.indexOf(cardItem),
                        totalCount = model.itemsCount
                    )
                } else {
                    super.sendItemSelectedAnalytics(cardItem, null)
                }
            }
        })
        titleHelper = CustomTitleHelper(view as ViewGroup, titleView)

        // Collectors run only while the view is RESUMED; they are cancelled when it drops below
        // that and restarted on the next resume.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // If the adapter is not the paging adapter set in onCreate, nothing is collected
                // for this resume.
                val adapter = (getAdapter() as? PagingObjectAdapter<CardPresenter.CardItem.Item>) ?: return@repeatOnLifecycle
                launch {
                    // collectLatest: while a refresh is loading the spinner shows; any other
                    // refresh state sets the empty-state subtitle from whether the adapter has
                    // items, then hides the spinner.
                    adapter.loadStateFlow.collectLatest { state ->
                        if (state.refresh == LoadState.Loading) {
                            progressBarManager.show()
                        } else {
                            updatePurchaseTabSubtitle(adapter.items.isEmpty())
                            progressBarManager.hide()
                        }
                    }
                }

                launch {
                    // Each emitted list replaces the whole grid: clear, then add at size(), which
                    // is 0 after the clear. The spinner is hidden as soon as items arrive, without
                    // waiting for the load state.
                    model.uiState.filterNotNull().map { it.items }.onEach { items ->
                        adapter.clear()
                        if (items.isNotEmpty()) {
                            progressBarManager.hide()
                        }

                        adapter.addAll(
                            position = adapter.size(),
                            items = items.map { CardPresenter.CardItem.Item(it) })
                    }.collect()
                }

                // Only when a title was set from the arguments does the model's collection title
                // replace it.
                if (title != null) {
                    launch {
                        model.uiState.filterNotNull().mapNotNull { it.collection }.map { it.title }.onEach {
                            setTitle(it)
                        }.collect()
                    }
                }

                launch {
                    // A refresh that ends in error is retried at once, each time that error state
                    // is emitted.
                    adapter.loadStateFlow.collectLatest { state ->
                        if (state.refresh is LoadState.Error) {
                            adapter.retry()
                        }
                    }
                }
            }
        }
    }

    /**
     * Screen events go out here and in onHiddenChanged; sendScreenEvent checks isVisible, so a
     * fragment that resumes while hidden does not report.
     */
    override fun onResume() {
        super.onResume()
        sendScreenEvent()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        setOnItemViewClickedListener(null)
        titleHelper = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) sendScreenEvent()
    }

    override fun getTitleHelper(): TitleHelper = titleHelper ?: super.getTitleHelper()

    /**
     * The collection id wins over the video id when both are positive. Missing keys or ids of 0
     * count as absent, and with neither present nothing is sent.
     */
    private fun sendScreenEvent() {
        if (isVisible) {
            val videoId = arguments?.getLong(ARG_VIDEO_ID)?.takeIf { it > 0L }
            val collectionId = arguments?.getLong(ARG_COLLECTION_ID)?.takeIf { it > 0L }

            if (collectionId != null) {
                AnalyticsClient.sendScreenEvent(
                    screen = screen,
                    itemId = collectionId,
                    itemType = AnalyticsItemType.Collection,
                    contextParent = contextParent,
                )
            } else if (videoId != null) {
                AnalyticsClient.sendScreenEvent(
                    screen = screen,
                    itemId = videoId,
                    itemType = AnalyticsItemType.Video,
                    contextParent = contextParent,
                )
            }
        }
    }

    /**
     * Acts only for the tab matched by isPurchaseTab. An empty adapter shows the empty-state
     * message, and otherwise the subtitle is cleared.
     */
    private fun updatePurchaseTabSubtitle(show: Boolean) {
        val contentType = requireArguments().getParcelable<ItemsPagingSourceFactory.ContentType>(ARG_CONTENT_TYPE)
        if (isPurchaseTab(contentType)) {
            // If the view is invalid, dont bother updating the subtitle
            titleView?.findViewById<TextView>(R.id.subtitle_text)?.let { subtitleTextView ->
                if (show) {
                    subtitleTextView.text = getString(R.string.purchases_tab_empty_state_message_text)
                } else {
                    subtitleTextView.text = ""
                }
            }
        }
    }

    /**
     * True only for a Collection content type whose collectionId is exactly -3; any other type, or
     * null, gives false.
     */
    private fun isPurchaseTab(contentType: ItemsPagingSourceFactory.ContentType?) =
        contentType is ItemsPagingSourceFactory.ContentType.Collection &&
                contentType.collectionId == -3L
}
