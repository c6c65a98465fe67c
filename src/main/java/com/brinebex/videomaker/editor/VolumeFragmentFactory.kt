/*
 * Function object returning a new VolumeFragment each time it is invoked.
 */
package com.brinebex.videomaker.editor

object VolumeFragmentFactory : () -> VolumeFragment {
    override fun invoke(): VolumeFragment = VolumeFragment()
}
