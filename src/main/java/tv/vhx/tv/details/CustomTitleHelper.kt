package tv.vhx.tv.details

import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.TitleHelper

/** Shows or hides the title at once, without the scene transition of the default helper. */
class CustomTitleHelper(sceneRoot: ViewGroup, private val title: View?) :
    TitleHelper(sceneRoot, title ?: View(sceneRoot.context)) {
    /**
     * INVISIBLE keeps the title's space, so the layout below does not shift.
     */
    override fun showTitle(show: Boolean) {
        title?.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }
}
