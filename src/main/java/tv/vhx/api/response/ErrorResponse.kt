/*
 * The server's error body: a message and optional details holding a limit.
 */
package tv.vhx.api.response

class ErrorResponse(val message: String?, val details: Details? = null) {
    class Details(val limit: Int?)
}
