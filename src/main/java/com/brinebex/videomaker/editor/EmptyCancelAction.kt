/*
 * No-op function object used as the dialog's cancel handler.
 */
package com.brinebex.videomaker.editor

object EmptyCancelAction : () -> Unit {
    override fun invoke() { }
}
