/*
 * Zero-argument function object that builds a new AddStickerFragment on every call.
 */
package com.brinebex.videomaker.editor

import com.brinebex.videomaker.childtimeline.fragment.AddStickerFragment

object AddStickerFactory : () -> AddStickerFragment {
    override fun invoke(): AddStickerFragment = AddStickerFragment()
}
