/*
 * Stand-in for Google Play services and Maps (not served here, and a service and renderer on the
 * phone): only the members that the app calls. See README.md.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(c -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(c -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
	}

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(c -> position);
	}
}
