/*
 * Stand-in for the Google+ client of Play services (not served by any registry).
 * No account and no service here: connect() reports a failed connection without resolution,
 * on the main thread after the call returns.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient
{
    private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    PlusClient(GooglePlayServicesClient.OnConnectionFailedListener failedListener)
    {
        this.failedListener = failedListener;
    }

    public void connect()
    {
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                if (failedListener != null)
                    failedListener.onConnectionFailed(new ConnectionResult());
            }
        });
    }

    public void disconnect()
    {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public boolean isConnected()
    {
        return false;
    }

    /** No account here. */
    public String getAccountName()
    {
        return null;
    }

    public static class Builder
    {
        private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;

        /**
         * Context and callbacks are ignored, so onConnected never runs; the real client calls it
         * on connecting.
         */
        public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
                GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener)
        {
            this.failedListener = connectionFailedListener;
        }

        public Builder clearScopes()
        {
            return this;
        }

        public PlusClient build()
        {
            return new PlusClient(failedListener);
        }
    }
}
