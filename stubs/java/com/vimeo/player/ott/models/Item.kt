// Stand-in for the player SDK's base item model (outside code, not served by any registry).
package com.vimeo.player.ott.models

abstract class Item {
    abstract val id: Long
}
