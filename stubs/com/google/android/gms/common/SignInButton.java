/*
 * Stand-in for the Google sign-in button of Play services (not served by any registry).
 * An empty view that layouts can hold.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SignInButton extends FrameLayout
{
    public SignInButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
