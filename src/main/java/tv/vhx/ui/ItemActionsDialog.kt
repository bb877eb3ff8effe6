/*
 * Lists the given calls to action under the item's title and reports the tapped one through the
 * callback. The dialog itself does not dismiss on a tap.
 */
package tv.vhx.ui

import android.app.Dialog
import android.content.Context
import android.widget.ArrayAdapter
import android.widget.ListView
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction

class ItemActionsDialog(
    context: Context,
    itemContext: ItemContext<*>,
    actions: List<CallToAction>,
    callback: (CallToAction) -> Unit,
) : Dialog(context) {
    init {
        // Items that are not videos get a null title.
        setTitle((itemContext.item as? OttVideo)?.title)
        setContentView(ListView(context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, actions.map { context.getString(it.label) })
            setOnItemClickListener { _, _, position, _ -> callback(actions[position]) }
        })
    }
}
