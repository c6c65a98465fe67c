/*
 * Returns a new empty list of media models on each call, so no list is shared.
 */
package com.brinebex.videomaker.uwmediapicker.ui.activity

import com.brinebex.videomaker.uwmediapicker.model.UwMediaPickerMediaModel

internal object ResultListFactory : () -> ArrayList<UwMediaPickerMediaModel> {
    override fun invoke(): ArrayList<UwMediaPickerMediaModel> {
        val list = arrayListOf<UwMediaPickerMediaModel>()
        return list
    }
}
