// Stand-in for the player SDK's player listeners (outside code).
package com.vimeo.player.core

interface SimpleVimeoVideoPlayerListener {
    fun onVideoLoaded() {}
    fun onVideoPlayerFinished() {}
    fun onPlayStateChanged(isPlaying: Boolean) {}
}

interface VimeoVideoPlayerAdListener {
    fun onAdTapped() {}
}
