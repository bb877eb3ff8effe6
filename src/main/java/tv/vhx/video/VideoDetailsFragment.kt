/*
 * Runs the screen that plays one video or live event above a pager of details and comments tabs.
 * Loading, playlist, comments and player state come from a fragment-scoped VideoDetailsViewModel.
 * Player, cast, Bluetooth media-session, picture-in-picture and parental-gate events arrive
 * through listeners held as fields. The fragment turns those events into fullscreen, expanded or
 * collapsed layouts, orientation requests and model calls, while model state flows back through
 * collected flows and LiveData into the pager adapters and player view. The model's
 * PlaybackControlGlue is attached in setupTransportControls during onViewCreated and detached in
 * onDestroyView, and the global player and cast listeners follow the same pairing. A main-looper
 * Handler times the auto-hide of the player controls.
 */
package tv.vhx.video

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isGone
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.transition.TransitionManager
import androidx.viewpager2.widget.ViewPager2
import com.vimeo.player.chromecast.SimpleCastManagerListener
import com.vimeo.player.core.SimpleVimeoVideoPlayerListener
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.item.extractRealItem
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.response.ErrorResponse
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.comment.CommentBox
import tv.vhx.comment.CommentDetailFragment
import tv.vhx.comment.CommentOptionsBottomSheetDialog
import tv.vhx.comment.CommentOptionsListener
import tv.vhx.comment.CommentsPagingAdapter
import tv.vhx.comment.CommentsView
import tv.vhx.controllers.CommentsController
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.databinding.FragmentVideoDetailBinding
import tv.vhx.databinding.VideoDetailsPlayerContainerBinding
import tv.vhx.dialog.showFileNotFoundError
import tv.vhx.dialog.showUnsupportedDrmError
import tv.vhx.extension.debugLog
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.extension.onClick
import tv.vhx.extension.setMargins
import tv.vhx.extension.setViewCutoutInsetListener
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.interactors.player.ShouldPlayInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationOptions
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.listing.ItemDetailsAdapter
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.ui.item.listing.header.ItemsListHeader
import tv.vhx.util.DeepLinkHelper
import tv.vhx.util.Device
import tv.vhx.util.download.DLManager
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.playback.PlayerControlInterface
import tv.vhx.video.playback.PlayerMediaSessionHandler
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.video.playback.preferences.PlaybackPreferencesDialog
import tv.vhx.video.playback.preferences.SubtitlesDialog
import tv.vhx.video.player.PlaybackControlGlue
import tv.vhx.video.player.PlayerAdapter
import tv.vhx.video.player.PlayerView

/**
 * Modal fragment that hosts the video player and its details; all playback work goes through the
 * model and its PlaybackControlGlue.
 */
class VideoDetailsFragment : ModalBaseFragment() {
    /**
     * Backing fields for the two view bindings; they are non-null only from onCreateView until
     * onDestroyView, which sets both back to null.
     */
    private var _detailsBinding: FragmentVideoDetailBinding? = null
    private var _playerBinding: VideoDetailsPlayerContainerBinding? = null

    private val preferences = VHXApplication.preferences
    /**
     * Scoped to this fragment rather than the activity. The factory reads the context parent and
     * trailer flag from the arguments, so arguments must be set before the model is first touched;
     * onCreate touches it through isInFullscreen.
     */
    val model: VideoDetailsViewModel by viewModels(
        ownerProducer = { this },
        factoryProducer = {
            VideoDetailsViewModel.Factory(
                requireArguments().getParcelable(CONTEXT_PARENT_EXTRA),
                requireArguments().getBoolean(IS_TRAILER_EXTRA)
            )
        }
    )

    /**
     * On tablets rotation stays enabled during a cast session; on phones the cast listener locks
     * the screen to portrait while a session starts.
     */
    private val allowRotationWhenCasting: Boolean = Device.isTablet()
    /**
     * Assigned in onViewCreated with the modal width, and read later by back handling,
     * configuration changes and loadVideoFromBundle.
     */
    lateinit var constraints: VideoDetailConstraints
    /**
     * Assigned at the end of setupTransportControls from the model's glue; any callback that runs
     * before onViewCreated would find it uninitialized.
     */
    internal lateinit var playbackControlGlue: PlaybackControlGlue
    var itemActionDialog: ItemActionsDialog? = null

    override fun onDimBackgroundPressed() {
        videoDetailsUiActions.close()
    }

    /**
     * Set from the player state in collapse and cleared in expand.
     */
    private var wasPlayingBeforeCollapsing: Boolean = false

    /**
     * Reads the fullscreen flag from the model's current player view state, not from the layout
     * itself.
     */
    private fun isInFullscreen() = model.playerViewState.value.isFullscreen

    /**
     * Time in milliseconds at which picture-in-picture last ended; the initial 0 keeps the window
     * check below false until a real exit happens.
     */
    private var leftPipTimeMillis = 0L

    // True while in picture-in-picture mode and for a short moment after leaving it
    private val inPipModeOrJustLeft: Boolean
        get() {
            // Example: PiP ended at 10,000 ms; at 10,150 the difference is 150, which is within
            // 200, so this is true; at 10,300 it is false. The short window stops configuration
            // and transition handling from reacting to the resize that follows leaving PiP.
            return isInPictureInPictureMode ||
                (System.currentTimeMillis() - leftPipTimeMillis) <= 200
        }

    /**
     * Non-null accessors that throw if used outside the view lifecycle; getCommentsPagingAdapter
     * reads _detailsBinding directly so it can return null instead.
     */
    internal val detailsBinding: FragmentVideoDetailBinding get() = _detailsBinding!!
    internal val playerBinding: VideoDetailsPlayerContainerBinding get() = _playerBinding!!

    /**
     * The host is cast to HomeActivity without a check, so this fragment requires that activity.
     * The retry listener and Bluetooth handler registered here are removed in onDestroyView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as HomeActivity).apply {
            setOnTryAgainListener(onTryAgainListener)
            registerBluetoothMediaSessionHandler(bluetoothMediaSessionHandler)
        }

        // Defers the real work until STARTED, by which time the views, constraints and glue exist.
        requireArguments().let(::loadVideoFromBundle)

        // Start-in-fullscreen request from the factory methods (trailers always set it); skipped
        // if the model already reports fullscreen.
        arguments?.let {
            if (it.getBoolean(START_FULLSCREEN_EXTRA, false)) {
                if (!isInFullscreen()) {
                    // Uses the default async path, which posts the layout change to the main
                    // thread, because the bindings it touches are not created until onCreateView.
                    enterFullscreenLayout()
                    // The orientation manager is disabled first so it cannot override the forced
                    // landscape request that follows.
                    orientationManager.disable()
                    setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
                }
            }
        }
    }

    /**
     * The player container binding is bound to a view inside the details layout, so both bindings
     * share one view tree, which createModalContainer then wraps.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _detailsBinding = FragmentVideoDetailBinding.inflate(inflater, container, false)
        _playerBinding = VideoDetailsPlayerContainerBinding.bind(detailsBinding.root.findViewById(R.id.video_player_container))

        return createModalContainer(inflater, detailsBinding.root, container)
    }

    /**
     * Order matters: UI actions go to the model first, setupTransportControls assigns
     * playbackControlGlue before addMediaRouteCallback uses it below, and constraints must exist
     * before any collector or config change reads them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        model.setUiActions(videoDetailsUiActions)

        setupTransportControls()

        setupCollapsedDetailsViews()

        constraints = VideoDetailConstraints(view.context, modalWidth)
        detailsBinding.viewPager.apply {
            // The pager adapter forwards comment list actions back into onAdapterAction.
            adapter = VideoPagerAdapter {
                onAdapterAction(it)
            }
        }
        detailsBinding.tabLayout.syncWith(detailsBinding.viewPager)

        playerBinding.videoCloseButton.onClick {
            videoDetailsUiActions.close()
        }

        val lifecycleOwner = viewLifecycleOwner
        // Player view state is collected only while STARTED; each restart re-delivers the current
        // state, so the controls and close button are refreshed on return.
        lifecycleOwner.lifecycleScope.launch {
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.playerViewState.collect { playerViewStateObserver(it) }
            }
        }
        // These collections run for the whole view lifecycle. Each sits in its own child coroutine
        // because collect suspends the caller; the comments controller collection runs in the
        // parent body, so it has to stay last.
        lifecycleOwner.lifecycleScope.launch {
            launch { videoTabsFlow.collect { (detailsBinding.viewPager.adapter as VideoPagerAdapter).submit(it) } }
            launch { model.errors.collect { handleError(it) } }
            launch { model.videoContext.filterNotNull().collect { itemsDetailsAdapter.submit(itemHeaderState(it)) } }
            launch { model.playlist.filterNotNull().collect { itemsPagingAdapter.submit(it) } }
            model.commentsController.filterNotNull().collect {
                // A new controller replaces the whole comments tab state, so canComment is
                // recomputed straight after.
                _commentsTabState.value = VideoDetailTab.CommentsTab.State(it, onAction = ::onCommentsViewAction)
                updateCommentsPermission()
            }
        }

        // Registered per view; both listeners are removed in onDestroyView.
        VHXApplication.castManager?.addCastManagerListener(castManagerListener)
        VHXApplication.player.addVideoPlayerListener(videoPlayerListener)

        playerBinding.videoCloseButton.setViewCutoutInsetListener()
        // Called with no argument here and in onStop, and with 4 in onStart.
        playbackControlGlue.addMediaRouteCallback()

        // When unlocked products change, call-to-action buttons and comment permission are
        // recomputed, since both depend on access.
        AccessApiClient.unlockedProductIdsLiveData.observe(lifecycleOwner) {
            model.updateCallToActions()
            updateCommentsPermission()
        }

        // A pending purchase receipt also changes which call-to-actions apply.
        AccessApiClient.unsentReceiptLiveData.observe(lifecycleOwner) {
            model.updateCallToActions()
        }

        // Removed while the fragment is hidden and re-added when shown, in onHiddenChanged.
        ParentalGateInteractor.answerResultLiveData.observe(lifecycleOwner, answerResultObserver)
        // The pair holds whether a PIN is needed and the action to run afterwards. The gate is
        // opened with the action's class name as its event name, which answerResultObserver later
        // matches.
        model.shouldOpenParentalGateLiveData.observe(lifecycleOwner) {
            val (needPin, action) = it
            if (needPin) {
                ParentalGateInteractor.createParentalGateOrDoAction(
                    homeActivity as NavigationController?,
                    action::class.java.name,
                    true
                ) {}
            }
        }
        // Going back to the first tab hides the soft keyboard that the comments tab may have
        // opened.
        detailsBinding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    ViewCompat.getWindowInsetsController(view)?.hide(WindowInsetsCompat.Type.ime())
                }
            }
        })
    }

    /**
     * canComment is false when there is no video context yet; a null tab state stays null.
     */
    private fun updateCommentsPermission() {
        _commentsTabState.value = _commentsTabState.value?.copy(
            canComment = model.videoContext.value?.let { AccessController.canComment(it) } ?: false,
        )
    }

    /**
     * Called before super.onStart.
     */
    override fun onStart() {
        playbackControlGlue.addMediaRouteCallback(4)
        super.onStart()
    }

    /**
     * Clears the cast playlist while this screen owns playback and keeps the screen awake until
     * onPause.
     */
    override fun onResume() {
        super.onResume()

        (homeActivity as? HomeActivity)?.let { activity ->
            activity.setCastPlaylist(emptyList())
            activity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            // In fullscreen, bars shown while in or just out of picture-in-picture are hidden
            // again.
            if (isInFullscreen() && inPipModeOrJustLeft) {
                setSystemBarsVisible(visible = false)
            }
        }

        // Tablets, or any device not casting, resume the orientation manager unless this is a
        // trailer, which stays in the landscape forced at creation. A phone that is casting keeps
        // it disabled.
        if (allowRotationWhenCasting || !playbackControlGlue.playerAdapter.isCasting()) {
            if (!isTrailer()) {
                context?.let { context -> orientationManager.onResume(context) }
            }
        } else {
            orientationManager.disable()
        }
    }

    /**
     * Undoes onResume: the screen may sleep again, and a connected cast session is handed the
     * current playlist, or an empty list.
     */
    override fun onPause() {
        super.onPause()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        VHXApplication.castManager?.let { castManager ->
            if (castManager.isConnected()) {
                (homeActivity as? HomeActivity)?.setCastPlaylist(model.playlist.value ?: emptyList())
            }
        }
        // Dialogs are dismissed so none are left over a paused or picture-in-picture screen.
        itemActionDialog?.dismiss()
        dismissPlaybackSettingsDialog()
        dismissSubtitlesDialog()

        // Playback position is saved on every pause.
        model.savePlayState()

        context?.let { context -> orientationManager.onPause(context) }

        // An open comment detail is popped so it is not restored over the player.
        closeCommentDetailFragmentIfOpen()
    }

    /**
     * Parental gate answers are only handled while this fragment is visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            ParentalGateInteractor.answerResultLiveData.removeObserver(answerResultObserver)
        } else {
            ParentalGateInteractor.answerResultLiveData.observe(viewLifecycleOwner, answerResultObserver)
        }
    }

    /**
     * Declared before _playbackSettingsTabState because Kotlin runs property initializers in
     * order, and that state captures both adapters.
     */
    val itemsDetailsAdapter = ItemDetailsAdapter()
    /**
     * Sort headers open the sort dialog and other headers do nothing; item actions go to
     * onPlaylistAction.
     */
    val itemsPagingAdapter = ItemsPagingAdapter { action ->
        when (action) {
            is ItemsListAction.HeaderAction -> if (action.header is ItemsListHeader.SortListHeader) {
                videoDetailsUiActions.showSortItemsDialog()
            }

            is ItemsListAction.ListItemAction -> onPlaylistAction(action.listItemAction)
        }
    }

    /**
     * Built once at construction with the two adapters; the first tab always exists.
     */
    private val _playbackSettingsTabState = MutableStateFlow(
        VideoDetailTab.PlaybackSettingsTab.State(
            ItemContentView.State(
                itemsDetailsAdapter,
                itemsPagingAdapter,
                false,
            )
        )
    )
    /**
     * Null until the model supplies a comments controller, and while null the comments tab is left
     * out of videoTabsFlow.
     */
    private val _commentsTabState = MutableStateFlow<VideoDetailTab.CommentsTab.State?>(null)

    override fun onStop() {
        playbackControlGlue.addMediaRouteCallback()
        // Records whether the player was playing when stopped; onVideoLoaded passes this to
        // ShouldPlayInteractor.
        model.playbackRequested = VHXApplication.player.isPlaying()
        super.onStop()
    }

    /**
     * Teardown mirrors onViewCreated. Pending fade messages are dropped first so none reach the
     * released glue, listeners come off the global player and cast manager, the glue is released
     * and detached from its view, bindings are cleared, and the model stops holding UI actions for
     * the dead view.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        handler.removeCallbacksAndMessages(null)
        VHXApplication.castManager?.removeCastManagerListener(castManagerListener)
        VHXApplication.player.removeVideoPlayerListener(videoPlayerListener)
        VHXApplication.player.removeVideoPlayerListener(playbackControlGlue.playerEventListener)
        VHXApplication.player.removeVideoPlayerAdListener(playbackControlGlue.playerAdEventListener)
        playbackControlGlue.release()
        playbackControlGlue.setupPlayerView(null)

        homeActivity?.updatePipParams()
        (homeActivity as? HomeActivity)?.apply {
            removeOnTryAgainListener()
            unregisterBluetoothMediaSessionHandler(bluetoothMediaSessionHandler)
        }
        playbackControlGlue.removeMediaRouteCallback()
        _detailsBinding = null
        _playerBinding = null

        model.setUiActions(null)
    }

    /**
     * Three cases: if the fragment is only CREATED, it is no longer started while PiP changes, so
     * the layout resets and the receiver is removed; entering PiP registers the receiver; leaving
     * PiP records the time for inPipModeOrJustLeft.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        playbackControlGlue.notifyPictureInPictureModeChanged(isInPictureInPictureMode)
        when {
            lifecycle.currentState == Lifecycle.State.CREATED -> {
                // The fragment is no longer started, so the fullscreen layout is reset
                exitFullscreenLayout(async = true)
                unregisterPipReceiver()
            }

            isInPictureInPictureMode -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 a receiver for "media_control" broadcasts is registered; from
                    // API 33 it is marked not exported, and earlier levels pass 0 flags.
                    activity?.registerReceiver(
                        pipActionsReceiver,
                        IntentFilter("media_control"),
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            Context.RECEIVER_NOT_EXPORTED
                        } else {
                            0
                        }
                    )
                    // The playback settings dialog is dismissed because it has no use in the small
                    // PiP window.
                    dismissPlaybackSettingsDialog()
                }
            }

            else -> {
                leftPipTimeMillis = System.currentTimeMillis()
                unregisterPipReceiver()
            }
        }
    }

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, which is
     * expected here; other exceptions are logged.
     */
    private fun unregisterPipReceiver() {
        try {
            activity?.unregisterReceiver(pipActionsReceiver)
        } catch (iae: IllegalArgumentException) {
            // Receiver was not registered
        } catch (e: Exception) {
            AnalyticsClient.logException(e)
        }
    }

    /**
     * In picture-in-picture the fullscreen layout is forced synchronously and orientation is
     * ignored.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (isInPictureInPictureMode) {
            if (!isInFullscreen()) {
                enterFullscreenLayout(async = false)
            }
            return
        }

        when (newConfig.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                // Portrait exits fullscreen on phones always, and on tablets only when expanded.
                // Example: a collapsed tablet gives false for both conditions, so the layout is
                // left alone.
                if (!Device.isTablet() || !constraints.isCollapsed()) {
                    exitFullscreenLayout()
                }
            }

            else -> {
                // Any non-portrait orientation enters fullscreen on phones, unless the change
                // comes just after leaving picture-in-picture.
                if (Device.isPhone() && !inPipModeOrJustLeft) {
                    enterFullscreenLayout()
                }
            }
        }
    }

    private fun isTrailer(): Boolean {
        // False when there are no arguments or the flag is missing.
        return arguments?.getBoolean(IS_TRAILER_EXTRA) ?: false
    }

    /**
     * Runs only for correct parental gate answers and branches on the event name the gate was
     * opened with.
     */
    private val answerResultObserver = Observer<ParentalGateInteractor.AnswerResult> {
        if (it.isCorrect()) {
            val action = model.shouldOpenParentalGateLiveData.value?.second
            when (it.eventName) {
                // The purchase branch runs after the gate closes and rebuilds the access-denied
                // result from the current video context; nothing happens if there is no context.
                AccessResult.AccessDenied.RequiresPurchase::class.java.simpleName -> {
                    ParentalGateInteractor.executeActionAfterParentalGateIsClosed(parentFragmentManager) {
                        model.videoContext.value?.let { videoContent ->
                            val requiresPurchase = AccessResult.AccessDenied.RequiresPurchase(videoContent)
                            // Starts on the default dispatcher and switches back to main, so
                            // onAccessDenied always runs on the main thread.
                            lifecycleScope.launch(Dispatchers.Default) {
                                withContext(Dispatchers.Main) {
                                    videoDetailsUiActions.onAccessDenied(requiresPurchase)
                                }
                            }
                        }
                    }
                }

                "ParentalGateInteractor.openWebLinkMobile" -> {
                    // The gate's data is taken as a URL string and opened with a view intent.
                    val webUrl = it.data as? String
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
                    startActivity(browserIntent)
                }

                else -> {
                    // Any other event runs the action stored with the last gate request, if one
                    // exists.
                    ParentalGateInteractor.executeActionAfterParentalGateIsClosed(parentFragmentManager) {
                        action?.let { model.navigateToTarget(it) }
                    }
                }
            }
        }
    }

    internal fun setOrientation(orientation: Int) {
        // Also passed to OrientationManager as its callback for applying requested orientations.
        activity?.requestedOrientation = orientation
    }

    /**
     * With async set, a synchronous call is posted to the main thread and this call returns at
     * once. The synchronous path ends running transitions on the player view, adds fullscreen
     * padding and margins to the controls, hides the system bars, applies the FULL_SCREEN
     * constraints and turns off the modal layout.
     */
    private fun enterFullscreenLayout(async: Boolean = true) {
        if (async) {
            AndroidSchedulers.mainThread().scheduleDirect {
                enterFullscreenLayout(async = false)
            }
            return
        }

        TransitionManager.endTransitions(playerBinding.playerView)
        val horizontalPadding = VHXApplication.res.getDimensionPixelSize(R.dimen.fullscreen_controls_horizontal_padding)
        val verticalPadding = VHXApplication.res.getDimensionPixelSize(R.dimen.fullscreen_controls_vertical_padding)
        val centerControlVerticalMargin = VHXApplication.res.getDimensionPixelSize(R.dimen.margin_24dp)

        playerBinding.playerView.controlsContainer.setPadding(
            horizontalPadding,
            0,
            horizontalPadding,
            verticalPadding,
        )

        playerBinding.videoCloseButtonContainer.setPadding(
            horizontalPadding,
            0,
            horizontalPadding,
            verticalPadding,
        )

        playerBinding.playerView.centerControlsContainer.setMargins(0, centerControlVerticalMargin, 0, 0)

        setSystemBarsVisible(visible = false)

        constraints.applyConstraints(
            detailsBinding.videoDetailContainer,
            VideoDetailConstraints.State.FULL_SCREEN
        )
        useModalLayout = false
        // Tells the glue the new fullscreen state once the layout is already in place.
        playbackControlGlue.notifyFullscreenStateChanged(true)
    }

    /**
     * Mirror of enterFullscreenLayout: it clears the padding and margins, shows the bars and
     * applies EXPANDED. The modal layout returns only on tablets.
     */
    private fun exitFullscreenLayout(async: Boolean = true) {
        if (async) {
            AndroidSchedulers.mainThread().scheduleDirect {
                exitFullscreenLayout(async = false)
            }
            return
        }

        TransitionManager.endTransitions(playerBinding.playerView)
        playerBinding.playerView.controlsContainer.setPadding(0, 0, 0, 0)
        playerBinding.videoCloseButtonContainer.setPadding(0, 0, 0, 0)
        playerBinding.playerView.centerControlsContainer.setMargins(0, 0, 0, 0)
        setSystemBarsVisible(visible = true)

        constraints.applyConstraints(
            detailsBinding.videoDetailContainer,
            VideoDetailConstraints.State.EXPANDED
        )
        useModalLayout = Device.isTablet()
        playbackControlGlue.notifyFullscreenStateChanged(false)
    }

    private fun setSystemBarsVisible(visible: Boolean) {
        // Returns silently when no insets controller is available. Hidden bars can be brought back
        // briefly with a swipe.
        val windowInsetsController = ViewCompat.getWindowInsetsController(detailsBinding.root) ?: return
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        if (visible) {
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
        } else {
            // From API 30 the insets controller hides the bars. Older levels use the immersive
            // sticky flags and FLAG_FULLSCREEN on the activity window instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            } else {
                activity?.let {
                    @Suppress("DEPRECATION")
                    val systemUiVisibility =
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

                    it.window.decorView.systemUiVisibility = systemUiVisibility
                    it.window.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
            }
        }
    }

    /**
     * Returns true when the back press was consumed. In fullscreen, orientation changes are undone
     * and the bars are shown. A trailer reports false so the press goes on and closes it, while
     * other videos consume the press.
     */
    override fun onBackPressed(): Boolean {
        when {
            isInFullscreen() -> {
                orientationManager.undoOrientationChanges()
                setSystemBarsVisible(visible = true)
                if (isTrailer()) return false
            }

            // A collapsed player is expanded. Otherwise an open comment detail is closed and the
            // comments list refreshed.
            constraints.isCollapsed() -> videoDetailsUiActions.expand()
            closeCommentDetailFragmentIfOpen() -> getCommentsPagingAdapter()?.refresh()
            else -> {
                // Tries to step back through the video history, autoplaying if the preference is
                // on or the player is playing. With no history, the metadata search screen is
                // refreshed if present, children are told the screen is dismissed, and false lets
                // the host close it.
                if (model.skipPrevious(preferences.autoplay || playbackControlGlue.playerAdapter.isPlaying())) {
                    // Player went back in history
                } else {
                    parentFragmentManager.findFragmentByTag(MetadataSearchFragment.TAG)?.let {
                        (it as? MetadataSearchFragment)?.refreshIfEmpty()
                    }
                    notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.DISMISSED)
                    return false
                }
            }
        }

        return true
    }

    internal fun getContextParent(): ContextParent? = model.videoContext.value?.parent

    /**
     * Handles the delayed START_FADE_OUT message. Controls are not hidden while the user is
     * seeking or while casting.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val shouldAutoHide: Boolean = playbackControlGlue.run { !isSeeking() && !playerAdapter.isCasting() }
            if (msg.what == START_FADE_OUT && shouldAutoHide) {
                playbackControlGlue.hideControls()
            }
        }
    }

    /**
     * Groups the tab states, the collapsed view state, a loading flag, dialog text and a player
     * error into one value; isLoadingVideo defaults to true and the rest to null.
     */
    data class State(
        val playbackSettingsTabState: VideoDetailTab.PlaybackSettingsTab.State,
        val commentsTabState: VideoDetailTab.CommentsTab.State? = null,
        val collapsedDetailsViewState: VideoDetailsViewModel.CollapsedDetailsViewState? = null,
        val isLoadingVideo: Boolean = true,
        val dialogMessage: DialogValues? = null,
        val error: VHXPlayerService.Reason? = null,
    ) {
        data class DialogValues(
            val title: String,
            val message: String,
        )
    }

    /**
     * Re-emits when either tab state changes. Example: a null comments state gives a one-tab list,
     * and a non-null one gives two tabs in that order.
     */
    internal val videoTabsFlow: Flow<List<VideoDetailTab>> =
        combine(_playbackSettingsTabState, _commentsTabState) { playbackSettingsTabState, commentsTabState ->
            listOfNotNull(
                VideoDetailTab.PlaybackSettingsTab(playbackSettingsTabState),
                commentsTabState?.let { VideoDetailTab.CommentsTab(it) },
            )
        }

    private val videoPlayerListener = object : SimpleVimeoVideoPlayerListener {
        // When playback ends in fullscreen, outside PiP, and nothing will play next, a back press
        // leaves fullscreen. Playing next needs continuous playback on and a non-empty playlist.
        override fun onVideoPlayerFinished() {
            dismissSubtitlesDialog()
            val shouldPlayNext = VHXApplication.preferences.continuousPlayback && model.playlist.value?.isNotEmpty() == true
            if (isInFullscreen() && !isInPictureInPictureMode && !shouldPlayNext) {
                activity?.onBackPressed()
            }
        }

        // Only acts when the video loads while the fragment is not resumed, not in PiP and not
        // casting. ShouldPlayInteractor then decides from playbackRequested and the background
        // audio preference whether playback may go on, and pauses it if not.
        override fun onVideoLoaded() {
            if (!isInPictureInPictureMode && !isResumed) {
                if (!playbackControlGlue.playerAdapter.isCasting()) {
                    val shouldPlay = ShouldPlayInteractor(
                        playbackControlGlue.playerAdapter.isCasting(),
                        playbackControlGlue.isInPictureInPictureMode(),
                        isResumed,
                        model.playbackRequested,
                        VHXApplication.preferences.backgroundAudio
                    ).shouldPlay()
                    if (!shouldPlay) {
                        playbackControlGlue.pause()
                    }
                }
            }
        }
    }

    /**
     * Gives the comment options sheet access to this fragment, the current comments controller,
     * comment refresh and blocked-user updates.
     */
    private val commentOptionsListener = object : CommentOptionsListener {
        override fun getFragment(): Fragment = this@VideoDetailsFragment

        override fun getCommentsController(): CommentsController? = model.commentsController.value

        override fun refreshComments() {
            getCommentsPagingAdapter()?.refresh()
        }

        override fun updateBlockedUsers() {
            model.updateBlockedUsers()
        }
    }

    internal fun getCommentsPagingAdapter(): CommentsPagingAdapter? {
        // Null-safe through the backing field, so it returns null after the view is destroyed or
        // before the pager adapter is set.
        return (_detailsBinding?.viewPager?.adapter as? VideoPagerAdapter)?.getCommentsPagingAdapter()
    }

    /**
     * Long-pressing a deleted comment does nothing. Otherwise the keyboard is hidden and the
     * options sheet opens on the activity's fragment manager.
     */
    internal fun onAdapterAction(action: CommentsPagingAdapter.Action) {
        when (action) {
            is CommentsPagingAdapter.Action.LongPressedComment -> {
                val comment = action.comment
                if (comment.wasDeleted) return
                view?.let { ViewCompat.getWindowInsetsController(it)?.hide(WindowInsetsCompat.Type.ime()) }
                val dialog = CommentOptionsBottomSheetDialog(
                    comment,
                    (context as? HomeActivity)?.supportFragmentManager
                )
                dialog.setItemSelectedListener(commentOptionsListener.getOptionsListener())
                dialog.show()
            }

            is CommentsPagingAdapter.Action.SelectedComment -> {
                // The detail fragment is added over the info container and pushed with the same
                // back stack name that closeCommentDetailFragmentIfOpen pops.
                // commitAllowingStateLoss lets this commit run after state is saved.
                childFragmentManager.beginTransaction().apply {
                    setReorderingAllowed(true)
                    setCustomAnimations(
                        R.anim.push_up_in,
                        0,
                        0,
                        R.anim.push_down_out,
                    )
                    val commentDetailFragment = CommentDetailFragment.newInstance(
                        action.comment, getContextParent()
                    ) { action ->
                        if (action is CommentDetailFragment.Action.RequestPermission) {
                            // A permission request from the detail screen goes through the same
                            // access-denied path as the comments tab.
                            model.onCommentAccessDenied()
                        }
                    }
                    add(R.id.video_info_container, commentDetailFragment, "tv.vhx.comment.CommentDetailFragment")
                    addToBackStack("tv.vhx.comment.CommentDetailFragment")
                    commitAllowingStateLoss()
                }
            }

            is CommentsPagingAdapter.Action.Retry -> getCommentsPagingAdapter()?.retry()
        }
    }

    /**
     * Selecting a playlist video pushes the current id onto the history stack that skipPrevious
     * walks, then loads the new video with autoplay if the preference is on or something is
     * playing. Items that are not videos are ignored.
     */
    private fun onPlaylistAction(action: VHXListItemHolder.ListItemAction) {
        when (action) {
            is VHXListItemHolder.ListItemAction.Selected -> {
                (action.itemContext.item as? OttVideo)?.let {
                    model.videoContext.value?.item?.let { item ->
                        model.videoHistoryBackStack.push(item.id)
                    }
                    val autoPlay = VHXApplication.preferences.autoplay || model.playbackControlGlue.playerAdapter.isPlaying()
                    model.loadVideo(it.id, autoPlay)
                }
            }

            is VHXListItemHolder.ListItemAction.OptionsSelected -> {
                // Options list only the unlocked actions for the item; choosing one goes to the UI
                // action handler.
                val actions = ItemActionsController.getUnlockedActions(action.itemContext)
                videoDetailsUiActions.showActionsDialog(action.itemContext, actions, videoDetailsUiActions::action)
            }
        }
    }

    fun getVideoDetailsUiActions(): VideoDetailsViewModel.UiActions = videoDetailsUiActions

    /**
     * Hides the keyboard. If no comment detail was open to close, the pager returns to the first
     * tab.
     */
    private fun closeCommentFragmentAndHideSoftKeyboard() {
        val commentBox = findViewById<CommentBox>(R.id.comment_box)
        commentBox?.hideKeyboard()
        if (!closeCommentDetailFragmentIfOpen()) {
            detailsBinding.viewPager.setCurrentItem(0)
        }
    }

    /**
     * Callbacks the model uses to drive this fragment. Set in onViewCreated and cleared in
     * onDestroyView.
     */
    private val videoDetailsUiActions: VideoDetailsViewModel.UiActions = object : VideoDetailsViewModel.UiActions {
        // Closes any comment detail and the keyboard before asking HomeActivity to navigate back
        // from this fragment only.
        override fun close() {
            closeCommentDetailFragmentIfOpen()
            view?.let { ViewCompat.getWindowInsetsController(it)?.hide(WindowInsetsCompat.Type.ime()) }
            (activity as? HomeActivity)?.navigateBack(fragment = this@VideoDetailsFragment, closeAllFragments = false)
        }

        override fun sendScreenEvent() {
            this@VideoDetailsFragment.sendScreenEvent()
        }

        // Clears the collapse flag. Unless fullscreen, it animates to EXPANDED and notifies
        // children. If the video was not loaded yet, the current id is reloaded without autoplay.
        // onExpanded runs in every case.
        override fun expand(isVideoAlreadyLoaded: Boolean, onExpanded: (() -> Unit)?) {
            wasPlayingBeforeCollapsing = false
            if (!isInFullscreen()) {
                TransitionManager.beginDelayedTransition(detailsBinding.videoDetailContainer)
                constraints.applyConstraints(
                    detailsBinding.videoDetailContainer,
                    VideoDetailConstraints.State.EXPANDED
                )
                notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.EXPANDED)
            }

            if (!isVideoAlreadyLoaded) {
                model.videoContext.value?.item?.id?.let {
                    model.loadVideo(it, false)
                }
            }
            onExpanded?.invoke()
        }

        override fun collapse() {
            // Records whether playback was running, then leaves fullscreen synchronously so the
            // collapse animation starts from the expanded layout.
            wasPlayingBeforeCollapsing = VHXApplication.player.isPlaying()
            exitFullscreenLayout(async = false)

            TransitionManager.beginDelayedTransition(detailsBinding.videoDetailContainer)
            constraints.applyConstraints(
                detailsBinding.videoDetailContainer,
                VideoDetailConstraints.State.COLLAPSED
            )
            notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.COLLAPSED)
        }

        override fun action(action: CallToAction) {
            // Closes any open item actions dialog before navigating to the chosen target.
            itemActionDialog?.dismiss()
            model.navigateToTarget(action)
        }

        override fun showActionsDialog(
            itemContext: ItemContext<*>,
            actions: List<CallToAction>,
            actionCallback: (CallToAction) -> Unit,
        ) {
            // Only one actions dialog is kept; a new one replaces and dismisses the previous one.
            itemActionDialog?.dismiss()
            itemActionDialog = ItemActionsDialog(requireContext(), itemContext, actions, actionCallback).also {
                it.show()
            }
        }

        override fun showPostCommentErrorMessage(error: CommentsController.Result.Failed.Reason) {
            VHXApplication.showToast(error.toString())
        }

        override fun showSortItemsDialog() {
            // The dialog is always told TITLE_ASC is current; a chosen option re-sorts the model's
            // playlist.
            ListSorter.showSortDialog(
                parentFragmentManager,
                object : ListSorterCallback {
                    override fun currentSortOption(): ListSorter.SortOption {
                        return ListSorter.SortOption.TITLE_ASC
                    }

                    override fun setSortOption(sortOption: ListSorter.SortOption) {
                        model.sortPlaylist(sortOption)
                    }
                }
            )
        }

        // Region blocks show a toast and go back. Purchase requirements refresh comments and ask
        // for a PIN against the item's product. A missing subscription goes back, with a toast
        // only when in-app purchases are enabled. Entry pass, ended event and pre-registration go
        // back silently, and other results are ignored.
        override fun onAccessDenied(accessDenied: AccessResult.AccessDenied) {
            when (accessDenied) {
                is AccessResult.AccessDenied.CountryRegionBlocked -> {
                    VHXApplication.showToast(getString(R.string.video_player_playback_geolocation_restriction_error))
                    activity?.onBackPressed()
                }

                is AccessResult.AccessDenied.RequiresPurchase -> {
                    getCommentsPagingAdapter()?.refresh()
                    model.askPinAndExecute(tag, ContextParent.Product(accessDenied.item.item.id))
                }

                is AccessResult.AccessDenied.RequiresSubSubscription -> {
                    if (preferences.isAnyInAppPurchasesEnabled) {
                        VHXApplication.showToast(getString(R.string.video_player_playback_unauthorized_youre_not_subscribed))
                    }
                    activity?.onBackPressed()
                }

                is AccessResult.AccessDenied.RequiresEntryPass,
                is AccessResult.AccessDenied.LiveEventEnded,
                is AccessResult.AccessDenied.PreRegistration -> {
                    activity?.onBackPressed()
                }

                else -> {}
            }
        }
    }

    /**
     * Connects cast session events to controls and orientation.
     */
    private val castManagerListener = object : SimpleCastManagerListener {
        override fun onSessionStarted() {
            // While a session starts, the fade timer is stopped so the controls stay visible.
            stopPlaybackControlsFadeTimer()
            playbackControlGlue.showControls()
            super.onSessionStarted()
        }

        override fun onSessionStarting() {
            // Tablets only leave fullscreen and keep rotating. Phones disable the orientation
            // manager and lock to portrait until the session starts, fails or ends.
            if (allowRotationWhenCasting) {
                exitFullscreenLayout()
                return
            }

            orientationManager.disable()
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }

        override fun onVideoLoadingSuccess() {
            resumeOrientationManager()
        }

        override fun onSessionStartFailed() {
            // On failure the controls fade again after 3000 ms and orientation handling resumes.
            startPlaybackControlsFadeTimer(AUTO_HIDE_TIMER_AFTER_PLAYING_IN_MS)
            resumeOrientationManager()
        }

        override fun onSessionEnded() {
            resumeOrientationManager()
        }

        override fun onVideoPlaybackFinished() {
            dismissSubtitlesDialog()
        }

        private fun resumeOrientationManager() {
            // Resumes orientation handling except for trailers on phones, which stay in their
            // forced landscape.
            if (!isTrailer() || Device.isTablet()) {
                context?.let { context -> orientationManager.onResume(context) }
            }
        }
    }

    private fun showPlaybackSettingsDialog() {
        // The tag is shared with dismissPlaybackSettingsDialog. Showing a dialog can bring the
        // system bars back, so they are hidden again.
        PlaybackPreferencesDialog().show(childFragmentManager, "tv.vhx.video.playback.preferences.PlaybackSettingsDialog")
        hideFullScreenSystemBarWithDelay()
    }

    /**
     * Defaults to 200 ms and does nothing outside fullscreen.
     */
    private fun hideFullScreenSystemBarWithDelay(
        timeInMillis: Long = 200
    ) {
        if (isInFullscreen()) {
            // Hide the system bars again shortly after a dialog is shown in fullscreen
            Handler(Looper.getMainLooper()).postDelayed(
                { setSystemBarsVisible(visible = false) },
                timeInMillis
            )
        }
    }

    private fun dismissPlaybackSettingsDialog() {
        (childFragmentManager.findFragmentByTag("tv.vhx.video.playback.preferences.PlaybackSettingsDialog") as? PlaybackPreferencesDialog)?.dismiss()
    }

    private fun onRequestPermissionToComment() {
        model.onCommentAccessDenied()
    }

    /**
     * Tablets change both orientation and layout at once. Phones only request an orientation and
     * the layout follows in onConfigurationChanged: landscape enters fullscreen and portrait exits
     * it.
     */
    private fun onFullscreenButtonClicked() {
        if (Device.isTablet()) {
            if (isInFullscreen()) {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
                exitFullscreenLayout()
            } else {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
                enterFullscreenLayout()
            }
        } else {
            if (isInFullscreen()) {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            } else {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
            }
        }
    }

    /**
     * Example: with the HUD shown and the video playing, a tap schedules the fade with 0 ms, so
     * the controls hide on the next message loop unless the user is seeking or casting. In any
     * other state the timer stops and the controls appear.
     */
    private val onSingleTap: () -> Unit = {
        val currentState = model.playerViewState.value
        if (currentState.showHUD && currentState.playbackState == PlayerView.PlaybackState.PLAYING) {
            startPlaybackControlsFadeTimer(0)
        } else {
            stopPlaybackControlsFadeTimer()
            playbackControlGlue.showControls()
        }
    }

    private fun showSubtitleDialog() {
        // Uses the tag that dismissSubtitlesDialog looks up, and re-hides the system bars in
        // fullscreen.
        SubtitlesDialog().show(childFragmentManager, "tv.vhx.video.playback.preferences.SubtitlesDialog")
        hideFullScreenSystemBarWithDelay()
    }

    private fun dismissSubtitlesDialog() {
        (childFragmentManager.findFragmentByTag("tv.vhx.video.playback.preferences.SubtitlesDialog") as? SubtitlesDialog)?.dismiss()
    }

    /**
     * Replaces the arguments, then runs once STARTED. A non-zero live event id that differs from
     * the current item loads the live event. Otherwise a different video id, or no current item,
     * loads that video with deep-link settings. The same id restarts playback at the current
     * position.
     */
    fun loadVideoFromBundle(args: Bundle) {
        lifecycleScope.launchWhenStarted {
            arguments = args
            val newLiveEventId = requireArguments().getLong(LIVE_EVENT_ID_EXTRA)
            val newVideoId = requireArguments().getLong(VIDEO_ID_EXTRA)
            val openOnly = requireArguments().getBoolean("isOpenOnly")
            // A missing or -1 resumeTime gives null; a missing key reads as 0, which is kept.
            val resumeTime = requireArguments().getLong("resumeTime").takeIf { it > -1 }
            val oldId = model.videoContext.value?.item?.id

            if (newLiveEventId != 0L && (oldId == null || newLiveEventId != oldId)) {
                model.loadLiveEvent(newLiveEventId)
            } else if (oldId == null || newVideoId != oldId) { // Only load if video is different
                playbackControlGlue.setDeepLinkParameters(
                    DeepLinkHelper.DeepLinkParameters(
                        isOpenOnly = openOnly,
                        resumeTime = resumeTime,
                    )
                )
                // Open-only deep links load the video without autoplay.
                if (openOnly) {
                    model.loadVideo(newVideoId, false)
                } else {
                    model.loadVideo(newVideoId)
                }
            } else {
                model.restartPlayback(playbackControlGlue.playerAdapter.getCurrentPosition())
            }

            // A collapsed player is expanded; the flag says whether the current context already
            // holds the requested video, so expand skips reloading it.
            if (constraints.isCollapsed()) {
                getVideoDetailsUiActions().expand(model.videoContext.value?.item?.id == newVideoId)
            }
        }
    }

    /**
     * Collapsed-mode controls: the close button closes the screen, and the thumbnail or info area
     * expands it.
     */
    private fun setupCollapsedDetailsViews() {
        playerBinding.collapsedCloseButton.setOnClickListener {
            videoDetailsUiActions.close()
        }

        playerBinding.videoThumbnailCollapsed.setOnClickListener {
            videoDetailsUiActions.expand()
        }

        playerBinding.collapsedInfoContainer.setOnClickListener {
            videoDetailsUiActions.expand()
        }
    }

    private fun setupTransportControls() {
        // The glue's player and ad listeners go onto the global player and are removed in
        // onDestroyView. The glue is bound to the player view's video container and cast button.
        val playbackControlGlue = model.playbackControlGlue.also {
            VHXApplication.player.addVideoPlayerListener(it.playerEventListener)
            VHXApplication.player.addVideoPlayerAdListener(it.playerAdEventListener)
            it.setupPlayerView(playerBinding.playerView.videoContainer)
            it.setUpMediaRouteButton(playerBinding.playerView.castMediaButton)

            // Maps each control action to a handler. Skip next and previous first close any
            // comment detail and hide the keyboard.
            it.setActionCallback { action ->
                when (action) {
                    is PlaybackControlGlue.Action.FullScreen -> onFullscreenButtonClicked()

                    is PlaybackControlGlue.Action.SkipNext -> {
                        closeCommentFragmentAndHideSoftKeyboard()
                        model.skipNext()
                    }

                    is PlaybackControlGlue.Action.SkipPrevious -> {
                        closeCommentFragmentAndHideSoftKeyboard()
                        model.skipPrevious(true)
                    }

                    is PlaybackControlGlue.Action.PlaybackSettings -> showPlaybackSettingsDialog()

                    is PlaybackControlGlue.Action.Subtitle -> showSubtitleDialog()

                    is PlaybackControlGlue.Action.RestartPlayback -> model.restartPlayback(action.initialTimeCode)

                    is PlaybackControlGlue.Action.AdTapped -> onSingleTap()

                    is PlaybackControlGlue.Action.StartPlayback -> model.startPlayback()
                }
            }
        }

        // The player view reports control presses to the glue, and a tap anywhere on it toggles
        // the controls.
        playerBinding.playerView.run {
            setPlayerControlsListener(playbackControlGlue.controlsListener)
            setOnClickListener { onSingleTap() }
        }
        // Stored last, so the field is only set once the glue is fully configured.
        this@VideoDetailsFragment.playbackControlGlue = playbackControlGlue
    }

    /**
     * Shows no dialog itself. It undoes orientation changes, removes the global player unless this
     * is a trailer, and posts a "concurrent_view" fragment result with the video, trailer flag and
     * source tag. The device limit is added only when the error response carries one.
     */
    private fun showConcurrentViewingDialog(errorResponse: ErrorResponse) {
        orientationManager.undoOrientationChanges()

        if (!isTrailer()) {
            VHXApplication.player.removeVideoPlayer()
        }
        val videoId = model.videoContext.value?.item?.id
        val data = bundleOf(
            "concurrent_action_key" to "device_count",
            "video_id" to videoId,
            "is_trailer" to isTrailer(),
            "source_tag" to tag,
        )
        errorResponse.details?.limit?.let { data.putInt("device_count", it) }
        setFragmentResult("concurrent_view", data)
    }

    /**
     * Maps each player error reason to a UI response; offline playback being unavailable is
     * ignored.
     */
    internal fun handleError(error: VHXPlayerService.Reason) {
        when (error) {
            is VHXPlayerService.Reason.ConcurrentLimitExceeded -> {
                showConcurrentViewingDialog(error.errorResponse)
            }

            is VHXPlayerService.Reason.FileNotFound -> showFileNotFoundError(
                onTryAgain = {
                    model.videoContext.value?.item?.let {
                        DLManager.download(it.id)
                    }
                },
                onDelete = {
                    model.videoContext.value?.item?.let {
                        DLManager.stop(it.id)
                    }
                }
            )

            is VHXPlayerService.Reason.UnsupportedDrmLicense -> {
                showUnsupportedDrmError()
            }

            is VHXPlayerService.Reason.Unauthorized -> {
                model.onWatchAccessDenied()
            }

            is VHXPlayerService.Reason.Unknown -> {
                VHXApplication.showToast(error.message.toString())
            }

            is VHXPlayerService.Reason.VideoNotFound -> {
                // For a video under a product context, not finding it is handled as a purchase
                // requirement. Otherwise a generic error shows and the screen goes back.
                if (getContextParent() is ContextParent.Product) {
                    model.videoContext.value?.let {
                        videoDetailsUiActions.onAccessDenied(AccessResult.AccessDenied.RequiresPurchase(it))
                    }
                } else {
                    VHXApplication.showToast(R.string.video_player_playback_generic_message_error)
                    activity?.onBackPressed()
                }
            }

            is VHXPlayerService.Reason.OfflinePlaybackUnavailable -> {}
        }
    }

    private val onTryAgainListener = object : OnTryAgainListener {
        override fun onTryPlayAgain() {
            // A retry from the activity restarts playback through the model.
            model.startPlayback()
        }
    }
    private val bluetoothMediaSessionHandler = PlayerMediaSessionHandler(object :
            PlayerControlInterface {
            // A media button play acts by state: READY restarts from the current position, ENDED
            // starts playback again, and any other state toggles between play and pause.
            override fun play() {
                val playerState = model.playerViewState.value
                when (playerState.playbackState) {
                    PlayerView.PlaybackState.READY -> model.restartPlayback(playbackControlGlue.playerAdapter.getCurrentPosition())
                    PlayerView.PlaybackState.ENDED -> {
                        model.startPlayback()
                    }
                    else -> {
                        if (model.playbackControlGlue.playerAdapter.isPlaying()) {
                            playbackControlGlue.pause()
                        } else {
                            playbackControlGlue.play()
                        }
                    }
                }
            }

            override fun pause() {
                playbackControlGlue.pause()
                super.pause()
            }

            override fun skipNext() {
                val state = model.playerViewState.value
                // Skipping happens only when the action map holds true for the action; a missing
                // or non-Boolean entry ignores the press.
                if (state.actions[PlayerAdapter.Action.SkipNext] as? Boolean == true) {
                    playbackControlGlue.skipNext()
                }
            }

            override fun skipPrevious() {
                val state = model.playerViewState.value
                if (state.actions[PlayerAdapter.Action.SkipPrevious] as? Boolean == true) {
                    playbackControlGlue.skipPrevious()
                }
            }
        })

    private val pipActionsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Each "media_control" broadcast from the PiP window toggles play and pause, then
            // refreshes the PiP controls.
            if (intent?.action == "media_control") {
                playbackControlGlue.controlsListener.onPlayPausePressed()
                homeActivity?.updatePipControls()
            }
        }
    }

    /**
     * Created at construction, so it is ready when onCreate disables it. It applies orientations
     * through setOrientation.
     */
    internal val orientationManager = OrientationManager(VHXApplication.context, ::setOrientation)

    /**
     * While playing, seeking stops the timer. A visible HUD with no pending fade starts the 3000
     * ms timer once; a fade already pending is left alone, so repeated states do not push it back.
     * Other states stop the timer and show hidden controls, except in PiP or on error.
     */
    internal val playerViewStateObserver: (PlayerView.State) -> Unit = { playerViewState ->
        when (playerViewState.playbackState) {
            PlayerView.PlaybackState.PLAYING -> {
                when {
                    // Do not auto-hide during seek
                    playbackControlGlue.isSeeking() -> stopPlaybackControlsFadeTimer()

                    playerViewState.showHUD && !handler.hasMessages(START_FADE_OUT) -> {
                        startPlaybackControlsFadeTimer(AUTO_HIDE_TIMER_AFTER_PLAYING_IN_MS)
                        homeActivity?.updatePipParams()
                    }
                }
            }

            else -> {
                homeActivity?.updatePipParams()
                stopPlaybackControlsFadeTimer()
                if (!playbackControlGlue.isInPictureInPictureMode() &&
                    !playerViewState.showHUD &&
                    playerViewState.error == null
                ) {
                    playbackControlGlue.showControls()
                }
            }
        }

        if (!inPipModeOrJustLeft && playerViewState.upNextProgress <= 0) {
            // Changes are animated except in or just out of PiP, or while the up-next countdown is
            // running.
            TransitionManager.beginDelayedTransition(playerBinding.playerView)
        }
        playerBinding.videoCloseButton.isGone = playerViewState.run { !showHUD && error == null && liveEventMessage == null }
        playerBinding.playerView.setState(playerViewState)
    }

    /**
     * Sends the new state to activity-level and child fragments that implement the listener.
     */
    internal fun notifyUiStateChangeToChildFragments(newState: VideoDetailUiStateListener.UiState) {
        activity?.supportFragmentManager?.fragments.orEmpty()
            .plus(childFragmentManager.fragments)
            .filterIsInstance<VideoDetailUiStateListener>()
            .forEach {
                it.onVideoDetailUiStateChanged(newState)
            }
    }

    /**
     * Leaves the state null if the comments tab has not been created.
     */
    private fun updateCommentsViewIsPostingState(isPosting: Boolean) {
        _commentsTabState.value = _commentsTabState.value?.copy(isPosting = isPosting)
    }

    internal fun onCommentsViewAction(action: CommentsView.CommentsAction) {
        when (action) {
            is CommentsView.CommentsAction.Post -> {
                // The posting flag is set before the request and cleared in the callback whatever
                // the result; success refreshes the list.
                updateCommentsViewIsPostingState(isPosting = true)
                model.commentsController.value?.post(action.content) { result ->
                    updateCommentsViewIsPostingState(isPosting = false)
                    when (result) {
                        is CommentsController.Result.Failed -> videoDetailsUiActions.showPostCommentErrorMessage(result.reason)
                        CommentsController.Result.NeedPermission -> onRequestPermissionToComment()
                        CommentsController.Result.Success -> getCommentsPagingAdapter()?.refresh()
                    }
                }
            }

            is CommentsView.CommentsAction.RequestPermission -> {
                onRequestPermissionToComment()
            }

            CommentsView.CommentsAction.Dismiss -> {}
        }
    }

    /**
     * Returns whether a comment detail was popped. Popping after state is saved throws
     * IllegalStateException, which is logged and reported as nothing closed.
     */
    private fun closeCommentDetailFragmentIfOpen(): Boolean {
        return try {
            childFragmentManager.popBackStackImmediate(
                "tv.vhx.comment.CommentDetailFragment",
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        } catch (e: IllegalStateException) {
            debugLog("Attempting to popBackStackImmediate() after onSaveInstanceState()")
            e.printStackTrace()
            false
        }
    }

    /**
     * The context parent falls back from the screen's own parent to the first unlocked product and
     * then to the first product. Example: products [5, 9] with only 9 unlocked give Product(9).
     * Live events report the live event screen.
     */
    internal fun sendScreenEvent() {
        model.videoContext.value?.let { videoContent ->
            videoContent.item?.let { item ->
                val realItem = item.extractRealItem()
                val contextParent = getContextParent() ?: item.firstUnlockedProductId()?.let {
                    ContextParent.Product(it)
                } ?: item.productIds?.firstOrNull()?.let {
                    ContextParent.Product(it)
                }

                AnalyticsClient.sendScreenEvent(
                    if (realItem is LiveEvent) Screen.LIVE_EVENT else Screen.VIDEO_MOBILE,
                    realItem.id,
                    AnalyticsItemType.Video,
                    contextParent
                )
            }
        }
    }

    /**
     * Null when the list is missing or no product is unlocked.
     */
    private fun OttVideo.firstUnlockedProductId(): Long? {
        return productIds?.firstOrNull {
            AccessController.isProductUnlocked(it)
        }
    }

    /**
     * Removes any pending fade first, so at most one START_FADE_OUT message is queued; the delay
     * is in milliseconds.
     */
    private fun startPlaybackControlsFadeTimer(fadeOutTimeout: Int) {
        handler.apply {
            removeMessages(START_FADE_OUT)
            sendEmptyMessageDelayed(START_FADE_OUT, fadeOutTimeout.toLong())
        }
    }

    private fun stopPlaybackControlsFadeTimer() {
        handler.removeMessages(START_FADE_OUT)
    }

    interface OnTryAgainListener {
        fun onTryPlayAgain()
    }

    interface VideoDetailUiStateListener {
        fun onVideoDetailUiStateChanged(currentState: UiState)

        enum class UiState {
            COLLAPSED, DISMISSED, EXPANDED
        }
    }

    /**
     * Argument keys and timer constants; loadVideoFromBundle also reads the "isOpenOnly" and
     * "resumeTime" keys.
     */
    companion object {
        const val TAG = "tv.vhx.video.VideoDetailsFragment"

        private const val LIVE_EVENT_ID_EXTRA = "liveEventIdExtra"
        private const val START_FULLSCREEN_EXTRA = "startFullscreen"
        /**
         * Delay before the controls hide during playback.
         */
        private const val AUTO_HIDE_TIMER_AFTER_PLAYING_IN_MS = 3000
        /**
         * Message code for the handler's fade-out.
         */
        private const val START_FADE_OUT = 1
        const val VIDEO_ID_EXTRA = "videoId"
        private const val IS_TRAILER_EXTRA = "isTrailer"
        private const val CONTEXT_PARENT_EXTRA = "contextParent"

        /**
         * Wraps the given parent in a live event context. No trailer flag is stored, so isTrailer
         * reads false.
         */
        fun newInstanceForLiveEvent(
            liveEventId: Long,
            contextParent: ContextParent? = null,
            vararg options: NavigationOptions,
        ): VideoDetailsFragment {
            return VideoDetailsFragment().apply {
                val isFullscreen = options.contains(NavigationOptions.FULLSCREEN)
                arguments = bundleOf(
                    LIVE_EVENT_ID_EXTRA to liveEventId,
                    CONTEXT_PARENT_EXTRA to ContextParent.LiveEvent(liveEventId, parent = contextParent),
                    START_FULLSCREEN_EXTRA to isFullscreen,
                )
            }
        }

        /**
         * A trailer always starts fullscreen. Without deep-link parameters, isOpenOnly is false
         * and resumeTime is -1, which loadVideoFromBundle turns into null.
         */
        fun newInstance(
            videoId: Long,
            contextParent: ContextParent? = null,
            deepLinkParameters: DeepLinkHelper.DeepLinkParameters? = null,
            vararg options: NavigationOptions,
        ): VideoDetailsFragment {
            return VideoDetailsFragment().apply {
                val isTrailer = options.contains(NavigationOptions.TRAILER)
                val isFullscreen = options.contains(NavigationOptions.FULLSCREEN) || isTrailer
                arguments = bundleOf(
                    VIDEO_ID_EXTRA to videoId,
                    CONTEXT_PARENT_EXTRA to contextParent,
                    IS_TRAILER_EXTRA to isTrailer,
                    START_FULLSCREEN_EXTRA to isFullscreen,
                    "isOpenOnly" to (deepLinkParameters?.isOpenOnly ?: false),
                    "resumeTime" to (deepLinkParameters?.resumeTime ?: -1L)
                )
            }
        }
    }
}
