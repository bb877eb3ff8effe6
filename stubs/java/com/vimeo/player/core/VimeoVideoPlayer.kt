// Stand-in for the player SDK's video engine (a renderer, not rebuilt): it keeps its state and calls its listeners.
package com.vimeo.player.core

import android.view.ViewGroup
import com.vimeo.player.ott.models.video.OttVideo

class VimeoVideoPlayer {
    private val listeners = mutableListOf<SimpleVimeoVideoPlayerListener>()
    private val adListeners = mutableListOf<VimeoVideoPlayerAdListener>()
    private var playing = false
    var video: OttVideo? = null
        private set
    var position = 0L
        private set
    var display: ViewGroup? = null
    var selectedSubtitle: String? = null
    val subtitleTracks: List<String> get() = video?.subtitles.orEmpty()

    fun addVideoPlayerListener(listener: SimpleVimeoVideoPlayerListener) = listeners.add(listener)
    fun removeVideoPlayerListener(listener: SimpleVimeoVideoPlayerListener) = listeners.remove(listener)
    fun addVideoPlayerAdListener(listener: VimeoVideoPlayerAdListener) = adListeners.add(listener)
    fun removeVideoPlayerAdListener(listener: VimeoVideoPlayerAdListener) = adListeners.remove(listener)

    fun load(video: OttVideo, source: String, startPosition: Long, autoplay: Boolean) {
        this.video = video
        position = startPosition
        selectedSubtitle = null
        playing = false
        listeners.toList().forEach { it.onVideoLoaded() }
        if (autoplay) play()
    }

    fun play() {
        if (video != null && !playing) setPlaying(true)
    }

    fun pause() {
        if (playing) setPlaying(false)
    }

    fun isPlaying() = playing

    fun removeVideoPlayer() {
        pause()
        video = null
        display = null
    }

    private fun setPlaying(value: Boolean) {
        playing = value
        listeners.toList().forEach { it.onPlayStateChanged(value) }
    }
}
