package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Google Maps' MapsInitializer: the stand-in map needs no set-up.
 */
public class MapsInitializer {

	public static int initialize(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
