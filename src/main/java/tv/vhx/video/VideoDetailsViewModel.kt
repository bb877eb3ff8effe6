/*
 * Drives the video detail screen. A load fetches the video and its playlist, publishes them
 * through state flows, builds a comments controller and call-to-actions, then starts the stream
 * through PlaybackControlGlue. Skipping forward follows playlist order and pushes the video it
 * leaves onto a back stack, which skipping back pops. Positions saved per video id resume when a
 * video plays again without an explicit position. Calls into UiActions are skipped while none is
 * set.
 */
package tv.vhx.video

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.vimeo.player.ott.models.video.OttVideo
import java.util.Stack
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.client.remote.ApiClient
import tv.vhx.controllers.CommentsController
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.util.download.DLManager
import tv.vhx.video.player.PlaybackControlGlue
import tv.vhx.video.player.PlayerAdapter
import tv.vhx.video.playback.VHXPlayerService

/** Loads the video (or live event) shown, its playlist and comments, and hands it to the player when access allows. */
class VideoDetailsViewModel(private val contextParent: ContextParent?, isTrailer: Boolean) : ViewModel() {
    interface UiActions {
        fun close()
        fun sendScreenEvent()
        fun expand(isVideoAlreadyLoaded: Boolean = false, onExpanded: (() -> Unit)? = null)
        fun collapse()
        fun action(action: CallToAction)
        fun showActionsDialog(itemContext: ItemContext<*>, actions: List<CallToAction>, actionCallback: (CallToAction) -> Unit)
        fun showPostCommentErrorMessage(error: CommentsController.Result.Failed.Reason)
        fun showSortItemsDialog()
        fun onAccessDenied(accessDenied: AccessResult.AccessDenied)
    }

    data class CollapsedDetailsViewState(val title: String)

    /**
     * Lets a ViewModelProvider create the view model with its constructor arguments.
     */
    class Factory(private val contextParent: ContextParent?, private val isTrailer: Boolean) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = VideoDetailsViewModel(contextParent, isTrailer) as T
    }

    private var uiActions: UiActions? = null
    /**
     * Last known playback position per video id; savePlayState writes it and play reads it when it
     * is given no position.
     */
    private val savedPositions = mutableMapOf<Long, Long>()
    val playbackControlGlue = PlaybackControlGlue(VHXApplication.player, VHXApplication.castManager)
    val playerViewState get() = playbackControlGlue.state
    val errors get() = playbackControlGlue.errors
    /**
     * Null while a different video is loading, so observers can tell a pending load from the video
     * shown.
     */
    val videoContext = MutableStateFlow<ItemContext<OttVideo>?>(null)
    val playlist = MutableStateFlow<List<ItemContext<OttVideo>>?>(null)
    val callToActions = MutableStateFlow<List<CallToAction>>(emptyList())
    val commentsController = MutableStateFlow<CommentsController?>(null)
    val shouldOpenParentalGateLiveData = MutableLiveData<Pair<Boolean, CallToAction>>()
    /**
     * Ids of videos left through skipNext, newest on top.
     */
    val videoHistoryBackStack = Stack<Long>()
    var playbackRequested = false

    fun setUiActions(actions: UiActions?) {
        uiActions = actions
    }

    fun loadVideo(id: Long, autoplay: Boolean = true) {
        // Reloading the same id keeps the current context; a new id clears it, so nothing of the
        // previous video shows during the fetch.
        if (id != videoContext.value?.item?.id) videoContext.value = null
        viewModelScope.launch {
            val (video, videos) = try {
                ApiClient.video(id)
            } catch (e: Exception) {
                // On failure the reason goes to the player state and error flow, and the rest of
                // the load is skipped; for a new id, videoContext stays null.
                return@launch playbackControlGlue.reportError(VHXPlayerService.reasonOf(e))
            }
            val context = ItemContext(video, contextParent)
            videoContext.value = context
            playlist.value = videos.map { ItemContext(it, contextParent) }
            commentsController.value = CommentsController(context)
            // updateCallToActions and play both read videoContext.value, so they must run after it
            // is set.
            updateCallToActions()
            uiActions?.sendScreenEvent()
            // No position is passed, so a saved position for this id, if any, is used.
            play(autoplay, null)
        }
    }

    fun loadLiveEvent(id: Long) {
        viewModelScope.launch {
            // A live event without a video id loads nothing and reports no error.
            runCatching { ApiClient.liveEvent(id) }
                .onSuccess { loadVideo(it.videoId ?: return@onSuccess) }
                .onFailure { playbackControlGlue.reportError(VHXPlayerService.reasonOf(it)) }
        }
    }

    fun restartPlayback(position: Long) {
        viewModelScope.launch { play(true, position) }
    }

    fun startPlayback() {
        // Starts from 0 and ignores any saved position.
        viewModelScope.launch { play(true, 0) }
    }

    private suspend fun play(autoplay: Boolean, position: Long?) {
        val context = videoContext.value ?: return
        // Access is checked before the stream URL is fetched; a denial goes to the screen as a
        // purchase requirement.
        if (!AccessController.canWatch(context)) return onWatchAccessDenied()
        // Next is offered when the playlist has a video after the current one, previous when the
        // back stack is not empty; PlaybackControlGlue reads the SkipNext flag for continuous
        // playback.
        playbackControlGlue.setActions(
            mapOf(PlayerAdapter.Action.SkipNext to (nextVideo() != null), PlayerAdapter.Action.SkipPrevious to videoHistoryBackStack.isNotEmpty())
        )
        try {
            val url = ApiClient.streamUrl(context.item.id)
            // Start position is the explicit one, else the saved one, else 0:
            // restartPlayback(30000) ignores a saved 12000.
            playbackControlGlue.load(context.item, url, autoplay, position ?: savedPositions[context.item.id] ?: 0)
        } catch (e: Exception) {
            playbackControlGlue.reportError(VHXPlayerService.reasonOf(e))
        }
    }

    /**
     * Returns null at the end of the playlist or with no playlist. If the current video is not in
     * the list, indexOfFirst gives -1 and the first video is returned.
     */
    private fun nextVideo() = playlist.value?.let { list ->
        list.getOrNull(list.indexOfFirst { it.item.id == videoContext.value?.item?.id } + 1)
    }

    fun skipNext() {
        val next = nextVideo() ?: return
        // The current id is pushed before loading so skipPrevious can come back to it.
        videoContext.value?.let { videoHistoryBackStack.push(it.item.id) }
        loadVideo(next.item.id)
    }

    fun skipPrevious(autoplay: Boolean): Boolean {
        if (videoHistoryBackStack.isEmpty()) return false
        // Loading from the back stack pushes nothing, so repeated calls walk further back.
        loadVideo(videoHistoryBackStack.pop(), autoplay)
        return true
    }

    fun sortPlaylist(sortOption: ListSorter.SortOption) {
        // The new order is the one nextVideo follows.
        playlist.value = playlist.value?.sortedWith(sortOption.comparator)
    }

    fun savePlayState() {
        // Nothing is saved while no video is loaded.
        videoContext.value?.let { savedPositions[it.item.id] = playbackControlGlue.playerAdapter.getCurrentPosition() }
    }

    fun updateCallToActions() {
        callToActions.value = videoContext.value?.let { ItemActionsController.getUnlockedActions(it) }.orEmpty()
    }

    /** A new controller lists the comments again without the users the viewer blocked. */
    fun updateBlockedUsers() {
        commentsController.value = videoContext.value?.let { CommentsController(it) }
    }

    fun onWatchAccessDenied() {
        // Every denial is reported as a purchase requirement for the current video.
        videoContext.value?.let { uiActions?.onAccessDenied(AccessResult.AccessDenied.RequiresPurchase(it)) }
    }

    fun onCommentAccessDenied() = onWatchAccessDenied()

    /** Asks for the parental gate, when it is on, before leading to the product's purchase. */
    fun askPinAndExecute(tag: String?, contextParent: ContextParent) {
        val action = CallToAction.Purchase(contextParent.id)
        if (VHXApplication.preferences.parentalGateEnabled) {
            // Publishes true with the purchase action for the screen to observe, instead of
            // navigating now.
            shouldOpenParentalGateLiveData.value = true to action
        } else {
            navigateToTarget(action)
        }
    }

    fun navigateToTarget(action: CallToAction) {
        // Play loads another video in this screen, Download adds the id to DLManager, and Purchase
        // calls the access API with the product id.
        when (action) {
            is CallToAction.Play -> loadVideo(action.videoId)
            is CallToAction.Download -> DLManager.download(action.videoId)
            is CallToAction.Purchase -> AccessApiClient.purchase(action.productId)
        }
    }
}
