/*
 * A view binding for the video detail layout. inflate creates the layout and attaches it to the
 * parent only when asked, and bind finds the tab layout and view pager by id.
 */
package tv.vhx.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import tv.vhx.R
import tv.vhx.video.VideoTabLayout

class FragmentVideoDetailBinding private constructor(
    val root: ConstraintLayout,
    val tabLayout: VideoTabLayout,
    val videoDetailContainer: ConstraintLayout,
    val viewPager: ViewPager2,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentVideoDetailBinding {
            // Inflating without attaching and then adding by hand means the layout's own root is
            // returned, never the parent.
            val root = inflater.inflate(R.layout.fragment_video_detail, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The root is cast to ConstraintLayout and also used as videoDetailContainer, so both
         * fields refer to the same view.
         */
        fun bind(rootView: View) = FragmentVideoDetailBinding(
            rootView as ConstraintLayout,
            rootView.findViewById(R.id.tab_layout),
            rootView,
            rootView.findViewById(R.id.view_pager),
        )
    }
}
