package com.dalneno.telecom.exoplayer.core

/**
 * The app's one video player under the name the control views use.
 */
typealias PlayerManager = com.dalneno.telecom.exoplayer.player.VideoPlayer
