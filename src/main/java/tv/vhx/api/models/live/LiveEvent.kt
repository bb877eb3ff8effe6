/*
 * A live event item; videoId is the id of its video, when known.
 */
package tv.vhx.api.models.live

import com.vimeo.player.ott.models.Item

class LiveEvent(override val id: Long, val title: String, val videoId: Long? = null) : Item()
