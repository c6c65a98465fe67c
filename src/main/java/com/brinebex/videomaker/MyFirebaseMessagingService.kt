/*
 * Receives each new messaging registration token, logs it, then hands it on to the base service.
 */
package com.brinebex.videomaker

import com.google.firebase.messaging.FirebaseMessagingService
import logging.AppLogger

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        AppLogger.log("TAG : MyFirebaseMessagingService $token")
        super.onNewToken(token)
    }
}
