/*
 * Lets the Robolectric tests bring up HomeActivity against the local content server and drive it,
 * polling conditions while draining the main looper and finding fragments by container and views
 * by walking the tree.
 */
package tv.vhx

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.*
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import tv.vhx.api.client.remote.*
import tv.vhx.home.HomeActivity
import tv.vhx.stubs.ContentServer
import tv.vhx.video.VideoDetailsFragment

fun startServer(): ContentServer =
    ContentServer.start(URL(RuntimeEnvironment.getApplication().getString(R.string.content_server_url)).port).also {
        // Fetched after start() has reset the server, so nothing an earlier test unlocked carries
        // over.
        AccessApiClient.unlockedProductIdsLiveData.value = runBlocking { ApiClient.unlockedProductIds() }
    }

/**
 * Polls every 5 ms for up to 10 s, idling the main looper after each sleep so posted main-thread
 * work runs; throws IllegalStateException on timeout.
 */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun launchHome(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

fun HomeActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.home_container)

/**
 * A fragment in the details container wins over the home screen.
 */
fun HomeActivity.top(): Fragment? = supportFragmentManager.findFragmentById(R.id.details_container) ?: screen()

fun View.descendants(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } }.orEmpty())

inline fun <reified T : View> View.allOf(): List<T> = descendants().filterIsInstance<T>()

fun HomeActivity.open(fragment: VideoDetailsFragment): VideoDetailsFragment {
    navigateTo(fragment, VideoDetailsFragment.TAG)
    waitUntil { fragment.model.videoContext.value != null }
    return fragment
}

fun View.withText(text: String) = allOf<TextView>().first { it.text.toString() == text }

/**
 * Fails unless the text holds exactly one ClickableSpan.
 */
fun TextView.tapLink() = (text as Spanned).getSpans(0, text.length, ClickableSpan::class.java).single().onClick(this)
