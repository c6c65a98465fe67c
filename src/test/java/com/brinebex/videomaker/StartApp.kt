/*
 * Runs the app's start path headlessly and prints what the first real screen shows. The media
 * provider and both service base URLs are set before the launcher is built, so every screen
 * created afterwards sees them. The printout is the screen's class name followed by one indented
 * line per visible text.
 */
package com.brinebex.videomaker

import android.app.Activity
import android.content.pm.ProviderInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.providers.media.MediaProvider
import com.brinebex.videomaker.aieffects.api.OfficialRetrofitHelper
import com.brinebex.videomaker.aieffects.api.RetrofitHelper
import effectsserver.EffectsServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start command (README): launches the launcher activity as Android would, with the MediaStore stand-in
 * registered and the effects services pointed at their stand-in, follows the screen it opens and prints that screen with its visible texts.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Registers the media provider under the "media" authority, so MediaStore content queries
        // resolve inside the test process.
        Robolectric.buildContentProvider(MediaProvider::class.java).create(ProviderInfo().apply { authority = "media" })
        val server = EffectsServer.start("stubs/effectsserver/effects.json")
        RetrofitHelper.baseUrl = server.base + "/aieffects/"
        OfficialRetrofitHelper.baseUrl = server.base + "/v1/effects/"
        // setup() drives the launcher through create, start and resume. Robolectric records the
        // activity it starts instead of launching it.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val next = shadowOf(launcher).nextStartedActivity
        // Builds the started screen from that same intent, so its extras and component reach it as
        // they would on a device.
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        // Advances main-looper time by one second, so delayed posts and callbacks queued on the
        // main thread run before the texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("Screen: ${screen.javaClass.name}")
        texts(screen.window.decorView).forEach { println("  $it") }
    }

    /**
     * Depth-first walk that collects the non-blank texts of shown TextViews, including subclasses
     * such as buttons. A hidden view drops its whole subtree.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
