/*
 * Rebuilds the player container's constraints for one of three layout states and toggles which
 * views show in each. applyConstraints records the state it applies and isCollapsed reports it;
 * before any call that state is EXPANDED.
 */
package tv.vhx.video

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible
import tv.vhx.R
import tv.vhx.util.Device

/** Lays out the player and the details for each state: expanded, collapsed to the mini player, or fullscreen. */
class VideoDetailConstraints(private val context: Context, private val modalWidth: Int) {
    enum class State { FULL_SCREEN, EXPANDED, COLLAPSED }

    private var state = State.EXPANDED

    fun isCollapsed() = state == State.COLLAPSED

    fun applyConstraints(container: ConstraintLayout, state: State) {
        this.state = state
        val player = R.id.video_player_container
        val collapsed = state == State.COLLAPSED
        ConstraintSet().apply {
            clone(container)
            // Clearing first keeps constraints from an earlier state, such as the fullscreen
            // bottom edge, from carrying over.
            clear(player)
            connect(player, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(player, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            // Collapsed pins the player to the parent's bottom; the other states pin it to the
            // top.
            connect(player, if (collapsed) ConstraintSet.BOTTOM else ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                if (collapsed) ConstraintSet.BOTTOM else ConstraintSet.TOP)
            // On a tablet the collapsed player is modalWidth wide; otherwise it spans the parent's
            // width.
            constrainWidth(player, if (collapsed && Device.isTablet()) modalWidth else ConstraintSet.MATCH_CONSTRAINT)
            when (state) {
                State.FULL_SCREEN -> {
                    // Top and bottom both tied to the parent make the player fill the container.
                    connect(player, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                    constrainHeight(player, ConstraintSet.MATCH_CONSTRAINT)
                }
                State.EXPANDED -> {
                    // Width follows the parent and height follows 16:9: a 1080px wide container
                    // gives a player about 608px tall.
                    constrainHeight(player, ConstraintSet.MATCH_CONSTRAINT)
                    setDimensionRatio(player, "16:9")
                }
                State.COLLAPSED -> constrainHeight(player, context.resources.getDimensionPixelSize(R.dimen.collapsed_player_height))
            }
            setVisibility(R.id.video_info_container, if (state == State.EXPANDED) View.VISIBLE else View.GONE)
        }.applyTo(container)
        // These views are changed after the constraints apply, and each id must exist in the
        // container.
        container.findViewById<View>(R.id.player_view).isVisible = !collapsed
        listOf(R.id.video_thumbnail_collapsed, R.id.collapsed_info_container, R.id.collapsed_close_button).forEach {
            container.findViewById<View>(it).isVisible = collapsed
        }
    }
}
