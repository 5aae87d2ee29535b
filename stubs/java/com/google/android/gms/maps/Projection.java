/*
 * Stand-in for Google Play services and Maps (not served here, and a service and renderer on the
 * phone): only the members that the app calls. See README.md.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator with 256 px tiles: the camera's target lies at the centre of the view less its
 * padding.
 */
public final class Projection {
	private final CameraPosition camera;
	private final int width;
	private final int height;
	private final double scale;
	private final double centreX;
	private final double centreY;

	Projection(CameraPosition camera, int width, int height, int[] padding) {
		this.camera = camera;
		this.width = width;
		this.height = height;
		scale = 256 * Math.pow(2, camera.zoom);
		centreX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
		centreY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
	}

	private static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	private static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	public Point toScreenLocation(LatLng location) {
		double x = centreX + (worldX(location.longitude) - worldX(camera.target.longitude)) * scale;
		double y = centreY + (worldY(location.latitude) - worldY(camera.target.latitude)) * scale;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = worldX(camera.target.longitude) + (point.x - centreX) / scale;
		double y = worldY(camera.target.latitude) + (point.y - centreY) / scale;
		double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
		return new LatLng(latitude, x * 360 - 180);
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
				fromScreenLocation(new Point(width, 0))));
	}
}
