// Stand-in for Play Services' ConnectionResult (not served by any registry): the result codes that
// are called.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
