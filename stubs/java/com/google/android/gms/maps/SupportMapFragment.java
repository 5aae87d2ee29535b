/*
 * Stand-in for Google Play services and Maps (not served here, and a service and renderer on the
 * phone): only the members that the app calls. See README.md.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** Shows a plain sea-blue view; taps and long presses on it reach the map's listeners. */
public class SupportMapFragment extends Fragment {
	private GoogleMap map;
	private final Point touched = new Point();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		view.setBackgroundColor(0xff1a5276);
		map = new GoogleMap(view);
		view.setOnTouchListener((v, event) -> {
			touched.set((int) event.getX(), (int) event.getY());
			return false;
		});
		view.setOnClickListener(v -> {
			if (map.onMapClickListener != null) {
				map.onMapClickListener.onMapClick(map.getProjection().fromScreenLocation(touched));
			}
		});
		view.setOnLongClickListener(v -> {
			if (map.onMapLongClickListener != null) {
				map.onMapLongClickListener.onMapLongClick(map.getProjection().fromScreenLocation(touched));
			}
			return true;
		});
		return view;
	}

	/** Hands the map to the callback on the main thread, after the caller has returned. */
	public void getMapAsync(OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
	}
}
