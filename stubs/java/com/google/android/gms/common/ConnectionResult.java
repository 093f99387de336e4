// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: why a
// connection failed. The local sign-in of the GoogleApiClient stand-in never fails, so none is made.
package com.google.android.gms.common;

public class ConnectionResult
{
}
