/*
 * Hosts two fragment layers: a stack of grids in the home container, and at most one video-details
 * fragment in the details container. navigateTo sends dialogs to show(), reuses or adds the
 * details fragment, and otherwise hides the current grid and pushes the new one onto the back
 * stack. navigateBack and onBackPressed unwind these layers, and the details fragment gets the
 * first chance at Back. A layout listener shrinks the details layer while its constraints report
 * collapsed. Media keys, try-again requests and the cast playlist are relayed through fields that
 * other components set.
 */
package tv.vhx.home

import android.app.AlertDialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.leanback.app.TvItemsGridFragment
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.VimeoOttPlayerActivity
import tv.vhx.api.analytics.Screen
import tv.vhx.navigation.NavigationController
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.ui.item.ItemContext
import tv.vhx.video.VideoDetailsFragment
import tv.vhx.video.playback.PlayerMediaSessionHandler

/** The launcher: shows the home collection's grid and stacks what is opened from it. */
class HomeActivity : VimeoOttPlayerActivity(), NavigationController {
    /**
     * Only one listener is held, so setting another replaces it. While it is null, tryAgain does
     * nothing.
     */
    private var onTryAgainListener: VideoDetailsFragment.OnTryAgainListener? = null
    private var mediaSessionHandler: PlayerMediaSessionHandler? = null
    var castPlaylist: List<ItemContext<OttVideo>> = emptyList()
        private set
    /**
     * Looked up on each access rather than stored, so it follows every add and removal of the
     * details fragment.
     */
    private val details get() = supportFragmentManager.findFragmentById(R.id.details_container) as? VideoDetailsFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        val layer = findViewById<View>(R.id.details_container)
        // Runs on every layout pass, and the height check below skips reassigning layout params
        // when nothing changed. A collapsed details fragment gives collapsed_player_height. An
        // expanded or absent one gives MATCH_PARENT.
        layer.viewTreeObserver.addOnGlobalLayoutListener {
            val height = if (details?.constraints?.isCollapsed() == true) resources.getDimensionPixelSize(R.dimen.collapsed_player_height) else MATCH_PARENT
            if (layer.layoutParams.height != height) layer.layoutParams = layer.layoutParams.also { it.height = height }
        }
        // A result under "concurrent_view" shows the device-limit message. The count appears only
        // when the bundle carries device_count.
        supportFragmentManager.setFragmentResultListener("concurrent_view", this) { _, result ->
            val message = if (result.containsKey("device_count")) getString(R.string.device_limit_of, result.getInt("device_count")) else getString(R.string.device_limit)
            AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
        }
        // Only on a fresh start: after recreation the fragment manager restores the home grid
        // itself, and adding it here again would stack a second copy.
        if (savedInstanceState == null) {
            val homeId = resources.getInteger(R.integer.home_collection_id).toLong()
            navigateTo(
                TvItemsGridFragment.newInstance(getString(R.string.app_name), Screen.HOME, ItemsPagingSourceFactory.ContentType.Collection(homeId)),
                "home"
            )
        }
    }

    override fun navigateTo(fragment: Fragment, tag: String) {
        // Dialog fragments are shown over everything and touch neither container nor the back
        // stack.
        if (fragment is DialogFragment) return fragment.show(supportFragmentManager, tag)
        val details = details
        if (fragment is VideoDetailsFragment) {
            // An existing details fragment is reused by loading the new video's arguments into it.
            // The details fragment is never put on the back stack.
            if (details != null) details.loadVideoFromBundle(fragment.requireArguments())
            else supportFragmentManager.beginTransaction().add(R.id.details_container, fragment, tag).commit()
            return
        }
        // An expanded details player is collapsed before a new grid is pushed. A collapsed or
        // absent one is left as it is.
        if (details?.constraints?.isCollapsed() == false) details.getVideoDetailsUiActions().collapse()
        val current = supportFragmentManager.findFragmentById(R.id.home_container)
        supportFragmentManager.beginTransaction().apply {
            // The current grid is hidden, not removed, and the entry is recorded under the new
            // tag, so popping that tag removes the new grid and shows the hidden one again. The
            // first grid has no current fragment, so it gets no back-stack entry.
            current?.let { hide(it).addToBackStack(tag) }
            add(R.id.home_container, fragment, tag)
        }.commit()
    }

    override fun navigateBack(fragment: Fragment?, closeAllFragments: Boolean) {
        when {
            // Removed directly, because the details fragment never has a back-stack entry to pop.
            fragment is VideoDetailsFragment -> supportFragmentManager.beginTransaction().remove(fragment).commit()
            // A null name with INCLUSIVE pops every entry, back down to the first grid.
            closeAllFragments -> supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            fragment?.tag != null -> supportFragmentManager.popBackStack(fragment.tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            else -> supportFragmentManager.popBackStack()
        }
    }

    override fun onBackPressed() {
        val details = details
        when {
            // When the details fragment declines Back it is removed, and the grids underneath are
            // left for a later press.
            details != null -> if (!details.onBackPressed()) navigateBack(details)
            supportFragmentManager.backStackEntryCount > 0 -> supportFragmentManager.popBackStack()
            else -> super.onBackPressed()
        }
    }

    /**
     * A registered media session handler gets the key first. Keys it does not handle fall through
     * to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean =
        mediaSessionHandler?.onMediaButton(keyCode) == true || super.onKeyDown(keyCode, event)

    fun setOnTryAgainListener(listener: VideoDetailsFragment.OnTryAgainListener) {
        onTryAgainListener = listener
    }

    fun removeOnTryAgainListener() {
        onTryAgainListener = null
    }

    fun tryAgain() {
        onTryAgainListener?.onTryPlayAgain()
    }

    fun registerBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) {
        mediaSessionHandler = handler
    }

    fun unregisterBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) {
        // The field is cleared only if this same handler is still registered, so a late unregister
        // leaves a newer handler in place.
        if (mediaSessionHandler == handler) mediaSessionHandler = null
    }

    fun setCastPlaylist(playlist: List<ItemContext<OttVideo>>) {
        castPlaylist = playlist
    }
}
