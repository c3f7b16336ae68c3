package com.dalneno.telecom.exoplayer.player

/**
 * The app's one video player under the name the media browser releases it by.
 */
typealias ExoPlayerManager = VideoPlayer
