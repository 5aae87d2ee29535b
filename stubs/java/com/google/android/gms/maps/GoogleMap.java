/*
 * Stand-in for Google Play services and Maps (not served here, and a service and renderer on the
 * phone): only the members that the app calls. See README.md.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** Keeps what it is told; camera moves and animations take effect at once. */
public final class GoogleMap {
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	/** Told when an animation ends; nothing here calls it, as animations end at once. */
	public interface CancelableCallback {
	}

	private final View view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<GroundOverlayOptions> groundOverlays = new ArrayList<GroundOverlayOptions>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private int[] padding = new int[4];
	private int mapType = 1;
	private boolean myLocationEnabled;
	OnMapClickListener onMapClickListener;
	OnMapLongClickListener onMapLongClickListener;

	GoogleMap(View view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setPadding(int left, int top, int right, int bottom) {
		padding = new int[] { left, top, right, bottom };
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClickListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.move.apply(camera);
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight(), padding);
	}

	public void addGroundOverlay(GroundOverlayOptions options) {
		groundOverlays.add(options);
	}

	/** The ground overlays on the map, as a renderer would draw them. */
	public List<GroundOverlayOptions> getGroundOverlays() {
		return groundOverlays;
	}

	public void clear() {
		groundOverlays.clear();
	}
}
