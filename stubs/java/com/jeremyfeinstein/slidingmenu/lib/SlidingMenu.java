/*
 * Stand-in for the SlidingMenu library, which no package registry serves: a plain side menu
 * laid over the activity's content, shown and hidden by toggle(). Only the members that the
 * app calls are here.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	public SlidingMenu(Context context) {
		super(context);
		setVisibility(GONE);
		setClickable(true);
	}

	/* The stand-in neither slides nor draws a shadow: these settings change nothing. */

	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int touchModeAbove) {
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setBehindOffsetRes(int resId) {
	}

	public void setFadeDegree(float fadeDegree) {
	}

	/** Lays the menu over the activity's content view. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu's layout into the menu. */
	public void setMenu(int layoutResId) {
		removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
	}

	/** Shows the menu when it is hidden, hides it when it is shown. */
	public void toggle() {
		if (getVisibility() == VISIBLE) {
			setVisibility(GONE);
		} else {
			setVisibility(VISIBLE);
			bringToFront();
		}
	}
}
