/*
 * Holds two tables of distance steps, each with seven ascending values starting at 0; per their
 * comments, the metric entries are in metres.
 */
package com.syrenor.spray.ui.modules.friends;

public class FriendsUtils {

	public static final int DISTANCE_IN_METRIC_SYSTEM[] = new int[] {
			0,
			1 * 1000,   // 1 km
			5 * 1000,   // 5 km
			10 * 1000,  // 10 km
			25 * 1000,  // 25 km
			50 * 1000,  // 50 km
			100 * 1000  // 100 km
	};
	public static final int DISTANCE_IN_IMPERIAL_SYSTEM[] = new int[] {
			0,
			5280,
			26400,
			52800,
			132 * 1000,
			264 * 1000,
			528 * 1000,
	};
}
