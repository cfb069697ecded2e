/*
 * Defines six enum constants whose declaration order fixes their ordinal values.
 */
package com.lorratro.domain;

public enum SlidingMenuOptionCode {
	MAIN_ACTIVITY,
	NEW_CHALLENGE,
	RANKING,
	PROFILE,
	LOGOUT,
	HISTORY;
}
