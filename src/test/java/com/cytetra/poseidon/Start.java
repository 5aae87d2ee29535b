/*
 * Runs the app the way it starts from the launcher, against every sample image in stubs/samples
 * served for today's 0, 6, 12 and 18 UTC forecasts. After settle it saves a screenshot to
 * target/screen.png and prints the screen, the forecast list with its selected entry, and each map
 * overlay.
 */
package com.cytetra.poseidon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.GroundOverlayOptions;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The start (README.md): the app in its host, Robolectric, on a phone with the location
 * permission granted and Play services installed, against the stub forecast server serving a
 * forecast run for today made from the sample images in stubs/samples. It saves the screen to
 * target/screen.png and prints what the screen shows.
 */
public class Start extends OnPhone {

	@Test
	public void start() throws Exception {
		// Each sample is named after its forecast file (grrain.png serves grrain), and
		// forecastFile routes names starting with "gr" to the meteo folder and all others to the
		// waves folder.
		for (Path sample : Files.newDirectoryStream(Paths.get("stubs/samples"), "*.png")) {
			for (int hour : new int[] { 0, 6, 12, 18 }) {
				Files.copy(sample, forecastFile(root, sample.getFileName().toString().replace(".png", ""), hour),
						StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// The app is started from the package's launch intent rather than the class directly. The
		// cast to poseidon below depends on the launcher activity being that class.
		Intent launch = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		app = (poseidon) activity;
		settle();

		View screen = app.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		TextView intro = app.findViewById(R.id.txtIntro);
		TextView product = app.findViewById(R.id.bottomInfoText);
		System.out.println(intro.getVisibility() == View.VISIBLE
				? "Screen: intro, action bar \"" + app.getActionBar().getTitle() + "\": " + intro.getText()
				: "Screen: map of " + product.getText());
		System.out.println("Forecast list (" + poseidon.dateAdapter.getCount() + " times"
				+ (globals.exit ? ", failed to load" : "") + "):");
		for (int i = 0; i < poseidon.dateAdapter.getCount(); i++) {
			// " > " marks the entry selected in the action bar list.
			System.out.println((i == app.getActionBar().getSelectedNavigationIndex() ? " > " : "   ")
					+ poseidon.dateAdapter.getItem(i));
		}
		for (GroundOverlayOptions overlay : overlays()) {
			Bitmap image = overlay.getImage().getBitmap();
			// Overlay width and height are in metres, so dividing by 1000 prints kilometres;
			// wave's 1165000 m prints as 1165 km.
			System.out.println("Map overlay: " + image.getWidth() + "x" + image.getHeight() + " px centred on "
					+ overlay.getLocation().latitude + ", " + overlay.getLocation().longitude + ", "
					+ overlay.getWidth() / 1000 + " x " + overlay.getHeight() / 1000 + " km");
		}
		System.out.println("Screen saved to target/screen.png");
	}
}
