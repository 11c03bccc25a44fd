/*
 * Stand-in for the Google Mobile Ads request of Play services (not served by any registry).
 * Carries nothing: the stand-in AdView shows no ad.
 */
package com.google.android.gms.ads;

public class AdRequest
{
    public static final String DEVICE_ID_EMULATOR = "emulator";

    AdRequest()
    {
    }

    public static class Builder
    {
        /**
         * Ignores the id; the real builder registers it as a test device.
         */
        public Builder addTestDevice(String deviceId)
        {
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
