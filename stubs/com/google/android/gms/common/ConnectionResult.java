// Stand-in for Play services' ConnectionResult (Play services are not rebuilt here): the one
// constant ISGCMRegistration reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
