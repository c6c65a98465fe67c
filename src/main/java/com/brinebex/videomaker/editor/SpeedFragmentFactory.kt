/*
 * Function object returning a fresh SpeedFragment on each invocation.
 */
package com.brinebex.videomaker.editor

object SpeedFragmentFactory : () -> SpeedFragment {
    override fun invoke(): SpeedFragment = SpeedFragment()
}
