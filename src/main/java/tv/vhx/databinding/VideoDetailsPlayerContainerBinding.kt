/*
 * Typed references into the player container layout, looked up by id in a root that is already
 * inflated. The root must be a ConstraintLayout, or the cast in bind throws a ClassCastException.
 */
package tv.vhx.databinding

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tv.vhx.R
import tv.vhx.video.player.PlayerView

class VideoDetailsPlayerContainerBinding private constructor(
    val root: ConstraintLayout,
    val collapsedCloseButton: Button,
    val collapsedInfoContainer: TextView,
    val playerView: PlayerView,
    val videoCloseButton: Button,
    val videoCloseButtonContainer: FrameLayout,
    val videoThumbnailCollapsed: ImageView,
) {
    companion object {
        fun bind(rootView: View) = VideoDetailsPlayerContainerBinding(
            rootView as ConstraintLayout,
            rootView.findViewById(R.id.collapsed_close_button),
            rootView.findViewById(R.id.collapsed_info_container),
            rootView.findViewById(R.id.player_view),
            rootView.findViewById(R.id.video_close_button),
            rootView.findViewById(R.id.video_close_button_container),
            rootView.findViewById(R.id.video_thumbnail_collapsed),
        )
    }
}
