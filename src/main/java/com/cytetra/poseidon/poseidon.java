/*
 * Shows forecast images for seven weather products as a ground overlay on a Google map, inside an
 * activity with a navigation drawer of products and an action-bar list of forecast times. onCreate
 * restores the saved product, zoom and centre from shared preferences and starts RefreshData.
 * Choosing a time in the list, a drawer entry, a fling or a playback tick starts a worker thread.
 * Its run() calls refreshImage, which builds the image address from the selected entry, decodes it
 * into globals.bm and then messages handler. On the main thread, handler cuts a legend strip and
 * the map area out of that bitmap, filters pixels by per-product colour rules, warps the result
 * with a four-point matrix and replaces the map's overlay, while OverscrollHandler polls every 100
 * ms in magnifier mode to keep the camera inside fixed bounds.
 */
package com.cytetra.poseidon;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The activity's own LocationListener callbacks are empty; fixes are handled by the
 * MyLocationListener instances. Runnable is the download body that the navigation listener,
 * onCreate and selectItem run on new threads.
 */
public class poseidon extends FragmentActivity implements
		LocationListener, Runnable, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, OnMapReadyCallback {

	/**
	 * Minimum travel in pixels for a fling to count as a swipe; the velocity limit below is
	 * compared with GestureDetector velocities, which are in pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_THRESHOLD_VELOCITY = 100;
	/**
	 * Application context set in onCreate, used for the toasts shown from the playback timer, the
	 * gesture listener and worker-thread callbacks.
	 */
	public static Context cnt;
	GoogleMap googleMap;

	AlertDialog alertDialog;
	/**
	 * Shown each time the wave product is picked from the drawer; its Continue button only closes
	 * it.
	 */
	AlertDialog waveDialog;
	AlertDialog animationDialog;
	private String[] mMenuTitles;
	private ActionBarDrawerToggle mDrawerToggle;
	private Handler handler;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	/**
	 * Product key used both in the image path and to choose the pixel rules in handler: rain,
	 * windb, snow, cloud, tem, msl or wave, or "none" when preferences hold no home product yet.
	 */
	private String condition;
	/**
	 * True until onCreate has decided what to show; refreshImage returns false while it is set, so
	 * no image is fetched.
	 */
	private Boolean firstRun;
	/**
	 * date, time and forc_date hold the split parts of the selected list entry; the navigation
	 * listener writes them on the main thread and refreshImage reads them on a worker thread.
	 */
	private String[] date;
	private String[] time;
	private String[] forc_date;
	/**
	 * Index of the selected forecast time; prev_sel_date keeps the one before a step so a failed
	 * download can move the list back to it.
	 */
	public static int sel_date;
	public static int prev_sel_date;
	private int subDay = 1;

	private ViewGroup hiddenPanel;
	private ViewGroup bottomInfo;
	
	/**
	 * Tracks whether the hidden panel is up; slideUpDown flips it and the fling rules use it to
	 * choose between stepping times and moving the panel.
	 */
	private boolean isPanelShown;
	/**
	 * Backs the action-bar list navigation; each entry's text is split on spaces by the navigation
	 * listener, so its layout decides which image is requested.
	 */
	public static ArrayAdapter<CharSequence> dateAdapter;
	public static String sel_spinDate;
	public static Application main;
	/**
	 * While false, selections in the action-bar list are ignored and no download starts.
	 */
	public static boolean spinDate_enable = true;
	/**
	 * Camera centre and zoom read from preferences, used for the first camera move and as the
	 * recentre target of OverscrollHandler; the Settings menu item overwrites both with the
	 * current camera.
	 */
	LatLng centermap;
	float zoom;
	private int sel_cond;

	/**
	 * The overlay image is anchored at its middle to this point; wave images use their own centre
	 * just east of it.
	 */
	LatLng centermap_overlay = new LatLng(37.665148, 24.453059);
	LatLng centermap_overlay_wave = new LatLng(37.675148, 24.70059);

	/**
	 * Overlay size on the ground: 1110 * 1000 = 1,110,000 m wide and 1,030,000 m tall for weather
	 * products, 1,165,000 by 1,097,000 m for waves.
	 */
	float mapWidthMeters = 1110 * 1000;
	float mapHeightMeters = 1030 * 1000;
	float mapWidthMeters_wave = 1165 * 1000;
	float mapHeightMeters_wave = 1097 * 1000;
	
	/**
	 * Allowed camera area from 30 to 43 degrees latitude and 17 to 32 degrees longitude;
	 * getLatLngCorrection measures how far the visible region goes past it.
	 */
	private final LatLngBounds BOUNDS = new LatLngBounds(new LatLng(30.000000,
			17.000000), new LatLng(43.000000, 32.000000));
	/**
	 * Zoom limits that OverscrollHandler pulls the camera back to.
	 */
	private final int MAX_ZOOM = 60;
	private final int MIN_ZOOM = 6;
	private OverscrollHandler mOverscrollHandler = new OverscrollHandler();
	public static ActionBar actionBar;
	/**
	 * Keys that tie each drawer row's map to the icon and text views in SimpleAdapter's from/to
	 * arrays.
	 */
	private final String MENU_TEXT = "menutext";
	private final String MENU_ICON = "menuicon";
	/**
	 * Controls the visibility of the Settings, Home and Terms menu items; every change is followed
	 * by invalidateOptionsMenu so onCreateOptionsMenu rebuilds them.
	 */
	boolean isDrawerClosed = true;
	boolean drawerDisable = false;
	/**
	 * Set when Play services can be installed or updated by the user; onPause and onBackPressed
	 * then end the process, and the drawer toggle is not touched.
	 */
	boolean googlePlayIsMissing = false;
	private Menu menu = null;
	/**
	 * Receives imgView's touches; only its onFling is overridden, for stepping forecast times and
	 * moving the panel.
	 */
	private final GestureDetector gdt = new GestureDetector(
			new GestureListener());
	/**
	 * Double-back exit state: doExit sets the flag on the first press and mExitRunnable clears it
	 * 2000 ms later.
	 */
	private boolean mRecentlyBackPressed = false;
	private Handler mExitHandler = new Handler();
	private Runnable mExitRunnable = new Runnable() {
		public void run() {
			mRecentlyBackPressed = false;
		}
	};
	/**
	 * Playback timer; timerRunning mirrors whether it is stepping and is also shown as the
	 * selected state of globals.btnPlay.
	 */
	CountDownTimer timer;
	/**
	 * Playback step interval, 2 * 1000 = 2000 ms.
	 */
	private static final long delay = 2 * 1000;
	boolean timerRunning = false;
	/**
	 * Registered in onResume and torn down in onPause, onDestroy or by the first fix a listener
	 * receives.
	 */
	LocationManager locationManager; 
	MyLocationListener mlocListener_gps;
	MyLocationListener mlocListener_network;
	/**
	 * Shown before each download thread starts and dismissed by handler when the attempt ends.
	 */
	MyProgressDialog progressDialog;

	@SuppressLint("InlinedApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before the layout is built so nothing that runs during setup can trigger a fetch.
		firstRun = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		hiddenPanel = (ViewGroup) findViewById(R.id.hidden_panel);
		hiddenPanel.setVisibility(View.INVISIBLE);
		isPanelShown = false;

		bottomInfo = (ViewGroup) findViewById(R.id.bottomInfo);
		bottomInfo.setVisibility(View.INVISIBLE);

		// Tapping the bottom info bar raises or lowers the hidden panel.
		bottomInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				slideUpDown(hiddenPanel);

			}
		});

		// From KitKat the status bar is made translucent and tinted with the app colour through
		// SystemBarTintManager.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			// enable status bar tint
			tintManager.setStatusBarTintEnabled(true);
			// enable navigation bar tint
			tintManager.setNavigationBarTintEnabled(true);
			tintManager.setStatusBarTintDrawable(getResources().getDrawable(R.color.color));

		}
		
		// Icon order must match the order of menu_array, since row i pairs menu_array[i] with
		// imageArray[i].
		int[] imageArray = new int[]{
				R.drawable.rain,
				R.drawable.wind,
				R.drawable.snow,
				R.drawable.cloud,
				R.drawable.temp,
				R.drawable.press,
				R.drawable.wave,
		};

		mMenuTitles = getResources().getStringArray(R.array.menu_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// Set the adapter for the list view
		List<Map<String, String>> menuList = new ArrayList<Map<String, String>>();
		// Builds exactly seven rows, so menu_array needs at least seven entries; the icon id is
		// stored as a string, which SimpleAdapter's ImageView binding reads as a resource id.
		for (int i = 0; i < 7; i++) {
			HashMap<String, String> menuEntry = new HashMap<String, String>();
			menuEntry.put(MENU_TEXT, mMenuTitles[i]);
			menuEntry.put(MENU_ICON, Integer.toString(imageArray[i]));
			menuList.add(menuEntry);
		}

		String[] from = new String[] { MENU_ICON, MENU_TEXT };
		int[] to = new int[] { R.id.menuicon, R.id.menutext };
		SimpleAdapter adapter = new SimpleAdapter(this, menuList,
				R.layout.drawer_list_item, from, to);

		mDrawerList.setAdapter(adapter);

		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
		R.string.navigation_drawer_open, /*
										 * "open drawer" description for
										 * accessibility
										 */
		R.string.navigation_drawer_close /*
										 * "close drawer" description for
										 * accessibility
										 */
		) {
			// Only returns to map mode when the intro text is hidden; with the intro on screen the
			// title and hidden menu items stay as they are.
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				TextView txtIntro = (TextView) findViewById(R.id.txtIntro);
				if (txtIntro.getVisibility() != View.VISIBLE) {
					isDrawerClosed = true;
					invalidateOptionsMenu();
					actionBar.setDisplayShowTitleEnabled(false);
					actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
					bottomInfoShow(bottomInfo, true);
				}

			}

			// Opening the drawer hides the menu items and bottom bar and shows the app name as the
			// title.
			public void onDrawerOpened(View view) {
				super.onDrawerOpened(view);
				isDrawerClosed = false;
				invalidateOptionsMenu();
				bottomInfoShow(bottomInfo, false);
				actionBar.setTitle(getString(R.string.app_name));
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setNavigationMode(4);

			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		// cnt and actionBar are static so the inner classes and timer code can reach them.
		cnt = this.getApplicationContext();
		actionBar = getActionBar();
		actionBar.show();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// A zero-sized transparent drawable takes the place of the action bar icon.
		ColorDrawable colorDrawable = new ColorDrawable(getResources()
				.getColor(android.R.color.transparent));
		colorDrawable.setBounds(0, 0, 0, 0);
		// Assign a dummy icon to actionBar to set transparent color
		actionBar.setIcon(colorDrawable);

		// Kept so the playback timer and pause code can set the play button's selected state.
		globals.btnPlay = (ImageButton) findViewById(R.id.imgPlay);
		main = getApplication();
		// Without fine location permission a toast is shown and the activity is asked to finish.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(cnt, getString(R.string.ErrorPermLocation),
					Toast.LENGTH_LONG).show();
			finish();
		}
		// A user-recoverable result hides the whole layout and shows the Play services error
		// dialog; cancelling it ends the process. Any other failure shows a toast and finishes.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				googlePlayIsMissing = true;
				ViewGroup layout_main = (ViewGroup) findViewById(R.id.drawer_layout);
				layout_main.setVisibility(View.INVISIBLE);
				actionBar.hide();

				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
						resultCode, this, resultCode);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
				dialog.show();
			} else {
				Toast.makeText(this,
						"This device is not supported. You need Google Play services!", Toast.LENGTH_LONG)
						.show();
				finish();
			}
		} else {
			// The map fragment stays hidden until a product is chosen or a saved one is restored;
			// getMapAsync delivers the map to onMapReady later, so googleMap is null until then.
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			getSupportFragmentManager().beginTransaction().hide(mapFragment)
					.commit();
			mapFragment.getMapAsync(this);
			final TextView txtIntro = (TextView) findViewById(R.id.txtIntro);
			txtIntro.setText(Html.fromHtml(getString(R.string.str_intro)));
			final ImageView imgView = (ImageView) findViewById(R.id.imgView);
			final ImageView imgMag = (ImageView) findViewById(R.id.imgMag);
			imgMag.setVisibility(View.GONE);
			final Button btn_retry = (Button) findViewById(R.id.btn_retry);
			btn_retry.setVisibility(View.GONE);
			TextView txt_conerror = (TextView) findViewById(R.id.txt_conerror);
			txt_conerror.setVisibility(View.GONE);
			// One Rules dialog serves both the btnRules button and the Terms menu item.
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.Rules);
			alertDialog.setMessage(getString(R.string.Terms));
			alertDialog.setIcon(R.drawable.icon);

			waveDialog = new AlertDialog.Builder(this).create();
			waveDialog.setTitle(R.string.Notes);
			waveDialog.setMessage(getString(R.string.waveNotes));
			waveDialog.setIcon(R.drawable.icon);
			waveDialog.setButton(getString(R.string.Continue),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			animationDialog = new AlertDialog.Builder(this).create();
			animationDialog.setTitle(R.string.Notes);
			animationDialog.setMessage(getString(R.string.playNotes));
			animationDialog.setIcon(R.drawable.icon);

			View.OnClickListener listener = new View.OnClickListener() {
				public void onClick(View v) {
					alertDialog.show();
				}
			};

			Button btnRules = (Button) findViewById(R.id.btnRules);

			btnRules.setOnClickListener(listener);

			// Returning true when the detector does not consume the event keeps the view receiving
			// the rest of the gesture, which onFling needs to see.
			imgView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (gdt.onTouchEvent(event))
						return false;
					else
						return true;
				}
			});

			// Created on the main thread, so handleMessage runs there; run() sends it an empty
			// message after every download attempt, successful or not.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Nothing is drawn before a product is set; the progress dialog is still
					// dismissed in the else branch.
					if (!firstRun && condition != "none") {
						// A null bitmap means the last attempt failed or the data could not be
						// decoded, so an error replaces the intro text.
						if (globals.bm == null) {
							if (subDay == 1) {
								subDay = 2;
							} else if (subDay == 2) {
								subDay = 1;

							}
							TextView txtIntro = (TextView) findViewById(R.id.txtIntro);
							txtIntro.setText("ERROR: No MAP found \r\nPlease retry in a while...");
							txtIntro.setVisibility(View.VISIBLE);
						} else {
							TextView txtIntro = (TextView) findViewById(R.id.txtIntro);
							txtIntro.setVisibility(View.GONE);
						}

						// The Rules button is only meant for the intro screen, so it is removed
						// once any result arrives.
						Button btnRules = (Button) findViewById(R.id.btnRules);
						btnRules.setVisibility(View.GONE);

						if (globals.bm != null) {
							// A copy of the downloaded bitmap that is the source for both the
							// legend strip and the map area.
							Bitmap tempLegend = Bitmap
									.createBitmap(globals.bm);
							// Legend strip of 490 x 90 pixels cut from the bottom of the source
							// image.
							Bitmap bmLegend = Bitmap.createBitmap(490, 90,
									Bitmap.Config.ARGB_8888);
							int pixelLegend;
							// Reads columns 25 to 514 and rows 600 to 688 (89 rows), shifted to
							// start at 0,0, so the bottom row of the 90-pixel strip stays
							// transparent.
							for (int x = 25; x < 515; x++) {
								for (int y = 600; y < 689; y++) {
									pixelLegend = tempLegend
											.getPixel(x, y);
									// grey legend pixels become transparent, except the cloud marker box
									if (pixelLegend == Color.LTGRAY
											&& (x < 218 || x > 230 || y < 639 || y > 648 || condition != "cloud")) {
										pixelLegend = 13421772;
									}
									if (pixelLegend == Color.BLACK) {
										pixelLegend = Color.WHITE;
									}
									// ANDing with 0xccffffff keeps the colour bits and masks the
									// alpha byte, so an opaque pixel ends with alpha 0xcc and the
									// legend lets a little map show through.
									bmLegend.setPixel(x - 25, y - 600,
											pixelLegend & 0xccffffff);
								}
							}

							ImageView imgLegend = (ImageView) findViewById(R.id.imgLegend);
							imgLegend.setImageBitmap(bmLegend);

							// Fresh 512 x 512 target; any pixel not written below stays
							// transparent.
							Bitmap tempmap = Bitmap.createBitmap(512, 512,
									Bitmap.Config.ARGB_8888);

							if (!condition.equals("wave")) {
								for (int x = 0; x < 528; x++) {
									for (int y = 0; y < 607; y++) {
										// The tests leave a source window of rows 110 to 589 and
										// columns 23 to 521; subtracting 17 and 94 maps it into
										// the target, e.g. source (23, 110) lands at (6, 16) and
										// (521, 589) at (504, 495).
										if (y >= 110 && y < 590) {
											if (x >= 17 + 6 && x < 522 && y > 0
													&& y < 1024 && x >= 23) {
												int tempPixel = tempLegend
														.getPixel(x, y);

												// Rain keeps only pixels of the rain colour scale;
												// everything else stays transparent.
												if (condition.equals("rain")) {
													if (get_rain_colors(tempPixel)) {
														tempmap.setPixel(x - 17,
																y - 94,
																tempPixel);
													}
													// A pixel of this value takes the first
													// rain-coloured neighbour in the 4 x 4 window of
													// columns x-3..x and rows y-1..y+2, scanned column
													// by column; with no such neighbour it stays
													// transparent.
													if (tempPixel == -13421773) {
														rainLoopX: for (int x1 = (x - 17 - 2 + 16); x1 < (x - 17 + 2 + 16); x1++) {
															for (int y1 = (y - 94 - 2 + 95); y1 < (y - 94 + 2 + 95); y1++) {
																int tempPixel_cor = tempLegend
																		.getPixel(
																				x1,
																				y1);
																if (get_rain_colors(tempPixel_cor)) {
																	tempmap.setPixel(
																			x - 17,
																			y - 94,
																			tempPixel_cor);
																	break rainLoopX;
																}
															}
														}
													}
												} else if (condition
														.equals("cloud")) {
													// Any grey pixel, including fully transparent ones,
													// is copied unchanged.
													if (get_cloud_colors(tempPixel)) {
														tempmap.setPixel(x - 17,
																y - 94,
																tempPixel);
													}
													// Light grey and black are grey and were copied
													// above; outside target columns 41 to 476 they are
													// cleared again.
													if (tempPixel == Color.LTGRAY || tempPixel == Color.BLACK) {
														if (!(x - 17 < 477 && x - 17 > 40)) {
															tempmap.setPixel(
																	x - 17, y
																			- 94,
																	Color.TRANSPARENT);
														}
													}
													// Same neighbour search as rain with the grey test;
													// the extra check below stops a neighbour with this
													// same value from being used as its replacement.
													if (tempPixel == -13421773) {
														cloudLoopX: for (int x1 = (x - 17 - 2 + 16); x1 < (x - 17 + 2 + 16); x1++) {
															for (int y1 = (y - 94 - 2 + 95); y1 < (y - 94 + 2 + 95); y1++) {
																int tempPixel_cor = tempLegend
																		.getPixel(
																				x1,
																				y1);
																if (get_cloud_colors(tempPixel_cor)) {
																	if (tempLegend
																			.getPixel(
																					x1,
																					y1) != -13421773) {
																		tempmap.setPixel(
																				x - 17,
																				y - 94,
																				tempLegend
																						.getPixel(
																								x1,
																								y1));
																		break cloudLoopX;
																	}
																}
															}
														}
													}
												} else if (condition
														.equals("snow")) {
													// Snow keeps only the snow scale and fills pixels of
													// this value from the 4 x 4 neighbourhood like rain.
													if (get_snow_colors(tempPixel)) {
														tempmap.setPixel(x - 17,
																y - 94,
																tempPixel);
													}
													if (tempPixel == -13421773) {
														snowLoopX: for (int x1 = (x - 17 - 2 + 16); x1 < (x - 17 + 2 + 16); x1++) {
															for (int y1 = (y - 94 - 2 + 95); y1 < (y - 94 + 2 + 95); y1++) {
																int tempPixel_cor = tempLegend
																		.getPixel(
																				x1,
																				y1);
																if (get_snow_colors(tempPixel_cor)) {
																	tempmap.setPixel(
																			x - 17,
																			y - 94,
																			tempLegend
																					.getPixel(
																							x1,
																							y1));
																	break snowLoopX;
																}
															}
														}
													}
												} else if (condition
														.equals("windb")) {
													// Every pixel in the window is written for wind:
													// scale colours are kept, light grey or black
													// outside columns 41 to 476 becomes transparent, and
													// all other pixels become one fixed colour.
													if (get_wind_colors(tempPixel)) {
														tempmap.setPixel(x - 17,
																y - 94,
																tempPixel);
													} else {
														if (tempPixel == Color.LTGRAY
																|| tempPixel == Color.BLACK) {
															if (x - 17 < 477
																	&& x - 17 > 40) {
																tempmap.setPixel(
																		x - 17,
																		y - 94,
																		-13421773);
															} else {
																tempmap.setPixel(
																		x - 17,
																		y - 94,
																		Color.TRANSPARENT);
															}
														} else {
															tempmap.setPixel(
																	x - 17, y
																			- 94,
																	-13421773);
														}
													}
												} else if (condition
														.equals("msl")) {
													// Pressure copies the whole window except light grey
													// and black outside target columns 41 to 476, which
													// become transparent.
													if (tempPixel == Color.LTGRAY
															|| tempPixel == Color.BLACK) {
														if (x - 17 < 477 && x - 17 > 40) {
															tempmap.setPixel(
																	x - 17, y
																			- 94,
																	tempPixel);
														} else {
															tempmap.setPixel(
																	x - 17, y
																			- 94,
																	Color.TRANSPARENT);
														}
													} else {
														tempmap.setPixel(x - 17,
																y - 94,
																tempPixel);
													}
												} else if (condition
														.equals("tem")) {
													// Temperature applies the pressure rule first, then
													// gives black pixels a non-black neighbour's colour
													// in the loop below.
													if (tempPixel == Color.LTGRAY
															|| tempPixel == Color.BLACK) {
														if (x - 17 < 477 && x - 17 > 40) {
															tempmap.setPixel(
																	x - 17, y
																			- 94,
																	tempPixel);
														} else {
															tempmap.setPixel(
																	x - 17, y
																			- 94,
																	Color.TRANSPARENT);
														}
													} else {
														tempmap.setPixel(x - 17,
																y - 94,
																tempPixel);
													}
													if (tempPixel == Color.BLACK) {
														// Same replacement rule with an 8x8 window: x-5..x+2
														// and y-3..y+4. Any pixel that is not black
														// replaces it.
														temLoopX: for (int x1 = (x - 17 - 4 + 16); x1 < (x - 17 + 4 + 16); x1++) {
															for (int y1 = (y - 94 - 4 + 95); y1 < (y - 94 + 4 + 95); y1++) {
																int tempPixel_cor = tempLegend
																		.getPixel(
																				x1,
																				y1);
																if (tempPixel_cor != Color.BLACK) {
																	tempmap.setPixel(
																			x - 17,
																			y - 94,
																			tempLegend
																					.getPixel(
																							x1,
																							y1));
																	break temLoopX;
																}
															}
														}
													}
												}

											}
										}
									}
								}
							} else {
								// Waves use their own window, rows 123 to 577 and columns 48 to
								// 496, shifted by 16 and 94, so source (48, 123) lands at (32,
								// 29).
								if (condition.equals("wave")) {
									Bitmap tempmap_wave = Bitmap
											.createBitmap(512, 512,
													Bitmap.Config.ARGB_8888);

									for (int x = 0; x < 497; x++) {
										for (int y = 0; y < 578; y++) {
											if (y >= 110 + 13
													&& y < 578) {
												if (x > 32 + 6 && x < 497 && y > 0
														&& y < 1024 && x >= 48) {
													int tempPixel = tempLegend
															.getPixel(x, y);
													// The net effect is a copy of each pixel unless it
													// is light grey, black or the third listed value,
													// which end transparent.
													tempmap_wave.setPixel(x - 16, y - 94,
															Color.TRANSPARENT);
													if (condition
															.equals("wave")) {
														tempmap_wave.setPixel(
																x - 16,
																y - 94,
																tempPixel);
														if (tempPixel == -1725856
																|| tempPixel == Color.LTGRAY
																|| tempPixel == Color.BLACK) {
															tempmap_wave
																	.setPixel(x - 16,
																			y - 94,
																			Color.TRANSPARENT);
														}

													}
												}
											}
										}
									}
									// Scaling to the same 512 x 512 size with no filtering only
									// produces a new bitmap in tempmap; tempmap_wave is released
									// after.
									tempmap = Bitmap.createScaledBitmap(tempmap_wave, 512, 512, false);
									tempmap_wave.recycle();
								}
							}
							// Four corner pairs: the bottom corners (51, 591) and (493, 591) map
							// to themselves, while the top corners (51, 111) and (493, 111) move
							// out to (26, 111) and (518, 111), so the top edge grows from 442 to
							// 492 pixels.
							Matrix matrix = new Matrix();
							float[] src = { 32 + 19, 17 + 94, 474 + 19, 17 + 94,
									476 + 17, 497 + 94, 32 + 19, 497 + 94 };
							float[] dst = { 26, 17 + 94, 511 + 7, 17 + 94,
									476 + 17, 497 + 94, 32 + 19, 497 + 94 };
							// 8 >> 1 = 4 point pairs, which gives setPolyToPoly a full perspective
							// mapping rather than an affine one.
							matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
							// With a matrix, createBitmap sizes the result to the mapped bounds of
							// the 512 x 512 source, with bilinear filtering on.
							tempmap = Bitmap
									.createBitmap(tempmap, 0, 0, 512, 512,
											matrix, true);

							// A mutable ARGB_8888 copy is kept in globals.bmclear and is the image
							// the overlay is built from.
							globals.bmclear = tempmap.copy(
									Bitmap.Config.ARGB_8888, true);
							BitmapDescriptor image = BitmapDescriptorFactory
									.fromBitmap(globals.bmclear);
							if (!condition.equals("wave")) {
								// googleMap.clear() removes the previous overlay and every other
								// map object, so only one overlay is on the map at a time; it is
								// centred on centermap_overlay and drawn 20 percent transparent.
								GroundOverlayOptions overlayOptions = new GroundOverlayOptions()
										.image(image).anchor(0.5f, 0.5f)
										.position(centermap_overlay,
												mapWidthMeters, mapHeightMeters)
										.transparency(0.2f);
								googleMap.clear();
								googleMap.addGroundOverlay(overlayOptions);
							} else {
								if (condition.equals("wave")) {
									// Wave overlay uses its own centre and size and is 30 percent
									// transparent.
									GroundOverlayOptions overlayOptions = new GroundOverlayOptions()
											.image(image)
											.anchor(0.5f, 0.5f)
											.position(centermap_overlay_wave,
													mapWidthMeters_wave,
													mapHeightMeters_wave)
											.transparency(0.3f);
									googleMap.clear();
									googleMap.addGroundOverlay(overlayOptions);
								}
							}
						}
						// Each place that starts a download thread creates the dialog first, so it
						// is set by the time this message arrives.
						if (progressDialog.isShowing())
							progressDialog.dismiss();
					} else {
						if (progressDialog.isShowing())
							progressDialog.dismiss();
					}
				}
			};
			// Starts empty; entries only appear once RefreshData has been started with a listing
			// address below.
			dateAdapter = new ArrayAdapter<CharSequence>(this,
					R.layout.spinner_date);
			dateAdapter.setDropDownViewResource(R.layout.spinner_date);
			sel_spinDate = null;
			// Accessing preferences file for already defined settings
			SharedPreferences mySharedPreferences = getSharedPreferences(
					globals.PREFS, Activity.MODE_PRIVATE);
			// Saved home product, zoom and centre; without saved values the product is "none",
			// zoom 6 and the centre 38.430126, 23.511806.
			condition = mySharedPreferences.getString(globals.HOMEPAGE, "none");

			zoom = mySharedPreferences.getFloat(globals.ZOOM, 6);
			double centerLat = mySharedPreferences.getFloat(globals.CENTERLAT, 38.430126f);
			double centerLng = mySharedPreferences.getFloat(globals.CENTERLNG, 23.511806f);
			centermap = new LatLng(centerLat, centerLng);

			// Any running playback is stopped before a new date list is requested.
			if (timerRunning) {
				timerRunning = false;
				globals.btnPlay.setSelected(timerRunning);
				if (timer != null)
					timer.cancel();
			}

			// The listing request depends on the saved product: the sea-state listing for waves,
			// the weather listing for all others.
			if (condition.equals("wave")){
				new RefreshData(this)
						.execute("https://apps.poseidon.hcmr.gr/webapp/previous_forecasts/gr/?product_id=sea-state&area_id=aeg");
			}else{
				new RefreshData(this)
						.execute("https://apps.poseidon.hcmr.gr/webapp/previous_forecasts/gr/?product_id=weather&area_id=gr");
			}

			// Every time selection starts a download for that entry unless spinDate_enable is
			// false; returning false leaves the event to the action bar.
			ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener() {
				@Override
				public boolean onNavigationItemSelected(int itemPosition,
														long itemId) {
					if (spinDate_enable) {
						// The entry needs at least four space-separated fields: field 0 is split
						// on "/", field 2 on ":" and field 3 on "-", and refreshImage reads the
						// parts by index.
						String[] dat = dateAdapter.getItem(itemPosition).toString()
								.split(" ");
						date = dat[0].split("/");
						time = dat[2].split(":");
						forc_date = dat[3].split("-");
						sel_date = itemPosition;
						// Reuses a dialog that is already showing, so rapid selections do not
						// stack dialogs.
						if (progressDialog == null || !progressDialog.isShowing()) {
							progressDialog = MyProgressDialog.show(poseidon.this, null, null, true);
						}
						// Each selection spawns its own thread; run() is synchronized, so
						// downloads run one at a time and the last to take the lock leaves the
						// bitmap that is drawn.
						new Thread(poseidon.this).start();
					}
					return false;
				}
			};

			getActionBar().setListNavigationCallbacks(
					dateAdapter, navigationListener);
			getActionBar().setSelectedNavigationItem(
					dateAdapter.getPosition(sel_spinDate));

			ImageButton btnPlay = (ImageButton) findViewById(R.id.imgPlay);
			btnPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					animationWarning();
				}
			});

			// btnMag switches to and from magnifier mode, where the map itself takes touches.
			ImageButton btnMag = (ImageButton) findViewById(R.id.btnMag);
			btnMag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Entering hides imgView, turns on the my-location layer and button, shows
					// imgMag and starts the overscroll polling, and hides the bottom bar and
					// action bar; leaving reverses each step.
					if (imgView.getVisibility() == View.VISIBLE) {
						imgView.setVisibility(View.INVISIBLE);
						drawerDisable = true;
						googleMap.setMyLocationEnabled(true);
						googleMap.getUiSettings().setMyLocationButtonEnabled(true);
						ZoomShow(true);
						bottomInfoShow(bottomInfo, false);
						actionBar.hide();
					} else {
						imgView.setVisibility(View.VISIBLE);
						drawerDisable = false;
						googleMap.setMyLocationEnabled(false);
						googleMap.getUiSettings().setMyLocationButtonEnabled(false);
						ZoomShow(false);
						bottomInfoShow(bottomInfo, true);
						actionBar.show();
					}
				}
			});

			// The on-screen imgMag toggles the same mode, so either control can leave it.
			imgMag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (imgView.getVisibility() == View.VISIBLE) {
						drawerDisable = true;
						imgView.setVisibility(View.INVISIBLE);
						googleMap.setMyLocationEnabled(true);
						googleMap.getUiSettings().setMyLocationButtonEnabled(true);
						ZoomShow(true);
						bottomInfoShow(bottomInfo, false);
						actionBar.hide();
					} else {
						drawerDisable = false;
						imgView.setVisibility(View.VISIBLE);
						googleMap.setMyLocationEnabled(false);
						googleMap.getUiSettings().setMyLocationButtonEnabled(false);
						ZoomShow(false);
						bottomInfoShow(bottomInfo, true);
						actionBar.show();
					}
				}
			});

			// Maps the saved product to its drawer row with the same order as selectItem: rain 0,
			// windb 1, snow 2, cloud 3, tem 4, msl 5, wave 6.
			if (condition != "none") {
				int icon_sel = 0;
				if (condition.equals("rain")) {
					icon_sel = 0;
					mDrawerList.setItemChecked(0, true);
				} else {
					if (condition.equals("windb")) {
						icon_sel = 1;
						mDrawerList.setItemChecked(1, true);

					} else {
						if (condition.equals("snow")) {
							icon_sel = 2;
							mDrawerList.setItemChecked(2, true);

						} else {
							if (condition.equals("cloud")) {
								icon_sel = 3;
								mDrawerList.setItemChecked(3, true);

							} else {
								if (condition.equals("tem")) {
									icon_sel = 4;
									mDrawerList.setItemChecked(4, true);

								} else {
									if (condition.equals("msl")) {
										icon_sel = 5;
										mDrawerList.setItemChecked(5, true);

									} else {
										if (condition.equals("wave")) {
											icon_sel = 6;
											mDrawerList.setItemChecked(6, true);

										}
									}
								}
							}
						}
					}
				}
				// With a saved product the map is shown at once and the first download starts
				// without waiting for a selection.
				imgView.setVisibility(View.VISIBLE);
				txtIntro.setVisibility(View.INVISIBLE);
				SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map);
				getSupportFragmentManager().beginTransaction().show(fragment)
						.commit();
				firstRun = false;
				bottomInfoShow(bottomInfo, true);
				// icon_sel indexes both menu_array and icons_array, so the two arrays must keep
				// the drawer order.
				String[] list = getResources().getStringArray(R.array.menu_array);
				TypedArray icons = getResources()
						.obtainTypedArray(R.array.icons_array);
				ImageView imgInfoIcon = (ImageView) findViewById(R.id.bottomInfoIcon);
				imgInfoIcon.setImageResource(icons.getResourceId(icon_sel, 0));
				TextView txtInfoTxt = (TextView) findViewById(R.id.bottomInfoText);
				txtInfoTxt.setText(list[icon_sel]);
				if (progressDialog == null || !progressDialog.isShowing()) {
					progressDialog = MyProgressDialog.show(poseidon.this,
							null, null, true);
				}
				new Thread(poseidon.this).start();
			} else {
				// First launch: rain is saved as the home product together with the default zoom
				// and centre, the intro stays visible and no download starts.
				isDrawerClosed = false;
				invalidateOptionsMenu();
				condition = "rain";
				SharedPreferences.Editor ed = mySharedPreferences.edit();
				ed.putString(globals.HOMEPAGE, condition);
				ed.putFloat(globals.ZOOM, zoom);
				ed.putFloat(globals.CENTERLAT, (float) centermap.latitude);
				ed.putFloat(globals.CENTERLNG, (float) centermap.longitude);
				ed.commit();
				mDrawerList.setItemChecked(0, true);

				String[] list = getResources().getStringArray(
						R.array.menu_array);
				TypedArray icons = getResources()
						.obtainTypedArray(R.array.icons_array);
				ImageView imgInfoIcon = (ImageView) findViewById(R.id.bottomInfoIcon);
				imgInfoIcon.setImageResource(icons.getResourceId(0, 0));
				TextView txtInfoTxt = (TextView) findViewById(R.id.bottomInfoText);
				txtInfoTxt.setText(list[0]);
				firstRun = false;
				actionBar.setNavigationMode(4);
				actionBar.setTitle(getString(R.string.app_name));
				actionBar.setDisplayShowTitleEnabled(true);
			}
		}
	}

	/**
	 * Called once the map fragment's map is ready; the map is configured immediately.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		setUpMap(); 
	}

	/**
	 * Hybrid map with rotation off and the location button hidden; clicks and long clicks come
	 * back to this activity.
	 */
	public void setUpMap() {
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		googleMap.setMyLocationEnabled(false);
		googleMap.getUiSettings().setMapToolbarEnabled(true);
		googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		googleMap.getUiSettings().setRotateGesturesEnabled(false);
		
		// 48 dp of top padding keeps map controls below the action bar.
		googleMap.setPadding(0, dpToPx(48), 0, 0);
		googleMap.setOnMapClickListener(this);
		googleMap.setOnMapLongClickListener(this);

		// The camera jumps to the saved centre and zoom, then animates to the same zoom over 3000
		// ms.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centermap, zoom));
		googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom), 3000, null);
	}

	/**
	 * Raises the panel only when it is down and playback is not running, and lowers it whenever it
	 * is up; the bottom bar and action bar are hidden while the panel is shown.
	 */
	public void slideUpDown(final View view) {
		if (!isPanelShown && !globals.btnPlay.isSelected()) {
			// Show the panel
			Animation bottomUp = AnimationUtils.loadAnimation(this,
					R.anim.bottom_up);
			bottomInfoShow(bottomInfo, false);
			hiddenPanel.startAnimation(bottomUp);
			hiddenPanel.setVisibility(View.VISIBLE);
			actionBar.hide();
			isPanelShown = true;
		} else if (isPanelShown) {
			// Hide the Panel
			Animation bottomDown = AnimationUtils.loadAnimation(this,
					R.anim.bottom_down);
			bottomInfoShow(bottomInfo, true);
			hiddenPanel.startAnimation(bottomDown);
			hiddenPanel.setVisibility(View.INVISIBLE);
			actionBar.show();
			bottomInfoShow(bottomInfo, true);
			isPanelShown = false;

		}
	}

	/**
	 * Shows the bottom bar only if it is hidden, imgMag is not visible and the panel is down;
	 * hides it only if visible, so repeated calls do not replay the animation.
	 */
	public void bottomInfoShow(View view, boolean value) {
		if (value) {
			Animation bottomUp = AnimationUtils.loadAnimation(this,
					R.anim.bottom_up);
			if (bottomInfo.getVisibility() != View.VISIBLE
					&& findViewById(R.id.imgMag).getVisibility() != View.VISIBLE
					&& hiddenPanel.getVisibility() != View.VISIBLE) {
				bottomInfo.startAnimation(bottomUp);
				bottomInfo.setVisibility(View.VISIBLE);

			}
		} else {
			Animation bottomDown = AnimationUtils.loadAnimation(this,
					R.anim.bottom_down);
			if (bottomInfo.getVisibility() == View.VISIBLE) {
				bottomInfo.startAnimation(bottomDown);
				bottomInfo.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Showing imgMag starts the overscroll polling and hiding it removes every pending poll.
	 */
	public void ZoomShow(boolean value) {
		if (value) {
			Animation bottomUp = AnimationUtils.loadAnimation(this,
					R.anim.bottom_up);
			// First check after 100 ms; each check then schedules the next.
			mOverscrollHandler.sendEmptyMessageDelayed(0, 100);
			ImageView imgMag = (ImageView) findViewById(R.id.imgMag);
			imgMag.startAnimation(bottomUp);
			imgMag.setVisibility(View.VISIBLE);
		} else {
			Animation bottomDown = AnimationUtils.loadAnimation(this,
					R.anim.bottom_down);
			mOverscrollHandler.removeCallbacksAndMessages(null);
			ImageView imgMag = (ImageView) findViewById(R.id.imgMag);
			imgMag.startAnimation(bottomDown);
			imgMag.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Skipped when Play services are missing, because the drawer toggle was never built in that
	 * case.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (!googlePlayIsMissing) {
			// Sync the toggle state after onRestoreInstanceState has occurred.
			mDrawerToggle.syncState();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!googlePlayIsMissing) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}
	
	/**
	 * e.g. Math.PI radians gives 180 degrees.
	 */
	public double rad2deg(double rad) {
		return (rad * 180 / Math.PI);
	}
	
	public double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}


	/**
	 * Haversine distance in kilometres on a sphere of radius 6371 km. Example: two points one
	 * degree of latitude apart on the same meridian give a = (1 - cos 1 degree) / 2, so the result
	 * is 6371 * PI / 180, about 111.19 km; identical points give 0.
	 */
	public double distance(double lat1, double lon1, double lat2, double lon2) {
		double R = 6371; // km
		double a = 0.5 - Math.cos((lat2 - lat1) * Math.PI / 180) / 2 + Math.cos(lat1 * Math.PI / 180)
				* Math.cos(lat2 * Math.PI / 180) * (1 - Math.cos((lon2 - lon1) * Math.PI / 180)) / 2;
		return R * 2 * Math.asin(Math.sqrt(a)); 
	}
	/**
	 * Returns the shift in degrees that would bring the visible region back inside BOUNDS, 0 on an
	 * axis already inside. Example: a south-west corner at latitude 29 gives lat_corr = 30 - 29 =
	 * +1.
	 */
	private LatLng getLatLngCorrection(LatLngBounds bounds) {
		double lat_corr = 0.0;
		double lng_corr = 0.0;
		if (bounds.southwest.latitude < BOUNDS.southwest.latitude) {
			lat_corr = BOUNDS.southwest.latitude - bounds.southwest.latitude;
		}

		if (bounds.southwest.longitude < BOUNDS.southwest.longitude) {
			lng_corr = BOUNDS.southwest.longitude - bounds.southwest.longitude;
		}

		// If both edges of an axis are outside, the north or east check runs later and its value
		// wins.
		if (bounds.northeast.latitude > BOUNDS.northeast.latitude) {
			lat_corr = BOUNDS.northeast.latitude - bounds.northeast.latitude;
		}

		if (bounds.northeast.longitude > BOUNDS.northeast.longitude) {
			lng_corr = BOUNDS.northeast.longitude - bounds.northeast.longitude;
		}

		// The result is a delta rather than a position; OverscrollHandler adds it to the camera
		// target.
		return new LatLng(lat_corr, lng_corr);
	}

	/**
	 * Polling loop on the main thread that keeps the camera inside the zoom limits and BOUNDS
	 * while magnifier mode is on.
	 */
	private class OverscrollHandler extends Handler {
		public void handleMessage(Message msg) {
			CameraPosition position = googleMap.getCameraPosition();
			VisibleRegion region = googleMap.getProjection().getVisibleRegion();
			float zm_corr = 0.0f;
			// zm_corr stays 0 when the zoom is within 6 to 60, otherwise it is set to the limit
			// that was crossed.
			if (position.zoom < MIN_ZOOM) {
				zm_corr = MIN_ZOOM;
			}
			if (position.zoom > MAX_ZOOM) {
				zm_corr = MAX_ZOOM;
			}
			LatLngBounds bounds = region.latLngBounds;
			LatLng ll_corr = getLatLngCorrection(bounds);
			if (zm_corr != 0.0f || ll_corr.latitude != 0.0
					|| ll_corr.longitude != 0.0) {
				CameraPosition target;
				// A shift over 5 degrees on either axis recentres on centermap instead of nudging.
				// Zoom becomes the limit plus one when clamped, e.g. zoom 5 goes to 7; otherwise
				// the current zoom is kept.
				if (ll_corr.latitude > 5 || ll_corr.latitude < -5 || ll_corr.longitude > 5 || ll_corr.longitude < -5){
					target = new CameraPosition(centermap,
							zm_corr == 0.0f ? position.zoom : zm_corr + 1, position.tilt,
							position.bearing);
				}else{
					// A small shift moves the current target by the correction and applies the
					// clamped zoom, e.g. zoom 5 goes to 6.
					zm_corr = zm_corr == 0.0f ? position.zoom : zm_corr;
					double corrLat = position.target.latitude + ll_corr.latitude;
					double corrLng = position.target.longitude + ll_corr.longitude;
					target = new CameraPosition(
							new LatLng(corrLat, corrLng), zm_corr,
							position.tilt, position.bearing);
				}

				CameraUpdate update = CameraUpdateFactory
						.newCameraPosition(target);
				// The 90 ms animation ends before the next 100 ms poll.
				googleMap.animateCamera(update, 90, null);
			}

			// Rescheduled on every pass; the loop stops only through removeCallbacksAndMessages in
			// ZoomShow(false), onPause or doExit.
			sendEmptyMessageDelayed(0, 100);
		}
	}

	/**
	 * Scales by the horizontal physical dpi over 160. Example: xdpi 320 gives a factor of 2.0, so
	 * 48 dp becomes 96 px.
	 */
	public int dpToPx(int dp) {
		float density = getBaseContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
		int px = Math.round(dp * density);
		return px;
	}

	@Override
	public void onMapLongClick(LatLng point) {
		// A long press only logs the point and its screen position.
		Point screenPosition = googleMap.getProjection().toScreenLocation(point);
		Log.d("LongClick arg0",
				point.latitude + "-" + point.longitude + " X: "
						+ screenPosition.x + " - Y: " + screenPosition.y);
	}

	/**
	 * Without Play services the process is ended here.
	 */
	@Override
	public void onPause() {
		if (googlePlayIsMissing) {
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		// Unregisters both listeners and drops them, so onResume registers fresh ones.
		if (locationManager != null){
			locationManager.removeUpdates(mlocListener_gps);
			locationManager.removeUpdates(mlocListener_network);
			locationManager = null;
		}
		if (mlocListener_gps != null) {
			mlocListener_gps = null;
		}
		if (mlocListener_network != null) {
			mlocListener_network = null;
		}
		// Playback stops when the activity is paused and the play button loses its selected state.
		if (timerRunning) {
			timerRunning = false;
			globals.btnPlay.setSelected(timerRunning);
			if (timer != null)
				timer.cancel();
		}
		if(googleMap != null){
		googleMap.setMyLocationEnabled(false);
		}
		// Stops the overscroll polling; onResume restarts it if imgMag is still visible.
		mOverscrollHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	public void onResume() {
		ImageView imgMag = (ImageView) findViewById(R.id.imgMag);
		// Resumes magnifier mode's polling and location layer if the activity was left in that
		// mode.
		if (imgMag.getVisibility() == View.VISIBLE) {
			mOverscrollHandler.sendEmptyMessageDelayed(0, 100);
			googleMap.setMyLocationEnabled(true);
		}
		mlocListener_gps = new MyLocationListener();
		mlocListener_network = new MyLocationListener();
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager != null) {
			// Above API level 10 each enabled provider gets one single update.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, mlocListener_network, null);
				}
				if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mlocListener_gps, null);

				}
			} else {
				// Older releases get continuous updates with zero time and distance, which the
				// listener cancels on the first fix.
				if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener_network);
				}
				if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener_gps);
				}
			}
		}
		super.onResume();
	}

	/**
	 * Same teardown as onPause, plus dismissing a progress dialog that is still up.
	 */
	@Override
	public void onDestroy() {
		if (locationManager != null){
			locationManager.removeUpdates(mlocListener_gps);
			locationManager.removeUpdates(mlocListener_network);
			locationManager = null;
		}
		if (mlocListener_gps != null) {
			mlocListener_gps = null;
		}
		if (mlocListener_network != null) {
			mlocListener_network = null;
		}
		if (timerRunning) {
			timerRunning = false;
			globals.btnPlay.setSelected(timerRunning);
			if (timer != null)
				timer.cancel();
		}
		if(googleMap != null){
			googleMap.setMyLocationEnabled(false);
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		super.onDestroy();
	}

	/**
	 * The Settings, Home and Terms items are visible only while isDrawerClosed is true, so they
	 * are hidden while the drawer is open and during playback.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		this.menu = menu;
		MenuItem settingsItem = menu.findItem(R.id.settings);
		settingsItem.setVisible(isDrawerClosed);

		MenuItem homeItem = menu.findItem(R.id.home);
		homeItem.setVisible(isDrawerClosed);

		MenuItem termsItem = menu.findItem(R.id.terms);
		termsItem.setVisible(isDrawerClosed);

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home goes back to the intro text and hides the map image and bottom bar.
		case R.id.home: {
			isDrawerClosed = false;
			invalidateOptionsMenu();
			actionBar.setNavigationMode(4);
			actionBar.setTitle(getString(R.string.app_name));
			actionBar.setDisplayShowTitleEnabled(true);
			ImageView imgView = (ImageView) findViewById(R.id.imgView);
			imgView.setVisibility(View.INVISIBLE);
			bottomInfoShow(bottomInfo, false);
			final TextView txtIntro = (TextView) findViewById(R.id.txtIntro);
			txtIntro.setText(Html.fromHtml(getString(R.string.str_intro)));
			txtIntro.setVisibility(View.VISIBLE);
			break;
		}
		case R.id.settings: {
			// Settings saves the current camera and product as the start state that onCreate reads
			// on the next launch.
			zoom = googleMap.getCameraPosition().zoom;
			centermap = googleMap.getCameraPosition().target;
			SharedPreferences mySharedPreferences = getSharedPreferences(
					globals.PREFS, Activity.MODE_PRIVATE);
			SharedPreferences.Editor ed = mySharedPreferences.edit();
			ed.putString(globals.HOMEPAGE, condition);
			ed.putFloat(globals.ZOOM, zoom);
			ed.putFloat(globals.CENTERLAT, (float) centermap.latitude);
			ed.putFloat(globals.CENTERLNG, (float) centermap.longitude);
			ed.commit();
			break;
		}
		case R.id.terms: {
			alertDialog.show();
			break;
		}
		}
		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			// The item is reported as handled whatever the drawer toggle returns.
			return true;
		}
		return true;
	}

	/* The click listener for ListView in the navigation drawer */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		/**
		 * Drawer row clicks go straight to selectItem with the row position.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	/**
	 * These activity-level callbacks do nothing; location updates are requested with
	 * MyLocationListener instances.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Short map clicks are ignored.
	 */
	@Override
	public void onMapClick(LatLng point) {
	}

	/**
	 * Back steps out one state at a time: open drawer, raised panel, intro text, magnifier mode,
	 * and only then the double-press exit.
	 */
	@Override
	public void onBackPressed() {
		// Without Play services the process is ended here.
		if (googlePlayIsMissing) {
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		if (!mDrawerLayout.isDrawerOpen(mDrawerList)) {
			TextView txtIntro = (TextView) findViewById(R.id.txtIntro);
			ImageView imgView = (ImageView) findViewById(R.id.imgView);
			if (hiddenPanel.getVisibility() == View.VISIBLE) {
				slideUpDown(hiddenPanel);
			} else {
				if (txtIntro.getVisibility() == View.VISIBLE) {
					Button btnRules = (Button) findViewById(R.id.btnRules);
					btnRules.setVisibility(View.GONE);
					txtIntro.setVisibility(View.INVISIBLE);
					imgView.setVisibility(View.VISIBLE);
					SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
							.findFragmentById(R.id.map);
					getSupportFragmentManager().beginTransaction()
							.show(fragment).commit();
					invalidateOptionsMenu();
					isDrawerClosed = true;
					invalidateOptionsMenu();
					actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
					bottomInfoShow(bottomInfo, true);
				} else if (imgView.getVisibility() == View.INVISIBLE) {
					// Leaving magnifier mode unlocks the drawer and hides the location layer and
					// zoom icon again.
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					imgView.setVisibility(View.VISIBLE);
					googleMap.setMyLocationEnabled(false);
					googleMap.getUiSettings().setMyLocationButtonEnabled(false);
					ZoomShow(false);
					bottomInfoShow(bottomInfo, true);
					actionBar.show();
				} else {
				doExit();
			}
		}
		} else {
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}
	/**
	 * Exits only on a second back press within 2000 ms of the first.
	 */
	public void doExit(){
		// Second press: pending resets and polling are cancelled, the map fragment is removed and
		// the map cleared before the activity finishes and the process is ended.
		if (mRecentlyBackPressed) {
			mExitHandler.removeCallbacks(mExitRunnable);
			mExitHandler = null;
			SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			if (fragment != null) {
				getSupportFragmentManager().beginTransaction().remove(fragment)
						.commit();
			}
			mOverscrollHandler.removeCallbacksAndMessages(null);
			handler.removeCallbacksAndMessages(null);
			googleMap.clear();
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			super.onBackPressed();

		} else {
			// First press arms the flag and shows a hint; mExitRunnable clears the flag after 2000
			// ms.
			mRecentlyBackPressed = true;
			Toast.makeText(this, getString(R.string.ExitTwice),
					Toast.LENGTH_SHORT).show();
			mExitHandler.postDelayed(mExitRunnable, 2000);

		}
	}
	/**
	 * Toggles playback; when not running it starts a timer that steps the time list, otherwise it
	 * stops the timer and restores the menu.
	 */
	private void animationWarning() {
		if (!timerRunning) {
			// A 60000 ms run with a tick every 2000 ms, so one run advances about thirty times at
			// most.
			timer = new CountDownTimer(60000, delay) {
				public void onTick(long millisUntilFinished) {
					// Moving the list selection fires the navigation listener, which starts the
					// download for the new time.
					if (sel_date < getActionBar()
							.getNavigationItemCount() - 1) {
						prev_sel_date = sel_date;
						getActionBar()
								.setSelectedNavigationItem(sel_date + 1);

						timerRunning = true;
						globals.btnPlay.setSelected(timerRunning);
						isDrawerClosed = false;
						invalidateOptionsMenu();

					} else {
						// At the last entry playback stops and the menu items come back.
						Toast.makeText(cnt,
								cnt.getString(R.string.playfinished),
								Toast.LENGTH_LONG).show();
						this.cancel();
						timerRunning = false;
						globals.btnPlay.setSelected(timerRunning);
						isDrawerClosed = true;
						invalidateOptionsMenu();
					}
				}

				// The 60 s limit ends playback the same way.
				public void onFinish() {
					timerRunning = false;
					globals.btnPlay.setSelected(timerRunning);
					isDrawerClosed = true;
					invalidateOptionsMenu();

				}
			}.start();

		} else {
			// Stopping resets the play button and brings the menu items back.
			if (timer != null)
				timer.cancel();
			Toast.makeText(cnt, cnt.getString(R.string.stopanim),
					Toast.LENGTH_LONG).show();
			timerRunning = false;
			isDrawerClosed = true;
			invalidateOptionsMenu();
			globals.btnPlay.setSelected(timerRunning);
		}
	}

	/** Selects the forecast product shown on the map */
	private void selectItem(int position) {
		// With globals.exit set an error is shown and the activity is asked to finish.
		if (globals.exit) {
			Toast.makeText(cnt, cnt.getString(R.string.Error),
					Toast.LENGTH_LONG).show();
		    finish();
		}
		// Same row-to-product order as onCreate; any other position leaves the current product
		// unchanged.
		switch(position){
		case 0:
			condition = "rain";
			break;
		case 1:
			condition = "windb";
			break;
		case 2:
			condition = "snow";
			break;
		case 3:
			condition = "cloud";
			break;
		case 4:
			condition = "tem";
			break;
		case 5:
			condition = "msl";
			break;
		case 6:
			condition = "wave";
			break;
		}

		ImageView imgMag = (ImageView) findViewById(R.id.imgMag);
		// Only valid rows show the map and start a download; the drawer is closed whatever the
		// position.
		if (position <= 6 && position >= 0) {
			// In magnifier mode imgView stays hidden so the map keeps taking touches.
			if (imgMag.getVisibility() != View.VISIBLE) {
				ImageView imgView = (ImageView) findViewById(R.id.imgView);
				imgView.setVisibility(View.VISIBLE);
			}
			TextView txtIntro = (TextView) findViewById(R.id.txtIntro);
			txtIntro.setVisibility(View.GONE);
			SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			getSupportFragmentManager().beginTransaction().show(fragment)
					.commit();
			firstRun = false;
			bottomInfoShow(bottomInfo, true);

			String[] list = getResources().getStringArray(R.array.menu_array);
			TypedArray icons = getResources().obtainTypedArray(R.array.icons_array);
			ImageView imgInfoIcon = (ImageView) findViewById(R.id.bottomInfoIcon);
			imgInfoIcon.setImageResource(icons.getResourceId(position, 0));
			TextView txtInfoTxt = (TextView) findViewById(R.id.bottomInfoText);
			txtInfoTxt.setText(list[position]);

			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = MyProgressDialog.show(poseidon.this, null,
						null, true);
			}
			new Thread(poseidon.this).start();
			// Wave notes are shown every time waves are chosen from the drawer.
			if (condition == "wave") {
				waveDialog.show();
			}

		}
		// The drawer always closes and the time list comes back after a choice.
		isDrawerClosed = true;
		invalidateOptionsMenu();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// update selected item, then close the drawer
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	/**
	 * Runs on a worker thread; returns true after a response was decoded into globals.bm and false
	 * on every other path, in which case run() clears the bitmap.
	 */
	private boolean refreshImage() {
		if (firstRun) {
			return false;
		} else {
			if (condition == "none") {
				return false;
			} else {
				if (globals.exit) {
					// This runs on the worker thread, so the toast is shown on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(cnt, cnt.getString(R.string.Error),
									Toast.LENGTH_LONG).show();
						}
					});
					finish();
				}

				// Pads the hour to two digits, e.g. 7 becomes "07".
				DecimalFormat decimalFormat = new DecimalFormat("00");
				Date current = new Date();
				// The list hour is shifted back by 3 when the device's default zone is in daylight
				// time and by 2 otherwise. Example: "14" in summer gives 11, formatted "11"; "01"
				// gives -2, formatted "-02".
				boolean daylightTime = TimeZone.getDefault().inDaylightTime(current);
				int utcOffset = daylightTime ? 3 : 2;

				int correctHours = 0;
				// A missing or non-numeric hour, or a time array not set yet, ends the attempt
				// with false.
				try {
					correctHours = Integer.parseInt(time[0]) - utcOffset;
				} catch (Exception e) {
					return false;
				}

				URL newurl;
				// The shared address buffer is emptied before each build.
				globals.strURL.delete(0, globals.strURL.length());
								
				// Path is year folder, forecast month and day from forc_date[1] and forc_date[0],
				// area and product key, the slash-separated date parts in reverse order, and the
				// hour.
				if (!condition.equals("wave")) {
					// A forecast date of day 31 and month 12 puts the current year minus one in
					// the path, unless today is 31 December. Otherwise the current year is used.
					// contains() is a substring test.
					if (forc_date[0].contains("31") && forc_date[1].contains("12")
							&& !"31/12".equals(android.text.format.DateFormat.format("dd/MM", new Date()).toString())) {
						Calendar calendar = Calendar.getInstance();
					    calendar.setTime(new Date());
					    calendar.add(Calendar.YEAR, -1);
					    globals.strURL.append("https://apps.poseidon.hcmr.gr/static/webapp/forecasts/images/meteo/"
								+ android.text.format.DateFormat.format("yyyy/",calendar) + forc_date[1] + "/"
								+ forc_date[0] + "/" + "gr/" + "gr" + condition
								+ date[2] + date[1] + date[0]
								+ decimalFormat.format(correctHours) + ".png");
					} else {
						globals.strURL.append("https://apps.poseidon.hcmr.gr/static/webapp/forecasts/images/meteo/"
								+ android.text.format.DateFormat.format("yyyy/",new Date()) + forc_date[1] + "/" + forc_date[0] + "/" + "gr/"
								+ "gr"
								+ condition
								+ date[2]
								+ date[1]
								+ date[0]
								+ decimalFormat.format(correctHours) + ".png");
					}
				} else {
					// Wave images follow the same year and folder rule under their own area and
					// file prefix.
					if (forc_date[0].contains("31") && forc_date[1].contains("12")
							&& !"31/12".equals(android.text.format.DateFormat.format("dd/MM", new Date()).toString())) {
						Calendar calendar = Calendar.getInstance();
					    calendar.setTime(new Date());
					    calendar.add(Calendar.YEAR, -1);
						globals.strURL
								.append("http://www.poseidon.hcmr.gr/static/webapp/forecasts/images/waves/"
										+ android.text.format.DateFormat.format("yyyy/",calendar)
										+ forc_date[1]
										+ "/"
										+ forc_date[0]
										+ "/"
										+ "aeg/"
										+ "aegwht"
										+ date[2]
										+ date[1]
										+ date[0]
										+ decimalFormat.format(correctHours)
										+ ".png");
					} else {
						globals.strURL
								.append("https://apps.poseidon.hcmr.gr/static/webapp/forecasts/images/waves/"
										+ android.text.format.DateFormat.format("yyyy/",new Date())
										+ forc_date[1]
										+ "/"
										+ forc_date[0]
										+ "/"
										+ "aeg/"
										+ "aegwht"
										+ date[2]
										+ date[1]
										+ date[0]
										+ decimalFormat.format(correctHours)
										+ ".png");
					}
				}

				try {
					newurl = new URL(globals.strURL.toString());

					try {
						URLConnection conn = newurl.openConnection();
						// Connect and read each time out after 3000 ms, which ends in the
						// IOException branch.
						conn.setConnectTimeout(3000);
						conn.setReadTimeout(3000);
						// decodeStream returns null when the data is not a decodable image; the
						// method still returns true and handler shows the error text.
						globals.bm = BitmapFactory.decodeStream(conn
								.getInputStream());
						conn.getInputStream().close();
						return true;
					} catch (IOException e) {
						// On a network failure the UI thread shows an error, moves the list back
						// to prev_sel_date when not on the first entry, and stops playback; the
						// date listing is then requested again.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(cnt, cnt.getString(R.string.Error),
										Toast.LENGTH_LONG).show();
								if (sel_date > 0) {
									getActionBar().setSelectedNavigationItem(prev_sel_date);
								}
								if (timerRunning) {
									timerRunning = false;
									globals.btnPlay.setSelected(timerRunning);
									if (timer != null)
										timer.cancel();
								}
							}
						});
						if (condition.equals("wave")){
							new RefreshData(this)
									.execute("https://apps.poseidon.hcmr.gr/webapp/previous_forecasts/gr/?product_id=sea-state&area_id=aeg");
						}else{
							new RefreshData(this)
									.execute("https://apps.poseidon.hcmr.gr/webapp/previous_forecasts/gr/?product_id=weather&area_id=gr");
						}
					}
				} catch (MalformedURLException e) {
					
					// A malformed address only shows the error and moves the list back; the method
					// then returns false.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(cnt, cnt.getString(R.string.Error),
									Toast.LENGTH_LONG).show();
							if (sel_date > 0) {
								getActionBar().setSelectedNavigationItem(prev_sel_date);
							}
						}
					});
				}
			}
		}
		return false;
	}

	/**
	 * A BitmapDrawable returns its own bitmap; any other drawable is drawn into a new ARGB_8888
	 * bitmap at its intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}

		// Drawables whose intrinsic width or height is not positive make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * Synchronized so one worker at a time touches the shared fields.
	 */
	@Override
	public synchronized void run() {
		// One download at a time, as they share globals.strURL and globals.bm. A failed one
		// leaves no bitmap, so the handler does not redraw the previous one.
		if (!refreshImage()) {
			globals.bm = null;
		}
		handler.sendEmptyMessage(0);
	}

	/**
	 * Horizontal flings step forecast times and vertical flings move the panel, but only when the
	 * drag is mostly in that direction.
	 */
	private class GestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			if (globals.exit) {
				Toast.makeText(cnt, cnt.getString(R.string.Error),
						Toast.LENGTH_LONG).show();
			    finish();
			}
			// Left swipe: more than 100 px leftward at over 100 px/s, with horizontal travel at
			// least the vertical, and the panel down. Example: a drag from x 400 to x 250 with 40
			// px of vertical travel moves to the next time.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
					&& e1.getX() - e2.getX() >= Math.abs(e1.getY() - e2.getY())
					&& !isPanelShown) {
				// At the last entry a left swipe does nothing; the new selection starts its
				// download through the navigation listener.
				if (sel_date < getActionBar()
						.getNavigationItemCount() - 1) {
					prev_sel_date = sel_date;
					getActionBar().setSelectedNavigationItem(
							sel_date + 1);
				}
				// show next image and hide current image
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
					&& e2.getX() - e1.getX() >= Math.abs(e2.getY() - e1.getY())
					&& !isPanelShown) {
				// Right swipe moves back one entry unless already on the first.
				if (sel_date > 0) {
					prev_sel_date = sel_date;
					getActionBar().setSelectedNavigationItem(
							sel_date - 1);
				}
				// show previous image and hide current image
			} else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY
					&& e1.getY() - e2.getY() > e1.getX() - e2.getX()
					&& !isPanelShown) {
				// show the hidden panel
				slideUpDown(hiddenPanel);
			} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY
					&& e2.getY() - e1.getY() > e2.getX() - e1.getX()
					&& isPanelShown) {
				// hide the panel
				slideUpDown(hiddenPanel);
			}
			// Returning false leaves every fling unconsumed.
			return false;
		}
	}

	/**
	 * True only for exact matches of these full ARGB values; any other colour, including a
	 * transparent pixel, is false.
	 */
	private boolean get_wind_colors(int input) {
		return input == -16750875 || input == -65281 || input == -3800884 || input == -3407872
				|| input == -42727 || input == -29696 || input == -13312 || input == -1704192
				|| input == -5046477 || input == -16711783 || input == -16724737 || input == -16737793;
	}

	/**
	 * Exact ARGB matches for the snow scale.
	 */
	private boolean get_snow_colors(int input) {
		return input == -8421505 || input == -6710900 || input == -5066077 || input == -3355457
				|| input == -1908008 || input == -197380;
	}

	/**
	 * Exact ARGB matches for the rain scale.
	 */
	private boolean get_rain_colors(int input) {
		return input == -1703963 || input == -5046350 || input == -8401793 || input == -13395661
				|| input == -16764160 || input == -13408717;
	}


	/**
	 * True for any pixel whose red, green and blue bytes are equal, whatever its alpha. Example:
	 * 0xFF808080 gives 128, 128, 128 and passes; 0 (fully transparent) also passes.
	 */
	private boolean get_cloud_colors(int input) {
		// The mask runs before the shift, so a negative input cannot carry sign bits into the
		// byte.
		int red = (input & 0x00ff0000) >> 16;
		int green = (input & 0x0000ff00) >> 8;
		int blue = (input & 0x000000ff);

		if (red == green) {
			if (green == blue) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Listener for one-shot location requests made in onResume.
	 */
	private class MyLocationListener implements LocationListener {

        /**
         * The first fix from either provider unregisters both listeners and drops the manager, so
         * later fixes are not delivered.
         */
        public void onLocationChanged(Location loc) {
            if (locationManager != null){
                locationManager.removeUpdates(mlocListener_gps);
                locationManager.removeUpdates(mlocListener_network);
                locationManager = null;
            }
            if (mlocListener_gps != null) {
                mlocListener_gps = null;
            }
            if (mlocListener_network != null) {
                mlocListener_network = null;
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {

        }

        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {


        }

    }
	
}
