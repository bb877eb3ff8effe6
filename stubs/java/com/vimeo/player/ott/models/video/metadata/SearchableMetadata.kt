// Stand-in for the player SDK's searchable metadata (a tag such as genre "Drama").
package com.vimeo.player.ott.models.video.metadata

class SearchableMetadata(val type: String, val value: String)
