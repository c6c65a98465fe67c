/*
 * Shows a bottom sheet that offers gallery or camera as a source and reports the choice to the
 * hosting context. onAttach keeps the host as the callback only if it implements PickerCallback,
 * and onDetach clears it. onViewCreated logs the screen, makes the status bar translucent and
 * transparent, and wires the buttons. The gallery and camera options call their callback method
 * and then dismiss, while back and cancel only dismiss.
 */
package com.brinebex.videomaker.pickerchooser

import databinding.PickerBottomSheetBinding

import picker.PickerCallback

import analytics.AnalyticsProvider
import analytics.ScreenTracker

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PickerBottomSheet : BottomSheetDialogFragment() {
    /**
     * Null when the host does not implement PickerCallback or after detach, and the safe calls
     * then drop the choice silently.
     */
    private var pickerCallback: PickerCallback? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host that implements PickerCallback gets the choice; otherwise the options just
        // dismiss.
        if (context is PickerCallback) pickerCallback = context
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = PickerBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }
    /**
     * Assigned in onCreateView, so any access before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: PickerBottomSheetBinding
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ScreenTracker(AnalyticsProvider.getInstance()).trackScreen(javaClass.name)
        initDialog()
    }
    private fun initDialog() {
        // requireDialog throws if the fragment has no dialog, for example when it is used as a
        // plain embedded fragment.
        requireDialog().window?.apply {
            addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        requireDialog().window?.statusBarColor = requireContext().getColor(android.R.color.transparent)

        binding.ivBack.setOnClickListener {
            dismiss()
        }
        // The callback fires before dismiss, so the host learns the choice first.
        binding.tvSavePhoto.setOnClickListener {
            pickerCallback?.onGallerySelected()
            dismiss()
        }
        binding.tvCamera.setOnClickListener {
            pickerCallback?.onCameraSelected()
            dismiss()
        }

        binding.tvCancel.setOnClickListener {
            dismiss()
        }
    }
    override fun onDetach() {
        super.onDetach()
        // Drops the reference to the host context so the sheet no longer holds it after detaching.
        pickerCallback = null
    }

    companion object {
        /**
         * Takes no arguments, because the sheet needs no state beyond the host callback found in
         * onAttach.
         */
        fun newInstance() = PickerBottomSheet()
    }
}
