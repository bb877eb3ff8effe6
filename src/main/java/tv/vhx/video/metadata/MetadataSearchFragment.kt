/*
 * Hosts a grid of items that match one metadata type and value, read from the arguments that
 * newInstance sets. The grid is a child fragment in a frame whose id lets the child fragment
 * manager find and replace it.
 */
package tv.vhx.video.metadata

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.leanback.app.TvItemsGridFragment
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory

/** The items that carry one piece of metadata (a genre, a year), in a grid. */
class MetadataSearchFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.metadata_search_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // After recreation the child fragment manager restores the grid itself, so the grid is
        // added only on a fresh start.
        if (savedInstanceState == null) showGrid()
    }

    fun refreshIfEmpty() {
        val grid = childFragmentManager.findFragmentById(R.id.metadata_search_container) as? TvItemsGridFragment
        // A missing grid counts as empty (size 0) and is replaced by a new one.
        if ((grid?.adapter?.size() ?: 0) == 0) showGrid()
    }

    private fun showGrid() {
        val args = requireArguments()
        // Both arguments are required, so a fragment not built through newInstance fails here.
        val type = args.getString(TYPE)!!
        val value = args.getString(VALUE)!!
        childFragmentManager.beginTransaction().replace(
            R.id.metadata_search_container,
            TvItemsGridFragment.newInstance(value, Screen.SEARCH, ItemsPagingSourceFactory.ContentType.Metadata(type, value), isCached = false)
        ).commit()
    }

    companion object {
        /**
         * Tag passed with this fragment when the video header navigates to it.
         */
        const val TAG = "tv.vhx.video.metadata.MetadataSearchFragment"
        private const val TYPE = "type"
        private const val VALUE = "value"

        fun newInstance(metadata: SearchableMetadata) = MetadataSearchFragment().apply {
            arguments = bundleOf(TYPE to metadata.type, VALUE to metadata.value)
        }
    }
}
