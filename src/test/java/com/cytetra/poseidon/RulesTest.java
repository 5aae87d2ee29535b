/*
 * These tests pin the rules that JobsTest relies on: each product's pixel and legend recolouring,
 * the folder and host of a 31 December run, zoom mode's camera limits, and the swipe thresholds.
 * Like JobsTest, each test serves images through OnPhone, launches the app, acts on it and waits
 * with settle before checking the overlay, the URL or the selection.
 */
package com.cytetra.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Calendar;

import javax.imageio.ImageIO;

/** The rules that the jobs rest on. */
public class RulesTest extends OnPhone {
	/**
	 * DARK is paired with a colour in checkerboard quarters. Where a product's rule replaces it,
	 * the probe expects the colour beside it.
	 */
	static final int DARK = -13421773;

	/**
	 * Each product's pixel rule: the map's quarters probed on the warped overlay, and the legend.
	 * A checkerboard with DARK tests its replacement by a colour found beside it.
	 */
	@Test
	public void eachProductKeepsItsOwnColours() throws Exception {
		// The seven files follow drawer order, so the product index is also the drawer position
		// clicked below.
		String[] files = { "grrain", "grwindb", "grsnow", "grcloud", "grtem", "grmsl", "aegwht" };
		int[][][] quarters = {
				{ { RAIN }, { BLUE }, { -13408717, DARK }, { GREY } },
				{ { -16750875 }, { BLUE }, { GREY }, { BLACK } },
				{ { -8421505 }, { BLUE }, { -197380, DARK }, { GREY } },
				{ { 0xff808080 }, { BLUE }, { 0xff404040, DARK }, { GREY } },
				{ { BLUE }, { GREY }, { RAIN, BLACK }, { BLACK } },
				{ { BLUE }, { GREY }, { BLACK }, { DARK } },
				{ { BLUE }, { -1725856 }, { GREY }, { BLACK } } };
		// Each row holds the colour expected at the four probes of that product. A 0 means the
		// rule made that quarter fully transparent.
		int[][] expected = {
				{ RAIN, 0, -13408717, 0 },
				{ -16750875, DARK, DARK, DARK },
				{ -8421505, 0, -197380, 0 },
				{ 0xff808080, 0, 0xff404040, GREY },
				{ BLUE, GREY, RAIN, BLACK },
				{ BLUE, GREY, BLACK, DARK },
				{ BLUE, 0, 0, 0 } };
		for (int product = 0; product < files.length; product++) {
			serve(image(quarters[product]), files[product], 6);
		}
		launch();
		for (int product = 0; product < files.length; product++) {
			shadowOf((ListView) app.findViewById(R.id.left_drawer)).performItemClick(product);
			settle();
			Bitmap map = overlays().get(0).getImage().getBitmap();
			// There is one probe per quarter, in the same order as the quarters array: top left,
			// top right, bottom left, bottom right.
			int[] probes = { map.getPixel(150, 150), map.getPixel(430, 150), map.getPixel(150, 400),
					map.getPixel(430, 400) };
			for (int quarter = 0; quarter < 4; quarter++) {
				assertEquals(files[product] + " quarter " + quarter, expected[product][quarter], probes[quarter]);
			}
			Bitmap legend = bitmap(((ImageView) app.findViewById(R.id.imgLegend)).getDrawable());
			// The legend is cut from the image's bottom rows. Grey becomes transparent, black
			// becomes white and blue stays blue, both at alpha 0xcc. For example, x 125 lies in
			// the black block and reads 0xccffffff.
			assertEquals(0, legend.getPixel(25, 20));
			assertEquals(0xccffffff, legend.getPixel(125, 20));
			assertEquals(0xcc0000ff, legend.getPixel(325, 20));
			// Only cloud, product 3, keeps alpha 0xcc at (199, 44). Every other product reads 0
			// there.
			assertEquals("cloud's marker box keeps its grey", product == 3 ? 0xcc : 0, legend.getPixel(199, 44) >>> 24);
		}
	}

	/**
	 * A run of 31 December is in last year's folder, wave's then on the www host over HTTP; on 31
	 * December itself it is this year's, like any other run.
	 */
	@Test
	public void runOf31DecemberIsLookedUpInLastYear() throws Exception {
		Calendar today = Calendar.getInstance();
		boolean newYearsEve = today.get(Calendar.MONTH) == Calendar.DECEMBER && today.get(Calendar.DAY_OF_MONTH) == 31;
		// On any day but 31 December the run folder uses last year; on 31 December itself it uses
		// this year.
		int year = today.get(Calendar.YEAR) - (newYearsEve ? 0 : 1);
		for (String file : new String[] { "meteo/" + year + "/12/31/gr/grrain", "waves/" + year + "/12/31/aeg/aegwht" }) {
			Path path = root.resolve(file + TODAY + "06.png");
			Files.createDirectories(path.getParent());
			ImageIO.write(image(RAIN), "png", path.toFile());
		}
		preferences().edit().putString(globals.HOMEPAGE, "rain").commit();
		launch();
		// Rain's URL points into that year's 12/31 folder on the secure host.
		assertEquals("https://apps.poseidon.hcmr.gr/static/webapp/forecasts/images/meteo/" + year
				+ "/12/31/gr/grrain" + TODAY + "06.png", globals.strURL.toString());
		shadowOf((ListView) app.findViewById(R.id.left_drawer)).performItemClick(6);
		settle();
		// Wave's host and scheme depend on the same condition as the year.
		assertEquals((newYearsEve ? "https://apps" : "http://www") + ".poseidon.hcmr.gr/static/webapp/forecasts/images/waves/" + year
				+ "/12/31/aeg/aegwht" + TODAY + "06.png", globals.strURL.toString());
		// The wave image from that host still loads and is laid on the map at wave's usual
		// transparency.
		assertEquals(0.3f, overlays().get(0).getTransparency(), 0);
	}

	/** Zoom mode pulls the camera back: by the northeast edge when both are out, to the centre when far. */
	@Test
	public void zoomModePullsTheCameraBackInsideGreece() throws Exception {
		serve(image(RAIN), "grrain", 6);
		preferences().edit().putString(globals.HOMEPAGE, "rain").commit();
		launch();
		app.findViewById(R.id.btnMag).performClick();
		app.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(36.5, 24.5), 5));
		LatLngBounds seen = app.googleMap.getProjection().getVisibleRegion().latLngBounds;
		// At zoom 5 the visible region passes both latitude 30 and latitude 43, so both edges are
		// out of bounds.
		assertTrue(seen.southwest.latitude < 30 && seen.northeast.latitude > 43);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		CameraPosition camera = app.googleMap.getCameraPosition();
		// The target shifts south until the north edge sits at 43. For example, a northeast
		// latitude of 45 moves 36.5 to 34.5. The zoom is also raised to 6.
		assertEquals(36.5 + 43 - seen.northeast.latitude, camera.target.latitude, 1e-6);
		assertEquals(24.5, camera.target.longitude, 1e-6);
		assertEquals(6f, camera.zoom, 0);

		// A target at latitude 20 is far out, so the camera is reset to the default centre
		// latitude.
		app.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(20, 24.5), 8));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(38.430126, app.googleMap.getCameraPosition().target.latitude, 1e-5);
	}

	/** A swipe changes the time only beyond 100 px and 100 px/s, and mostly sideways. */
	@Test
	public void shortSlowOrUpwardSwipesKeepTheTime() throws Exception {
		serve(image(RAIN), "grrain", 6, 9, 12);
		preferences().edit().putString(globals.HOMEPAGE, "rain").commit();
		launch();
		// 90 px in 100 ms is below the 100 px distance threshold.
		fling(250, 200, 160, 200);
		// 150 px in 2000 ms is 75 px/s, below the 100 px/s speed threshold.
		fling(250, 200, 100, 200, 2000);
		assertEquals(0, poseidon.sel_date);
		// This fling moves 120 px sideways and 200 px up, so it counts as vertical: the time is
		// kept and the info panel is shown instead.
		fling(250, 300, 130, 100);
		assertEquals(0, poseidon.sel_date);
		assertEquals(View.VISIBLE, app.findViewById(R.id.hidden_panel).getVisibility());
	}
}
