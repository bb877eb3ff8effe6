/*
 * A comment as parsed from the server; wasDeleted comes from the "deleted" field.
 */
package tv.vhx.api.models.comment

class Comment(val id: Long, val userId: Long, val author: String, val content: String, val wasDeleted: Boolean)
