package com.cytetra.poseidon;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.GroundOverlayOptions;

import forecastserver.ForecastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

/**
 * The app on a phone under Robolectric: location permission granted, Play services installed,
 * and the stub forecast server serving the images that a test makes for today's run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OnPhone {
	static final int RAIN = -1703963;
	static final int GREY = -3355444;
	static final int BLACK = -16777216;
	static final int BLUE = 0xff0000ff;
	static final String TODAY = String.format("%1$tY%1$tm%1$td", LocalDate.now(ZoneOffset.UTC));

	Application phone;
	Path root;
	ForecastServer server;
	ActivityController<poseidon> controller;
	poseidon app;

	@Before
	public void phone() throws Exception {
		globals.exit = false;
		poseidon.sel_date = 0;
		poseidon.prev_sel_date = 0;
		root = Files.createTempDirectory("forecasts");
		server = new ForecastServer(root);
		phone = RuntimeEnvironment.getApplication();
		shadowOf(phone).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(phone.getPackageManager()).installPackage(playServices);
	}

	@After
	public void stop() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	/** Serves the image as the forecast file (gr + product, or aegwht) of today's run at each UTC hour. */
	void serve(BufferedImage image, String file, int... hours) throws IOException {
		for (int hour : hours) {
			ImageIO.write(image, "png", forecastFile(root, file, hour).toFile());
		}
	}

	static Path forecastFile(Path root, String file, int hour) throws IOException {
		String run = TODAY.substring(0, 4) + "/" + TODAY.substring(4, 6) + "/" + TODAY.substring(6);
		Path folder = root.resolve(file.startsWith("gr") ? "meteo/" + run + "/gr" : "waves/" + run + "/aeg");
		Files.createDirectories(folder);
		return folder.resolve(String.format("%s%s%02d.png", file, TODAY, hour));
	}

	/**
	 * A forecast image: the map's four quarters (top left, top right, bottom left, bottom right)
	 * each filled with one colour or a checkerboard of two, the legend grey with a black and a
	 * blue block.
	 */
	static BufferedImage image(int[]... quarters) {
		BufferedImage image = new BufferedImage(528, 689, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 528; x++) {
			for (int y = 0; y < 689; y++) {
				int[] fill = quarters[(x < 272 ? 0 : 1) + (y < 350 ? 0 : 2)];
				int legend = x >= 100 && x < 200 ? BLACK : x >= 300 && x < 400 ? BLUE : GREY;
				image.setRGB(x, y, y >= 600 ? legend : fill[(x + y) % fill.length]);
			}
		}
		return image;
	}

	static BufferedImage image(int colour) {
		return image(new int[] { colour }, new int[] { colour }, new int[] { colour }, new int[] { colour });
	}

	SharedPreferences preferences() {
		return phone.getSharedPreferences(globals.PREFS, 0);
	}

	poseidon launch() throws InterruptedException {
		controller = Robolectric.buildActivity(poseidon.class).setup();
		app = controller.get();
		settle();
		return app;
	}

	/** Runs the main looper until the forecast list and the image have loaded or failed. */
	void settle() throws InterruptedException {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0, i = 0; quiet < 10 && i < 1000; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			boolean busy = poseidon.dateAdapter.getCount() == 0 && !globals.exit
					|| tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()
					|| app.progressDialog != null && app.progressDialog.isShowing();
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** A fling over the swipe layer, a move every 10 ms. */
	void fling(float fromX, float fromY, float toX, float toY, int durationMs) throws InterruptedException {
		View view = app.findViewById(R.id.imgView);
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int time = 10; time <= durationMs; time += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + time,
					time < durationMs ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
					fromX + (toX - fromX) * time / durationMs, fromY + (toY - fromY) * time / durationMs, 0));
		}
		settle();
	}

	void fling(float fromX, float fromY, float toX, float toY) throws InterruptedException {
		fling(fromX, fromY, toX, toY, 100);
	}

	/** Draws the screen for a second, as the phone does, so that animated views move on. */
	void frames() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			app.getWindow().getDecorView().draw(canvas);
		}
	}

	List<GroundOverlayOptions> overlays() {
		return app.googleMap.getGroundOverlays();
	}

	static Bitmap bitmap(Drawable drawable) {
		return ((BitmapDrawable) drawable).getBitmap();
	}
}
