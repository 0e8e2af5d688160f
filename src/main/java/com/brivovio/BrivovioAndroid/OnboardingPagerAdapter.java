/*
 * Supplies three onboarding pages, each a fragment built from an image, a message string and a
 * boolean flag. Only the third page passes true for that flag. The page count and the switch cases
 * must stay in step.
 */
package com.brivovio.BrivovioAndroid;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class OnboardingPagerAdapter extends FragmentPagerAdapter {

    private Context mContext;

    public OnboardingPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;

    }

    @Override
    public Fragment getItem(int position) {

        // Only positions 0 to 2 build a page; any other position returns null, which cannot be
        // requested while getCount returns 3.
        switch(position){
            case 0:
                return OnboardingStepFragment.newInstance(R.drawable.onboarding_step1, mContext.getString(R.string.onboarding_slide_1_msg), false);
            case 1:
                return OnboardingStepFragment.newInstance(R.drawable.onboarding_step2, mContext.getString(R.string.onboarding_slide_2_msg), false);
            case 2:
                return OnboardingStepFragment.newInstance(R.drawable.onboarding_step3, mContext.getString(R.string.onboarding_slide_3_msg), true);
        }
        return null;
    }

    @Override
    public int getCount() {
        // Must match the number of cases in getItem.
        return 3;
    }
}
