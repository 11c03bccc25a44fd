/*
 * Stand-in for the connection result of Google Play services (not served by any registry).
 * There is no service here, so a result never has a resolution.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult
{
    public ConnectionResult()
    {
    }

    public boolean hasResolution()
    {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
        throw new IntentSender.SendIntentException("no resolution: Google Play services are not available (stand-in)");
    }

    @Override
    public String toString()
    {
        return "ConnectionResult(stand-in): Google Play services not available, no resolution";
    }
}
