/*
 * A comment input row whose behaviour is set by the comments tab state on each render. The post
 * button sends the current text through the callback from the latest state. render remembers
 * whether a post was in progress, so it can clear the text once a post ends in success.
 */
package tv.vhx.comment

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import tv.vhx.R

class CommentBox(context: Context) : LinearLayout(context) {
    private val input = EditText(context).apply { setHint(R.string.comment_hint) }
    private val postButton = Button(context).apply { setText(R.string.post) }
    /**
     * Replaced on each render, so clicks before the first render do nothing.
     */
    private var onAction: (CommentsView.CommentsAction) -> Unit = {}
    private var wasPosting = false

    init {
        id = R.id.comment_box
        addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(postButton)
        postButton.setOnClickListener { onAction(CommentsView.CommentsAction.Post(input.text.toString())) }
    }

    /** Without access the box asks for it instead of taking text. */
    fun render(state: tv.vhx.video.VideoDetailTab.CommentsTab.State) {
        onAction = state.onAction
        postButton.isEnabled = !state.isPosting
        postButton.setText(if (state.isPosting) R.string.posting else R.string.post)
        // An input that cannot take focus keeps the keyboard away, so a tap reaches only the click
        // listener below, which asks for permission.
        input.isFocusable = state.canComment
        input.setHint(if (state.canComment) R.string.comment_hint else R.string.comment_locked_hint)
        input.setOnClickListener { if (!state.canComment) onAction(CommentsView.CommentsAction.RequestPermission) }
        // For example, a render with isPosting true followed by one with isPosting false clears
        // the text only if posted is true; a failed post keeps what was typed.
        if (wasPosting && !state.isPosting && state.controller.posted) input.text.clear()
        wasPosting = state.isPosting
    }

    fun hideKeyboard() {
        context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(windowToken, 0)
    }
}
