package tv.vhx.video.playback

import tv.vhx.api.client.remote.ApiException
import tv.vhx.api.response.ErrorResponse

/**
 * Turns a failed request into a playback error reason.
 */
object VHXPlayerService {
    sealed class Reason {
        class ConcurrentLimitExceeded(val errorResponse: ErrorResponse) : Reason()
        object FileNotFound : Reason()
        object UnsupportedDrmLicense : Reason()
        object Unauthorized : Reason()
        class Unknown(val message: String?) : Reason()
        object VideoNotFound : Reason()
        object OfflinePlaybackUnavailable : Reason()
    }

    /**
     * Checks run in order, so a limit in the error details wins over the status: a 401 carrying a
     * limit becomes ConcurrentLimitExceeded. Errors that are not ApiException, and other statuses,
     * become Unknown.
     */
    fun reasonOf(error: Throwable): Reason = when {
        error !is ApiException -> Reason.Unknown(error.message)
        error.errorResponse.details?.limit != null -> Reason.ConcurrentLimitExceeded(error.errorResponse)
        error.status == 401 -> Reason.Unauthorized
        error.status == 404 -> Reason.VideoNotFound
        else -> Reason.Unknown(error.message)
    }
}
