/*
 * Creates the messaging service under Robolectric, hands it a new token and checks that some
 * captured log line contains that token.
 */
package com.brinebex.videomaker

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    @Test
    fun newTokenIsLogged() {
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("t0k3n")
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("t0k3n") })
    }
}
