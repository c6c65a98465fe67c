/*
 * Function object returning a fresh CanvasFragment each time it is invoked.
 */
package com.brinebex.videomaker.editor

object CanvasFragmentFactory : () -> CanvasFragment {
    override fun invoke(): CanvasFragment = CanvasFragment()
}
