/*
 * Stand-in for Google Play services' ConnectionResult (Google Play services cannot be had here):
 * only the type that OnConnectionFailedListener names.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
}
