package tv.vhx

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.client.remote.ApiClient
import tv.vhx.home.HomeActivity
import tv.vhx.stubs.ContentServer
import tv.vhx.video.VideoDetailsFragment
import android.widget.TextView

/** Starts (or resets) the content server stand-in on the port of the app's setting, and reads what it unlocks. */
fun startServer(): ContentServer =
    ContentServer.start(URL(RuntimeEnvironment.getApplication().getString(R.string.content_server_url)).port).also {
        AccessApiClient.unlockedProductIdsLiveData.value = runBlocking { ApiClient.unlockedProductIds() }
    }

/** Runs the main looper until the condition holds, while the server and the IO threads answer. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun launchHome(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

fun HomeActivity.top(): Fragment? = supportFragmentManager.findFragmentById(R.id.home_container)

/** This view and every view below it. */
fun View.descendants(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } }.orEmpty())

inline fun <reified T : View> View.allOf(): List<T> = descendants().filterIsInstance<T>()

/** Opens the details screen as the app's router does, and waits until its video is loaded. */
fun HomeActivity.open(fragment: VideoDetailsFragment): VideoDetailsFragment {
    navigateTo(fragment, VideoDetailsFragment.TAG)
    waitUntil { fragment.model.videoContext.value != null }
    return fragment
}

fun View.withText(text: String): TextView = descendants().filterIsInstance<TextView>().first { it.text.toString() == text }
