package com.brinebex.videomaker.editor

import com.brinebex.videomaker.videocrop.VideoCropActivity

/**
 * Each call builds a new VideoCropActivity instance; none is cached.
 */
object VideoCropFactory : (()->VideoCropActivity) { override fun invoke(): VideoCropActivity { return VideoCropActivity() }}
