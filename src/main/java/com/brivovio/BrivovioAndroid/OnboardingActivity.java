/*
 * Shows the onboarding slides in a ViewPager whose pages come from OnboardingPagerAdapter. A
 * TabLayout of dots stays in sync with the current page. The adapter gets this activity's context
 * so it can load the slide strings.
 */
package com.brivovio.BrivovioAndroid;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class OnboardingActivity extends AppCompatActivity {


private ViewPager mViewPager;
private OnboardingPagerAdapter mFragmentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_slides);

        //set up view pager and page tabs
        mViewPager = findViewById(R.id.onboarding_viewpager);
        TabLayout tabLayout = findViewById(R.id.onboarding_dots);
        mFragmentAdapter = new OnboardingPagerAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(mFragmentAdapter);
        // The true argument makes the tabs refresh when the adapter's data changes.
        tabLayout.setupWithViewPager(mViewPager, true);
    }

}
