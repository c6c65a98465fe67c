/*
 * Function object that constructs a new SelectStickerFragment every time it is invoked.
 */
package com.brinebex.videomaker.editor

import com.brinebex.videomaker.childtimeline.fragment.SelectStickerFragment

object SelectStickerFragmentFactory : () -> SelectStickerFragment {
    override fun invoke(): SelectStickerFragment {
        return SelectStickerFragment()
    }
}
