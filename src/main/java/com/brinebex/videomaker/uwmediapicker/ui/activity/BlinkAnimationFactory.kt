/*
 * Builds a new linear fade from opaque to transparent on each call.
 */
package com.brinebex.videomaker.uwmediapicker.ui.activity

import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator

internal object BlinkAnimationFactory : () -> Animation {
    override fun invoke(): Animation {
        val anim = AlphaAnimation(1.0f, 0.0f).apply {
            duration = 300
            interpolator = LinearInterpolator()
            // With REVERSE, three repeats make four 300 ms passes, ending fully opaque.
            repeatCount = 3
            repeatMode = Animation.REVERSE
        }
        return anim
    }
}
