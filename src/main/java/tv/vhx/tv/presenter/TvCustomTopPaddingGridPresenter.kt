/*
 * Vertical grid presenter with a medium-zoom focus highlight, a chosen column count, item spacing
 * sized for square or wide thumbnails, and a fixed top padding.
 */
package tv.vhx.tv.presenter

import android.view.ViewGroup
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.VerticalGridPresenter
import tv.vhx.R
import tv.vhx.api.models.collection.ThumbnailType

class TvCustomTopPaddingGridPresenter(
    numColumns: Int,
    private val topMargin: Int,
    private val thumbnailType: ThumbnailType,
) : VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM, false) {
    init {
        numberOfColumns = numColumns
    }

    override fun createGridViewHolder(parent: ViewGroup): ViewHolder = super.createGridViewHolder(parent).apply {
        val spacing = parent.resources.getDimensionPixelSize(
            if (thumbnailType == ThumbnailType.SQUARE) R.dimen.grid_spacing_square else R.dimen.grid_spacing
        )
        gridView.setItemSpacing(spacing)
        // Only the top padding is replaced, by topMargin in pixels; the other sides keep the
        // grid's own values.
        gridView.setPadding(gridView.paddingLeft, topMargin, gridView.paddingRight, gridView.paddingBottom)
    }
}
