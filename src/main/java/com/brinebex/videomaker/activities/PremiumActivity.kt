package com.brinebex.videomaker.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import billing.BillingClient
import com.brinebex.videomaker.R
import databinding.ActivityPremiumBinding
import logging.AppLogger
import utils.SharedPrefUtils

/**
 * The premium offer. Buying goes through the billing client, and only a completed purchase would
 * unlock; premium itself is read from SFisPremiumPurchased, which this screen never writes. Closing
 * (or Back) goes on to the home screen.
 */
class PremiumActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPremiumBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPremiumBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val isPremium = SharedPrefUtils(this).getBoolean("SFisPremiumPurchased")
        binding.tvStatus.visibility = if (isPremium) View.VISIBLE else View.GONE
        binding.btnBuy.isEnabled = !isPremium
        binding.btnBuy.setOnClickListener {
            BillingClient.launchPurchase(this, PRODUCT_ID) { purchased: Boolean, message: String ->
                runOnUiThread {
                    AppLogger.log("TAG purchase: $purchased $message")
                    if (!purchased) Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        binding.btnClose.setOnClickListener { goHome() }
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = goHome()
        })
    }

    private fun goHome() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    companion object {
        const val PRODUCT_ID = "premium_lifetime"
    }
}
