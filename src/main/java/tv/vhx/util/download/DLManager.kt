/*
 * Keeps ids of requested downloads in insertion order, without duplicates.
 */
package tv.vhx.util.download

object DLManager {
    val downloads = linkedSetOf<Long>()

    fun download(id: Long) {
        downloads += id
    }

    fun stop(id: Long) {
        downloads -= id
    }
}
