/*
 * Stand-in for Google Play services and Maps (not served here, and a service and renderer on the
 * phone): only the members that the app calls. See README.md.
 */
package com.google.android.gms.maps.model;

/** An image laid on the map, centred on its anchor, its width and height in metres. */
public final class GroundOverlayOptions {
	private BitmapDescriptor image;
	private float anchorU;
	private float anchorV;
	private LatLng location;
	private float width;
	private float height;
	private float transparency;

	public GroundOverlayOptions image(BitmapDescriptor image) {
		this.image = image;
		return this;
	}

	public GroundOverlayOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public GroundOverlayOptions position(LatLng location, float width, float height) {
		this.location = location;
		this.width = width;
		this.height = height;
		return this;
	}

	public GroundOverlayOptions transparency(float transparency) {
		this.transparency = transparency;
		return this;
	}

	public BitmapDescriptor getImage() {
		return image;
	}

	public LatLng getLocation() {
		return location;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public float getTransparency() {
		return transparency;
	}
}
