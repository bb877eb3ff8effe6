/*
 * Builds focusable image cards for grid items, filling each with the item's title and a
 * placeholder image. Presenters are shared per Config through a map in the companion, so grids
 * with equal configs use one instance.
 */
package tv.vhx.tv.presenter

import android.view.ViewGroup
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.ui.item.ItemContext

class CardPresenter private constructor(private val config: Config) : Presenter() {
    data class Config(val thumbnailType: ThumbnailType)

    sealed class CardItem {
        class Item(val itemContext: ItemContext<out com.vimeo.player.ott.models.Item>) : CardItem()
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val res = parent.resources
        val width = res.getDimensionPixelSize(R.dimen.card_width)
        // Square thumbnails get a square image, and others get a 16:9 one; for example, a width of
        // 320 gives a height of 180.
        val height = if (config.thumbnailType == ThumbnailType.SQUARE) width else width * 9 / 16
        return ViewHolder(ImageCardView(parent.context).apply {
            isFocusable = true
            setMainImageDimensions(width, height)
        })
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val card = viewHolder.view as ImageCardView
        // Only CardItem.Item is accepted, and other objects make the cast throw. Types other than
        // collection, video or live event get no title.
        card.titleText = when (val content = (item as CardItem.Item).itemContext.item) {
            is Collection -> content.title
            is OttVideo -> content.title
            is LiveEvent -> content.title
            else -> null
        }
        card.mainImage = card.context.getDrawable(R.drawable.card_placeholder)
    }

    /**
     * The next bind sets the placeholder again.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder.view as ImageCardView).mainImage = null
    }

    companion object {
        /**
         * Entries are never removed. Config is a data class, so equal thumbnail types map to the
         * same entry.
         */
        private val instances = mutableMapOf<Config, CardPresenter>()

        fun getInstance(config: Config) = instances.getOrPut(config) { CardPresenter(config) }
    }
}
