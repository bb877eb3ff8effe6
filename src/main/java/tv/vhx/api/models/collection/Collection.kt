/*
 * A collection item with an id, a title and an optional thumbnail type; getThumbnailTypeOrDefault
 * returns DEFAULT when no type is set.
 */
package tv.vhx.api.models.collection

import com.vimeo.player.ott.models.Item

class Collection(
    override val id: Long,
    val title: String,
    val thumbnailType: ThumbnailType? = null,
) : Item()

fun Collection.getThumbnailTypeOrDefault(): ThumbnailType = thumbnailType ?: ThumbnailType.DEFAULT
