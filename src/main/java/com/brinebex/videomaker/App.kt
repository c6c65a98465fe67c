package com.brinebex.videomaker

import android.app.Application

class App : Application() {
    private var cameraOpeningCallback: (() -> Unit)? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /** Set while a screen hands control to the camera app; null clears it. */
    fun setCameraOpeningCallback(callback: (() -> Unit)?) {
        cameraOpeningCallback = callback
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
