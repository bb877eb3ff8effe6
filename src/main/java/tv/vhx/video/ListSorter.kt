/*
 * Offers sort orders for a video playlist and a single-choice dialog to pick one. The dialog asks
 * a ListSorterCallback for the current option to mark it checked, reports the tapped option back
 * through the same callback, then closes.
 */
package tv.vhx.video

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.ui.item.ItemContext

interface ListSorterCallback {
    fun currentSortOption(): ListSorter.SortOption
    fun setSortOption(sortOption: ListSorter.SortOption)
}

object ListSorter {
    /**
     * Each option pairs the string resource shown in the dialog with the comparator applied to the
     * list; the dialog lists options in declaration order.
     */
    enum class SortOption(val label: Int, val comparator: Comparator<ItemContext<OttVideo>>) {
        TITLE_ASC(R.string.sort_title_asc, compareBy { it.item.title }),
        TITLE_DESC(R.string.sort_title_desc, compareByDescending { it.item.title }),
    }

    fun showSortDialog(fragmentManager: FragmentManager, callback: ListSorterCallback) =
        SortDialog().also { it.callback = callback }.show(fragmentManager, "tv.vhx.video.ListSorter")

    class SortDialog : DialogFragment() {
        var callback: ListSorterCallback? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val options = SortOption.values()
            return AlertDialog.Builder(requireContext())
                .setTitle(R.string.sort_by)
                .setSingleChoiceItems(options.map { getString(it.label) }.toTypedArray(), callback?.currentSortOption()?.ordinal ?: -1) { dialog, which ->
                    callback?.setSortOption(options[which])
                    dialog.dismiss()
                }
                .create()
        }
    }
}
