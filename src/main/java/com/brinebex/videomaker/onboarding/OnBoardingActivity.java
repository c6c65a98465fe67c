/*
 * Runs a three-page onboarding pager with dot indicators, Next and Skip buttons, and a native ad
 * for users who are not premium. Next moves one page forward and leaves from the last page; Skip
 * leaves at once. Leaving stores the "SFOnBoarding" flag as true, starts PremiumActivity and
 * finishes this activity. The ad setup runs in onCreate and again in every onResume, each time
 * checking the premium flag afresh.
 */
package com.brinebex.videomaker.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.brinebex.videomaker.R;
import com.brinebex.videomaker.activities.PremiumActivity;

import utils.SharedPrefUtils;

import config.AdConfig;

import ads.NativeAdLoader;

import databinding.ActivityOnBoardingBinding;

import logging.AppLogger;

import pager.OnBoardingPagerAdapter;

public class OnBoardingActivity extends AppCompatActivity {

    public SharedPrefUtils prefs;
    public ViewPager viewPager;
    public LinearLayout indicatorLayout;
    public TextView[] indicatorViews;
    public NativeAdLoader nativeAdLoader;
    public ActivityOnBoardingBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new SharedPrefUtils(this);

        // The binding is inflated and set as the content view before any findViewById calls,
        // because those views come from this layout.
        binding = ActivityOnBoardingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.btnSkip.setOnClickListener(this::onSkipClicked);
        viewPager = findViewById(R.id.slideViewPager);
        indicatorLayout = findViewById(R.id.indicator_layout);

        OnBoardingPagerAdapter viewPagerAdapter = new OnBoardingPagerAdapter(this);

        viewPager.setAdapter(viewPagerAdapter);
        // The dots are drawn for page 0 by hand, because the page listener only fires on later
        // changes.
        updateIndicators(0);
        viewPager.addOnPageChangeListener(pageChangeListener);

        binding.btnNext.setOnClickListener(this::onNextClicked);
        initNativeAd();
    }
    private void initNativeAd() {
        String nativeAdUnitId = AdConfig.INSTANCE.getAdmobNativeAdRC();
        nativeAdLoader = new NativeAdLoader(this);
        // Premium users get the guideline at 1.0, the far edge of its parent, so no room is left
        // for the ad. Other users get 0.8, which leaves the last 20% for the ad container.
        if (prefs.getBoolean("SFisPremiumPurchased")) {
            binding.guideline.setGuidelinePercent(1.0f);
        } else {
            binding.guideline.setGuidelinePercent(0.8f);
            nativeAdLoader.loadNativeAd(binding.nativeAdContainer.nativeAd.nativeAdView, binding.nativeAdContainer.nativeAd.getRoot(), nativeAdUnitId, binding.nativeAdContainer.placeholder, binding.nativeAdContainer.getRoot(), false, true);
        }
    }
    /**
     * Throws away and rebuilds all three dots on every page change, then highlights the one at
     * position. position must be 0 to 2; any other value throws ArrayIndexOutOfBoundsException.
     */
    public final void updateIndicators(int position) {
        indicatorViews = new TextView[3];
        indicatorLayout.removeAllViews();

        for (int i = 0; i < indicatorViews.length; i++) {
            indicatorViews[i] = new TextView(this);
            // The HTML entity renders as a bullet character, which serves as the dot.
            indicatorViews[i].setText(Html.fromHtml("&#8226"));
            indicatorViews[i].setTextSize(35);
            indicatorViews[i].setTextColor(getResources().getColor(R.color.bgLight, null));

            indicatorLayout.addView(indicatorViews[i]);
        }

        indicatorViews[position].setTextColor(getResources().getColor(R.color.colorAccent, null));
    }

    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            updateIndicators(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    private void onSkipClicked(View view) {
        goToNextActivity();
    }

    private void onNextClicked(View view) {
        // Pages 0 and 1 scroll forward with animation. On page 2, the third and last page, Next
        // leaves the onboarding instead.
        if (viewPager.getCurrentItem() < 2) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        } else {
            goToNextActivity();
        }
    }

    private void goToNextActivity() {
        AppLogger.INSTANCE.log("$TAG goToNextActivity: ");
        prefs.putBoolean("SFOnBoarding", true);

        Intent i = new Intent(this, PremiumActivity.class);
        startActivity(i);
        // Finishing removes onboarding from the back stack, so Back from PremiumActivity does not
        // return here.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume also follows onCreate, so on first launch the ad setup runs a second time here.
        // On later resumes it reads the premium flag again and reloads the ad or hides the space.
        if (binding != null && prefs != null) {
            initNativeAd();
        }
    }
}
