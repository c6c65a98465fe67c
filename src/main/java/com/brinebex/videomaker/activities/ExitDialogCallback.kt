/*
 * Receives the banner view from the ad loader in the exit dialog and places it. The view is stored
 * in holder whatever the flags say, so the dialog's buttons can destroy it. The two flags then
 * choose between hiding the ad container and inserting the banner into it.
 */
package com.brinebex.videomaker.activities

import adview.AdViewWrapper
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import databinding.ExitDialogBinding

class ExitDialogCallback(private val holder: Array<AdViewWrapper?>, val binding: ExitDialogBinding) :
    (AdViewWrapper, Boolean, Boolean) -> Unit {
    override fun invoke(
        adView: AdViewWrapper,
        isPremium: Boolean,
        isAdEnded: Boolean
    ) {
        holder[0] = adView
        if (isPremium) {
            binding.adContainer.root.visibility = View.INVISIBLE
        } else if (isAdEnded) {
            val adContainerWrapper = binding.adContainer
            val params = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            ).apply {
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                verticalBias = 0.5f
                horizontalBias = 0.5f
            }
            adView.layoutParams = params
            adContainerWrapper.tvLoadAdd.visibility = View.GONE
            // Index 0 makes the banner the container's first child, so it is drawn beneath any
            // later children. The MATCH_PARENT params, tied to all four parent edges with 0.5
            // biases, centre it in the container.
            adContainerWrapper.root.addView(adView, 0)
        }
    }

}
