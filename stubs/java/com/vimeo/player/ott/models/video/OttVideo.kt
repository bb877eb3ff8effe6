// Stand-in for the player SDK's video model (outside code, not served by any registry).
package com.vimeo.player.ott.models.video

import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata

open class OttVideo(
    override val id: Long,
    val title: String,
    val productIds: List<Long>? = null,
    val metadata: List<SearchableMetadata> = emptyList(),
    val is4k: Boolean = false,
    val has51Audio: Boolean = false,
    val isHdr: Boolean = false,
    val subtitles: List<String> = emptyList(),
    val liveEventId: Long? = null,
) : Item()
