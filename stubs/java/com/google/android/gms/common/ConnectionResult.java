/*
 * Stand-in for Google Play services and Maps (not served here, and a service and renderer on the
 * phone): only the members that the app calls. See README.md.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
