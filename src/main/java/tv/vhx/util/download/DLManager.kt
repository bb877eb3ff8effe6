package tv.vhx.util.download

/** Keeps the ids of the videos whose download the app asked for. */
object DLManager {
    val downloads = linkedSetOf<Long>()

    fun download(id: Long) {
        downloads += id
    }

    fun stop(id: Long) {
        downloads -= id
    }
}
