/*
 * Holds package-wide mutable state as static fields: a parsed jsoup document, image buttons,
 * bitmaps and a drawable, preference defaults and an exit flag, all shared without
 * synchronization.
 */
package com.cytetra.poseidon;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

import org.jsoup.nodes.Document;

public class globals {
	
	static Document document;
	static ImageButton btnPress;
	static ImageButton btnTemp;
	static ImageButton btnRain;
	static ImageButton btnSnow;
	static ImageButton btnCloud;
	static ImageButton btnWind;
	static ImageButton btnWave;
	static ImageButton btnPlay;
	static Bitmap bm;
	static Bitmap bmclear;
	static Drawable drawable;
	
	/**
	 * One builder created at class load; its contents persist between uses.
	 */
	static StringBuilder strURL = new StringBuilder();
	
	//variables for preferences
	static String PREFS = "preferences";
	
	/**
	 * Preference defaults, all kept as strings.
	 */
	static String HOMEPAGE = "none";
	static String CENTERLAT = "37.4146301";
	static String CENTERLNG = "24.6111495";
	static String ZOOM = "6f";
	
	static boolean exit =  false;

}
