package com.brinebex.videomaker.editor

import com.brinebex.videomaker.videocrop.VideoCropFragment

/**
 * Each call builds a new VideoCropFragment instance; none is cached.
 */
object VideoCropFactory : (()->VideoCropFragment) { override fun invoke(): VideoCropFragment { return VideoCropFragment() }}
