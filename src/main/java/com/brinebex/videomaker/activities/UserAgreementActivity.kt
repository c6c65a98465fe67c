/*
 * Shows the user agreement screen with a native ad and routes onward to PremiumActivity. onCreate
 * inflates the binding and calls initViews, which starts the ad load, creates the preference
 * helper and wires both buttons. Closing goes straight to the premium screen. Agreeing first
 * stores the SFUserAgreement flag as true, then takes the same route.
 */
package com.brinebex.videomaker.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import utils.SharedPrefUtils
import config.AdConfig
import ads.NativeAdLoader
import databinding.ActivityUserAgreementBinding

class UserAgreementActivity : AppCompatActivity() {
    lateinit var binding: ActivityUserAgreementBinding
    private lateinit var sharedPrefUtils: SharedPrefUtils
    lateinit var nativeAd: NativeAdLoader
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUserAgreementBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initViews()
    }

    private fun initViews() {
        nativeAd = NativeAdLoader(this)

        binding.adContainer.nativeAdBinding.apply {
            nativeAd.loadNativeAd(
                nativeAdView,
                root,
                AdConfig.admobNativeAdRC,
                binding.adContainer.tvLoadAdd,
                binding.adContainer.root,
                true,
                true
            )
        }
        // Created after the ad load starts but before the listeners are set, so AgreeAction can
        // use it when a click arrives.
        sharedPrefUtils = SharedPrefUtils(this)

        binding.closeButton.setOnClickListener { goToPremium() }

        binding.agreeButton.setOnClickListener { AgreeAction(this).invoke() }
    }

    /**
     * As a nested class it can read the activity's private sharedPrefUtils and call goToPremium.
     * Invoking it writes the flag before navigating.
     */
    class AgreeAction(private val activity: UserAgreementActivity) : () -> Unit {
        override fun invoke() {
            activity.sharedPrefUtils.putBoolean("SFUserAgreement", true)
            activity.goToPremium()
        }
    }

    private fun goToPremium() {
        startActivity(
            Intent(this, PremiumActivity::class.java)
        )
        // Finishing removes this screen from the back stack, so Back from PremiumActivity does not
        // return here.
        finish()
    }

    companion object {
        const val DEFAULT_CODE = 0
    }
}
