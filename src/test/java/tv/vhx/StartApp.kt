package tv.vhx

import androidx.leanback.app.TvItemsGridFragment
import androidx.leanback.widget.ImageCardView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: Robolectric hosts the app, the content server stand-in runs here; prints what the first screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        startServer()
        val activity = launchHome()
        // Waits for at least two cards, so the printed list does not come out empty on a slow
        // first load.
        waitUntil { activity.window.decorView.allOf<ImageCardView>().size >= 2 }
        println("Screen: " + (activity.top() as TvItemsGridFragment).title)
        activity.window.decorView.allOf<ImageCardView>().forEach { println("Card: " + it.titleText) }
    }
}
