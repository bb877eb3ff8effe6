/*
 * A video with a liveEventId becomes a LiveEvent with that id, the video's title and the video's
 * id; any other video is returned as is.
 */
package tv.vhx.api.models.item

import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.api.models.live.LiveEvent

fun OttVideo.extractRealItem(): Item = liveEventId?.let { LiveEvent(it, title, id) } ?: this
