/*
 * Each test launches the app through OnPhone against images served for today's run, acts as a user
 * would (drawer clicks, list picks, flings, menu items, back presses) and then checks views,
 * preferences, the static state in poseidon and globals, and the map's overlays. Every action that
 * starts a download is followed by settle, which waits until the list and the image have loaded or
 * failed. OnPhone resets sel_date and globals.exit before each test, so every test starts at the
 * first forecast time with exit cleared.
 */
package com.cytetra.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** One test a job, through the app as a user runs it. */
public class JobsTest extends OnPhone {

	/**
	 * No preferences are saved and no images are served, so the first launch stays on the intro.
	 */
	@Test
	public void firstStartShowsTheIntroAndStoresRainAsHome() throws Exception {
		launch();
		TextView intro = app.findViewById(R.id.txtIntro);
		assertEquals(View.VISIBLE, intro.getVisibility());
		assertEquals(Html.fromHtml(app.getString(R.string.str_intro)).toString(), intro.getText().toString());
		assertEquals(app.getString(R.string.app_name), app.getActionBar().getTitle());
		// The first start writes its defaults: home "rain", zoom 6 and a centre latitude of
		// 38.430126, the same latitude that zoom mode in RulesTest pulls a far camera back to.
		assertEquals("rain", preferences().getString(globals.HOMEPAGE, null));
		assertEquals(6f, preferences().getFloat(globals.ZOOM, 0), 0);
		assertEquals(38.430126f, preferences().getFloat(globals.CENTERLAT, 0), 0);

		// The rules button opens an alert whose message is the Terms string.
		app.findViewById(R.id.btnRules).performClick();
		AlertDialog rules = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rules.isShowing());
		assertEquals(app.getString(R.string.Terms), shadowOf(rules).getMessage().toString());
	}

	@Test
	public void savedHomeProductIsShownWithTheSelectedForecast() throws Exception {
		// Serving two hours for the temperature file gives the two list entries checked below. The
		// preferences saved before launch choose the product and the camera.
		serve(image(BLUE), "grtem", 6, 12);
		preferences().edit().putString(globals.HOMEPAGE, "tem").putFloat(globals.ZOOM, 8)
				.putFloat(globals.CENTERLAT, 39f).putFloat(globals.CENTERLNG, 22f).commit();
		launch();
		assertEquals(View.VISIBLE, app.findViewById(R.id.imgView).getVisibility());
		// Drawer position 4 is temperature, the same index that RulesTest clicks for grtem.
		assertEquals(4, ((ListView) app.findViewById(R.id.left_drawer)).getCheckedItemPosition());
		assertEquals("Temperature", ((TextView) app.findViewById(R.id.bottomInfoText)).getText().toString());
		assertTrue(bitmap(((ImageView) app.findViewById(R.id.bottomInfoIcon)).getDrawable())
				.sameAs(bitmap(app.getDrawable(R.drawable.temp))));
		assertEquals(2, app.getActionBar().getNavigationItemCount());
		assertEquals(0, app.getActionBar().getSelectedNavigationIndex());
		// Entry 0 is selected, so the image downloaded is the one for 06 UTC.
		assertTrue(globals.strURL.toString().endsWith("/gr/grtem" + TODAY + "06.png"));
		assertEquals(1, overlays().size());
		assertNotNull(((ImageView) app.findViewById(R.id.imgLegend)).getDrawable());
		// The camera is taken from the saved zoom 8 and latitude 39 rather than from the
		// first-start defaults.
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, app.googleMap.getMapType());
		assertEquals(8f, app.googleMap.getCameraPosition().zoom, 0);
		assertEquals(39, app.googleMap.getCameraPosition().target.latitude, 1e-5);
	}

	/** Weather and sea state have their own list; each entry is date, day, local hour and run. */
	@Test
	public void forecastListIsLoadedForTheProduct() throws Exception {
		// Rain has a single hour and wave has two, so the count of 2 shows that the list follows
		// the home product.
		serve(image(RAIN), "grrain", 6);
		serve(image(BLUE), "aegwht", 9, 15);
		preferences().edit().putString(globals.HOMEPAGE, "wave").commit();
		launch();
		assertEquals(2, poseidon.dateAdapter.getCount());
		// TODAY is yyyyMMdd, so substring(6) is dd, substring(4, 6) is mm and substring(0, 4) is
		// yyyy. The run part is built as dd-mm and the date as dd/mm/yyyy.
		String run = TODAY.substring(6) + "-" + TODAY.substring(4, 6);
		// Entry 1 is the 15 UTC forecast. The regex accepts 17:00 or 18:00 for it, allowing a
		// local offset of either two or three hours.
		assertTrue(poseidon.dateAdapter.getItem(1).toString().matches(
				TODAY.substring(6) + "/" + TODAY.substring(4, 6) + "/" + TODAY.substring(0, 4)
						+ " [A-Z][a-z]{2} 1[78]:00 " + run));
		// sel_date was reset to 0, so RefreshData picks entry 0 as the selected time.
		assertEquals(poseidon.dateAdapter.getItem(0), poseidon.sel_spinDate);
		assertTrue(globals.strURL.toString().endsWith("/aeg/aegwht" + TODAY + "09.png"));
	}

	/** A list that can't be had (here, reloaded after a failed download) sets exit; the next download closes. */
	@Test
	public void failedForecastListClosesOnTheNextAction() throws Exception {
		serve(image(RAIN), "grrain", 6, 9);
		preferences().edit().putString(globals.HOMEPAGE, "rain").commit();
		launch();
		// With the server stopped, both the next image and the list reload that follows it fail.
		server.stop();
		// The fling goes right to left and asks for the next time. That download fails, the list
		// is reloaded, and RefreshData gets null and sets globals.exit.
		fling(250, 200, 50, 200);
		assertTrue(globals.exit);
		// Clearing the toasts means the toast checked below comes from the next action and not
		// from the earlier failure.
		ShadowToast.reset();
		app.getActionBar().setSelectedNavigationItem(1);
		settle();
		assertEquals(app.getString(R.string.Error), ShadowToast.getTextOfLatestToast());
		assertTrue(app.isFinishing());
	}

	@Test
	public void productPickedInTheDrawerIsLaidOnTheMap() throws Exception {
		serve(image(RAIN), "grrain", 6);
		serve(image(BLUE), "aegwht", 6);
		launch();
		// Drawer item 6 is the wave product. Picking it hides the intro and downloads today's
		// aegwht image.
		shadowOf((ListView) app.findViewById(R.id.left_drawer)).performItemClick(6);
		settle();
		assertTrue(globals.strURL.toString().endsWith("/aeg/aegwht" + TODAY + "06.png"));
		GroundOverlayOptions wave = overlays().get(0);
		// Wave's overlay uses fixed placement: centre longitude 24.70059, a width of 1165000 m
		// (Start prints this as 1165 km) and transparency 0.3.
		assertEquals(24.70059, wave.getLocation().longitude, 1e-9);
		assertEquals(1165000f, wave.getWidth(), 0);
		assertEquals(0.3f, wave.getTransparency(), 0);
		// The source image is all BLUE, and BLUE survives the wave pixel rule at the overlay's
		// (256, 256).
		assertEquals(BLUE, wave.getImage().getBitmap().getPixel(256, 256));
		assertEquals("Wave", ((TextView) app.findViewById(R.id.bottomInfoText)).getText().toString());
		// Picking wave also opens the wave dialog.
		assertTrue(app.waveDialog.isShowing());
		assertEquals(View.GONE, app.findViewById(R.id.txtIntro).getVisibility());

		// temperature has no image: wave's stays, not redrawn as temperature
		shadowOf((ListView) app.findViewById(R.id.left_drawer)).performItemClick(4);
		// settle waits for the temperature download to fail before the overlays are compared.
		settle();
		// The overlay is the very same options object, so the failed product neither replaced nor
		// redrew it.
		assertSame(wave, overlays().get(0));
	}

	@Test
	public void forecastTimeChangesFromTheListAndBySwipes() throws Exception {
		serve(image(RAIN), "grrain", 6, 9, 12);
		preferences().edit().putString(globals.HOMEPAGE, "rain").commit();
		launch();
		// Selecting list entry 1 is the second served hour, so the URL ends with 09.
		app.getActionBar().setSelectedNavigationItem(1);
		settle();
		assertTrue(globals.strURL.toString().endsWith(TODAY + "09.png"));
		// A fling of 200 px in 100 ms is 2000 px/s, above both swipe thresholds. Leftward moves to
		// the next time (1 to 2) and rightward moves back (2 to 1).
		fling(250, 200, 50, 200);
		assertEquals(2, poseidon.sel_date);
		assertTrue(globals.strURL.toString().endsWith(TODAY + "12.png"));
		fling(50, 200, 250, 200);
		assertEquals(1, poseidon.sel_date);
	}

	@Test
	public void infoPanelSlidesUpAndDown() throws Exception {
		serve(image(RAIN), "grrain", 6, 9);
		preferences().edit().putString(globals.HOMEPAGE, "rain").commit();
		launch();
		View panel = app.findViewById(R.id.hidden_panel);
		// Tapping the info bar shows the hidden panel and hides the action bar.
		app.findViewById(R.id.bottomInfo).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertFalse(app.getActionBar().isShowing());
		// A downward fling of 200 px hides the panel and an upward one shows it again.
		fling(150, 100, 150, 300);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		fling(150, 300, 150, 100);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Starting the animation, then flinging down, leaves the panel hidden so the tap below can
		// be tested.
		app.findViewById(R.id.imgPlay).performClick();
		fling(150, 100, 150, 300);
		// not while the animation plays
		app.findViewById(R.id.bottomInfo).performClick();
		// The panel is still hidden, so the tap was ignored while playing.
		assertEquals(View.INVISIBLE, panel.getVisibility());
	}

	@Test
	public void animationStepsToTheLastTimeAndStops() throws Exception {
		serve(image(RAIN), "grrain", 6, 9, 12);
		preferences().edit().putString(globals.HOMEPAGE, "rain").commit();
		launch();
		View play = app.findViewById(R.id.imgPlay);
		// Each step of play advances one time, so after settle the selection has moved from 0 to
		// 1.
		play.performClick();
		settle();
		assertEquals(1, poseidon.sel_date);
		assertTrue(play.isSelected());
		// A second click while playing stops the animation with the stopanim toast.
		play.performClick();
		assertEquals(app.getString(R.string.stopanim), ShadowToast.getTextOfLatestToast());
		assertFalse(play.isSelected());

		// Play resumes from time 1 and reaches time 2, the last of the three served hours.
		play.performClick();
		settle();
		assertEquals(2, poseidon.sel_date);
		// Two more seconds of the main looper at the last time end the animation with the
		// playfinished toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(app.getString(R.string.playfinished), ShadowToast.getTextOfLatestToast());
		assertFalse(play.isSelected());
	}

	@Test
	public void zoomModeKeepsTheCameraOverGreece() throws Exception {
		serve(image(RAIN), "grrain", 6);
		preferences().edit().putString(globals.HOMEPAGE, "rain").commit();
		launch();
		// Zoom mode swaps the swipe layer for the magnifier view and turns on the my-location
		// layer.
		app.findViewById(R.id.btnMag).performClick();
		assertEquals(View.INVISIBLE, app.findViewById(R.id.imgView).getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.imgMag).getVisibility());
		assertTrue(app.googleMap.isMyLocationEnabled());
		// Asking for zoom 5.5 in zoom mode is raised back to 6 within 100 ms.
		app.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(36.5, 24.5), 5.5f));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(6f, app.googleMap.getCameraPosition().zoom, 0);

		View screen = app.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		// A down event held for a second with no up event counts as a long click, and it is logged
		// once under that tag.
		screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, 240, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, ShadowLog.getLogsForTag("LongClick arg0").size());

		// Clicking the magnifier again leaves zoom mode. After that a zoom of 5 is kept and not
		// raised.
		app.findViewById(R.id.imgMag).performClick();
		assertEquals(View.VISIBLE, app.findViewById(R.id.imgView).getVisibility());
		assertFalse(app.googleMap.isMyLocationEnabled());
		app.googleMap.moveCamera(CameraUpdateFactory.zoomTo(5));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(5f, app.googleMap.getCameraPosition().zoom, 0);
	}

	@Test
	public void menuShowsHomeSavesTheViewAndShowsTheRules() throws Exception {
		serve(image(RAIN), "grsnow", 6);
		preferences().edit().putString(globals.HOMEPAGE, "snow").commit();
		launch();
		app.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38, 23.5), 7));
		// The settings item stores the current product and camera as the start view, equal to the
		// values just moved to.
		shadowOf(app).clickMenuItem(R.id.settings);
		assertEquals("snow", preferences().getString(globals.HOMEPAGE, null));
		assertEquals(7f, preferences().getFloat(globals.ZOOM, 0), 0);
		assertEquals(23.5f, preferences().getFloat(globals.CENTERLNG, 0), 0);

		shadowOf(app).clickMenuItem(R.id.terms);
		assertEquals(app.getString(R.string.Terms),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The home item goes back to the intro, hides the swipe layer and restores the app title.
		shadowOf(app).clickMenuItem(R.id.home);
		assertEquals(View.VISIBLE, app.findViewById(R.id.txtIntro).getVisibility());
		assertEquals(View.INVISIBLE, app.findViewById(R.id.imgView).getVisibility());
		assertEquals(app.getString(R.string.app_name), app.getActionBar().getTitle());
	}

	@Test
	public void backStepsOutThenClosesOnTheSecondPress() throws Exception {
		serve(image(RAIN), "grrain", 6);
		preferences().edit().putString(globals.HOMEPAGE, "rain").commit();
		launch();
		DrawerLayout drawer = app.findViewById(R.id.drawer_layout);
		drawer.openDrawer(Gravity.START, false);
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		// The drawer closes by animation, so frames draws a second of frames before the drawer is
		// checked.
		app.onBackPressed();
		frames();
		assertFalse(drawer.isDrawerOpen(Gravity.START));
		// Each back press undoes one layer in turn: the info panel, then the intro, then zoom
		// mode.
		app.findViewById(R.id.bottomInfo).performClick();
		app.onBackPressed();
		assertEquals(View.INVISIBLE, app.findViewById(R.id.hidden_panel).getVisibility());
		shadowOf(app).clickMenuItem(R.id.home);
		app.onBackPressed();
		assertEquals(View.INVISIBLE, app.findViewById(R.id.txtIntro).getVisibility());
		app.findViewById(R.id.btnMag).performClick();
		app.onBackPressed();
		assertEquals(View.VISIBLE, app.findViewById(R.id.imgView).getVisibility());

		// With nothing left to close, the first press only shows the ExitTwice toast and the
		// second finishes the activity.
		app.onBackPressed();
		assertEquals(app.getString(R.string.ExitTwice), ShadowToast.getTextOfLatestToast());
		assertFalse(app.isFinishing());
		app.onBackPressed();
		assertTrue(app.isFinishing());
	}

	@Test
	public void failedDownloadGoesBackStopsTheAnimationAndReloadsTheList() throws Exception {
		// the list has two times, rain an image for the first alone
		serve(image(RAIN), "grrain", 6);
		serve(image(RAIN), "grsnow", 6, 9);
		preferences().edit().putString(globals.HOMEPAGE, "rain").commit();
		launch();
		// The parsed list page is kept so that a reload can be detected as a different document
		// object.
		Object list = globals.document;
		// Play steps to time 1, and no rain image is served for that time.
		app.findViewById(R.id.imgPlay).performClick();
		settle();
		assertEquals(app.getString(R.string.Error), ShadowToast.getTextOfLatestToast());
		// After the failure the selection goes back to time 0 and the play button is deselected.
		assertEquals(0, app.getActionBar().getSelectedNavigationIndex());
		assertFalse(app.findViewById(R.id.imgPlay).isSelected());
		// The list was fetched again, and it still has its two times.
		assertTrue(globals.document != list);
		assertEquals(2, poseidon.dateAdapter.getCount());
	}

	@Test
	public void oneLocationFixIsAskedOnResume() throws Exception {
		LocationManager locations = (LocationManager) phone.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are enabled, so resume can register a listener on each.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		launch();
		// Resume asks each provider once. The first fix, delivered by idle, removes every
		// listener.
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		shadowOf(locations).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void noLocationPermissionClosesTheApp() throws Exception {
		// Denying fine location before launch makes the app toast ErrorPermLocation and finish.
		shadowOf(phone).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		launch();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.ErrorPermLocation)));
		assertTrue(app.isFinishing());
	}

	@Test
	public void missingPlayServicesShowTheirDialogAndCancelClosesTheApp() throws Exception {
		// With the package removed, isGooglePlayServicesAvailable returns SERVICE_MISSING and
		// isUserRecoverableError accepts it, so getErrorDialog's dialog is shown.
		shadowOf(phone.getPackageManager()).deletePackage("com.google.android.gms");
		launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.cancel();
		// Idling delivers the cancel, which finishes the activity and kills the process.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
