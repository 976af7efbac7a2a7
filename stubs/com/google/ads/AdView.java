/*
 * Stand-in for the ad service's banner view: the ad service is not rebuilt here. It is an empty
 * view that takes the calls the app makes and shows no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View
{
	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
	}

	// no ad service: nothing is requested
	public void loadAd(AdRequest request)
	{
	}
}
