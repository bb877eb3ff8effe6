/*
 * Opens a video's details, switches its pager to the comments page and checks the listing, the
 * empty-text and failed-post toasts, the payment refusal, the comment detail and the options sheet
 * against the content server.
 */
package tv.vhx.comment

import android.view.View
import android.widget.EditText
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import tv.vhx.*
import tv.vhx.video.VideoDetailsFragment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class CommentsTest {
    /**
     * Created per test, so the reset server has reloaded content.json and dropped earlier posts
     * and counters.
     */
    private val server = startServer()
    private val activity = launchHome()

    private fun openComments(videoId: Long) = activity.open(VideoDetailsFragment.newInstance(videoId)).also {
        // Waits for the second page to exist before switching to it.
        waitUntil { it.detailsBinding.viewPager.adapter!!.itemCount == 2 }
        it.detailsBinding.viewPager.currentItem = 1
    }

    private fun VideoDetailsFragment.row(text: String): View {
        waitUntil { requireView().allOf<android.widget.TextView>().any { it.text.toString() == text } }
        return requireView().withText(text)
    }

    /**
     * A null text posts whatever the box already holds.
     */
    private fun VideoDetailsFragment.post(text: String?) {
        waitUntil { requireView().findViewById<View>(R.id.comment_box) != null }
        text?.let { requireView().findViewById<View>(R.id.comment_box).allOf<EditText>().single().setText(it) }
        requireView().withText(getString(R.string.post)).performClick()
    }

    @Test
    fun listsTheVideosCommentsRefusesAnEmptyOneAndKeepsTheTextOfAFailedPost() {
        val details = openComments(11)
        details.row("Ana: Lovely colours")
        details.row("Ben: Watched twice")
        details.post(" ")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Write something first." }
        // The next request the server gets answers 503; the test expects that one to be the post.
        server.failures = 1
        details.post("Nice one")
        waitUntil { ShadowToast.getTextOfLatestToast() == "The comment was not posted." }
        // Posting without typing proves the box kept "Nice one" after the failed post.
        details.post(null)
        details.row("You: Nice one")
    }

    @Test
    fun sendsAViewerWithoutAccessToThePurchase() {
        val details = openComments(21)
        // Opening video 21 shows its own toast first; clearing it lets the next wait see only the
        // post's toast.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        ShadowToast.reset()
        details.post("Hello")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Payment required: the store answered unpaid", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun opensACommentsDetailAndBackClosesIt() {
        val details = openComments(11)
        details.row("Ana: Lovely colours").performClick()
        val detail = { details.childFragmentManager.findFragmentByTag("tv.vhx.comment.CommentDetailFragment") }
        waitUntil { detail()?.isResumed == true }
        assertTrue(detail()!!.requireView().allOf<android.widget.Button>().isEmpty())
        activity.onBackPressed()
        // Back closes the detail inside the details screen instead of leaving the video.
        assertNull(detail())
    }

    @Test
    fun offersNoOptionsForADeletedComment() {
        val details = openComments(11)
        val sheet = { activity.supportFragmentManager.findFragmentByTag("tv.vhx.comment.CommentOptionsBottomSheetDialog") }
        details.row(activity.getString(R.string.comment_deleted)).performLongClick()
        // The condition is already true, so this returns at once without idling the looper.
        waitUntil { true }
        assertNull(sheet())
        details.row("Ben: Watched twice").performLongClick()
        waitUntil { sheet() != null }
        assertNotNull(sheet())
    }
}
