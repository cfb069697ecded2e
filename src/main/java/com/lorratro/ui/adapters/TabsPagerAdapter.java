/*
 * Supplies the two ranking pages to a ViewPager. Index 0 creates RankingActivity and any other
 * index creates CityRankingActivity, both returned as Fragments. getCount keeps the indices to 0
 * and 1.
 */
package com.lorratro.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lorratro.CityRankingActivity;
import com.lorratro.RankingActivity;

/**
 * The two ranking pages: the general ranking (0) and the player's city ranking (1).
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		if (index == 0) {
			return new RankingActivity();
		}
		return new CityRankingActivity();
	}

	@Override
	public int getCount() {
		return 2;
	}
}
