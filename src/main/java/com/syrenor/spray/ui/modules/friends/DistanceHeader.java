/*
 * Holds a distance group header. The distance is kept as given, and the title is built once in the
 * constructor from the upper bound, formatted in imperial or metric units.
 */
package com.syrenor.spray.ui.modules.friends;

import android.content.Context;

import com.syrenor.spray.R;
import com.syrenor.spray.util.Utils;

public class DistanceHeader {

	private int distance;
	private int upTo;
	private String title;

	public DistanceHeader(int distance, int upTo, Context context, boolean imperialSystemPreferred) {
		this.distance = distance;
		this.upTo = upTo;
		generateTitle(context, imperialSystemPreferred);
	}

	private void generateTitle(Context context, boolean imperialSystemPreferred) {
		// Without a context no title is built, so getTitle returns null.
		if (context != null) {
			String locationValue;
			if (imperialSystemPreferred) {
				locationValue = Utils.formatImperialDistanceInteger(upTo, context);
			} else {
				locationValue = Utils.formatMetricDistanceInteger(upTo, context);
			}
			// The title is the localized "up to" label, one space, then the formatted bound.
			title = context.getString(R.string.nearbyFriendsUpTo) + " " + locationValue;
		}
	}

	public int getDistance() {
		return distance;
	}

	public String getTitle() {
		return title;
	}
}
