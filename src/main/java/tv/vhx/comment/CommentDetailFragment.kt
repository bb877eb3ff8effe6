/*
 * Builds the comment's view from the arguments set by newInstance: the author and the content. For
 * a Product context parent whose product is not unlocked, it adds a button that sends
 * RequestPermission through the callback. The callback lives only in a field, so it is set only
 * when the fragment is made through newInstance.
 */
package tv.vhx.comment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.api.models.comment.Comment
import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.item.ContextParent

/** One comment in full, over the comments tab; replying to it needs access to the video's product. */
class CommentDetailFragment : Fragment() {
    sealed class Action {
        object RequestPermission : Action()
    }

    private var onAction: (Action) -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val parent = args.getParcelable<ContextParent>(CONTEXT_PARENT)
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            // A clickable root takes taps, so they do not reach the views beneath the fragment.
            isClickable = true
            setBackgroundResource(R.color.background)
            addView(TextView(context).apply { text = "${args.getString(AUTHOR)}: ${args.getString(CONTENT)}" })
            // Unlock state is read once, when the view is created, so the button stays even if the
            // product unlocks while the view is shown. Other parent types, and a null parent, get
            // no button.
            if (parent is ContextParent.Product && !AccessController.isProductUnlocked(parent.id)) {
                addView(Button(context).apply {
                    setText(R.string.reply)
                    setOnClickListener { onAction(Action.RequestPermission) }
                })
            }
        }
    }

    companion object {
        private const val AUTHOR = "author"
        private const val CONTENT = "content"
        private const val CONTEXT_PARENT = "contextParent"

        fun newInstance(comment: Comment, contextParent: ContextParent?, onAction: (Action) -> Unit) = CommentDetailFragment().apply {
            // The ContextParent goes into the bundle as a Parcelable and is read back with
            // getParcelable.
            arguments = bundleOf(AUTHOR to comment.author, CONTENT to comment.content, CONTEXT_PARENT to contextParent)
            this.onAction = onAction
        }
    }
}
