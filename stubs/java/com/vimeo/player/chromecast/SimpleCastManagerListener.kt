// Stand-in for the player SDK's cast listener (outside code).
package com.vimeo.player.chromecast

interface SimpleCastManagerListener {
    fun onSessionStarted() {}
    fun onSessionStarting() {}
    fun onVideoLoadingSuccess() {}
    fun onSessionStartFailed() {}
    fun onSessionEnded() {}
    fun onVideoPlaybackFinished() {}
}
