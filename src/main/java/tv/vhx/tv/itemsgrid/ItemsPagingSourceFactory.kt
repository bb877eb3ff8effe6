/*
 * Builds paging sources that fetch items for either a collection id or a metadata search, and
 * wraps each item in an ItemContext carrying the factory's parent. A content type is parcelled as
 * a string array, and the array's length tells the two kinds apart. Each page reports how many
 * items remain, and only collections get a next page key.
 */
package tv.vhx.tv.itemsgrid

import android.os.Parcel
import android.os.Parcelable
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.api.client.remote.ApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/** Makes the paging source of a content type; its items carry the given context parent. */
class ItemsPagingSourceFactory(private val contentType: ContentType?, private val parent: ContextParent? = null) {
    sealed class ContentType : Parcelable {
        class Collection(val collectionId: Long) : ContentType()
        class Metadata(val type: String, val value: String) : ContentType()

        override fun describeContents() = 0

        /**
         * One element means a collection id, and two mean a metadata type and value;
         * createFromParcel depends on this length.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            when (this) {
                is Collection -> dest.writeStringArray(arrayOf(collectionId.toString()))
                is Metadata -> dest.writeStringArray(arrayOf(type, value))
            }
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ContentType> {
                override fun createFromParcel(source: Parcel): ContentType =
                    source.createStringArray()!!.let { if (it.size == 1) Collection(it[0].toLong()) else Metadata(it[0], it[1]) }

                override fun newArray(size: Int) = arrayOfNulls<ContentType>(size)
            }
        }
    }

    open inner class ItemsPagingSource : PagingSource<Int, ItemContext<out Item>>() {
        suspend fun collection(): Collection? =
            (contentType as? ContentType.Collection)?.takeIf { it.collectionId > 0 }?.let { ApiClient.collection(it.collectionId) }

        override fun getRefreshKey(state: PagingState<Int, ItemContext<out Item>>): Int? = null

        /**
         * Any exception from the API becomes LoadResult.Error instead of propagating.
         */
        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, ItemContext<out Item>> = try {
            // Pages are numbered from 1, and a load without a key starts at page 1.
            val page = params.key ?: 1
            val result = when (contentType) {
                is ContentType.Collection -> ApiClient.collectionItems(contentType.collectionId, page, params.loadSize)
                is ContentType.Metadata -> ApiClient.search(SearchableMetadata(contentType.type, contentType.value))
                // A null content type yields one empty, final page.
                null -> null
            }
            // Page 3 of size 6 returning 6 items with a total of 20 gives loaded 18 and itemsAfter
            // 2, so a collection gets nextKey 4. Searches get no next key, so they end after one
            // page.
            val loaded = (page - 1) * params.loadSize + (result?.items?.size ?: 0)
            val itemsAfter = (result?.total ?: 0) - loaded
            LoadResult.Page(
                result?.items.orEmpty().map { ItemContext(it, parent) },
                prevKey = null,
                nextKey = if (itemsAfter > 0 && contentType is ContentType.Collection) page + 1 else null,
                itemsAfter = itemsAfter.coerceAtLeast(0),
            )
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    fun invoke(): ItemsPagingSource = ItemsPagingSource()
}
