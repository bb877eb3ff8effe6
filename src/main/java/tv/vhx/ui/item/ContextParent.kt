/*
 * Records where an item was opened from (a collection, a product or a live event), possibly
 * chained to a parent of its own, and carries that record through parcels. Writing stores the id,
 * title, type and parent. Reading rebuilds the matching subclass from the type string through
 * from.
 */
package tv.vhx.ui.item

import android.os.Parcel
import android.os.Parcelable
import com.vimeo.player.ott.models.Item
import tv.vhx.api.models.collection.Collection as CollectionItem
import tv.vhx.api.models.live.LiveEvent as LiveEventItem

sealed class ContextParent(val id: Long, val type: String, val title: String? = null, val parent: ContextParent? = null) :
    Parcelable {
    /**
     * Collection and Product never take a parent, and Product has no title; only LiveEvent keeps a
     * parent.
     */
    class Collection(id: Long, title: String?) : ContextParent(id, COLLECTION, title)
    class Product(id: Long) : ContextParent(id, PRODUCT)
    class LiveEvent(id: Long, parent: ContextParent? = null) : ContextParent(id, LIVE_EVENT, parent = parent)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        // This order must match createFromParcel: id, title, type, then parent.
        dest.writeString(title)
        dest.writeString(type)
        dest.writeParcelable(parent, flags)
    }

    companion object {
        private const val COLLECTION = "collection"
        private const val PRODUCT = "product"
        private const val LIVE_EVENT = "live_event"

        /**
         * Only collection and live event items give a parent. A live event carries the parent of
         * its own context, and any other item gives null.
         */
        fun from(itemContext: ItemContext<out Item>): ContextParent? = when (val item = itemContext.item) {
            is CollectionItem -> Collection(item.id, item.title)
            is LiveEventItem -> LiveEvent(item.id, itemContext.parent)
            else -> null
        }

        /**
         * An unknown type string gives null, which createFromParcel returns as a null value.
         */
        fun from(id: Long, title: String?, type: String, parent: ContextParent? = null): ContextParent? = when (type) {
            COLLECTION -> Collection(id, title)
            PRODUCT -> Product(id)
            LIVE_EVENT -> LiveEvent(id, parent)
            else -> null
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ContextParent?> {
            override fun createFromParcel(source: Parcel) = from(
                source.readLong(), source.readString(), source.readString()!!,
                source.readParcelable(ContextParent::class.java.classLoader)
            )

            override fun newArray(size: Int) = arrayOfNulls<ContextParent>(size)
        }
    }
}
