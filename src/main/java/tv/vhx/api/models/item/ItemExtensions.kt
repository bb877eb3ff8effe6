package tv.vhx.api.models.item

import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.api.models.live.LiveEvent

/** The live event a video stands for, else the video itself. */
fun OttVideo.extractRealItem(): Item = liveEventId?.let { LiveEvent(it, title, id) } ?: this
