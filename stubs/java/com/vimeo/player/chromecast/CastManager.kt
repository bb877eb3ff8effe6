// Stand-in for the player SDK's cast manager (a device, not rebuilt): it keeps its state and calls its listeners.
package com.vimeo.player.chromecast

import com.vimeo.player.ott.models.video.OttVideo

class CastManager {
    private val listeners = mutableListOf<SimpleCastManagerListener>()
    private var connected = false
    var discoveryFlags: Int? = null

    fun addCastManagerListener(listener: SimpleCastManagerListener) = listeners.add(listener)
    fun removeCastManagerListener(listener: SimpleCastManagerListener) = listeners.remove(listener)
    fun isConnected() = connected

    /** A session starts only while routes are discovered. */
    fun startSession() {
        each { it.onSessionStarting() }
        connected = discoveryFlags != null
        each { if (connected) it.onSessionStarted() else it.onSessionStartFailed() }
    }

    fun endSession() {
        connected = false
        each { it.onSessionEnded() }
    }

    fun load(video: OttVideo) {
        if (connected) each { it.onVideoLoadingSuccess() }
    }

    private fun each(call: (SimpleCastManagerListener) -> Unit) = listeners.toList().forEach(call)
}
