package com.lorratro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorratro.ui.adapters.TabsPagerAdapter;

/**
 * The ranking screen's pages (general and city ranking) in a ViewPager.
 */
public class TabPagerFragment extends Fragment {

	private ViewPager viewPager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_tabpager, container, false);
		viewPager = (ViewPager) rootView.findViewById(R.id.rankingPager);
		viewPager.setAdapter(new TabsPagerAdapter(getChildFragmentManager()));
		return rootView;
	}

	/** Shows page 0 (general ranking) or 1 (city ranking). */
	public void changeCurrentTab(int tab) {
		viewPager.setCurrentItem(tab);
	}
}
