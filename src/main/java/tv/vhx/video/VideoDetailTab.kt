/*
 * Describes the pages under a video: a details page that renders item content and a comments page.
 * Each is titled by a string resource and carries the state it renders.
 */
package tv.vhx.video

import tv.vhx.R
import tv.vhx.comment.CommentsView
import tv.vhx.controllers.CommentsController

sealed class VideoDetailTab(val title: Int) {
    class PlaybackSettingsTab(val state: State) : VideoDetailTab(R.string.tab_details) {
        data class State(val contentState: ItemContentView.State)
    }

    class CommentsTab(val state: State) : VideoDetailTab(R.string.tab_comments) {
        /**
         * Commenting is off and nothing is posting unless the caller sets otherwise.
         */
        data class State(
            val controller: CommentsController,
            val canComment: Boolean = false,
            val isPosting: Boolean = false,
            val onAction: (CommentsView.CommentsAction) -> Unit,
        )
    }
}
