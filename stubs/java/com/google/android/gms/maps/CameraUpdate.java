/*
 * Stand-in for Google Play services and Maps (not served here, and a service and renderer on the
 * phone): only the members that the app calls. See README.md.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

/** A camera move: from the current position to the new one. */
public final class CameraUpdate {
	final UnaryOperator<CameraPosition> move;

	CameraUpdate(UnaryOperator<CameraPosition> move) {
		this.move = move;
	}
}
