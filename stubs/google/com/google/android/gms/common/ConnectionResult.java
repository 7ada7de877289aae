// Stand-in for Google Play services' ConnectionResult (served only as an AAR from a registry not
// reached here): the codes that Push reads.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    /**
     * Unlike the library's class, no public constructor.
     */
    private ConnectionResult() {}
}
