/*
 * Stand-in for the Google +1 button of Play services (not served by any registry).
 * A button showing "+1"; a click hands the listener an intent for the +1 screen.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

public class PlusOneButton extends Button
{
    public static final String ACTION_PLUS_ONE = "com.google.android.gms.plus.action.PLUS_ONE";
    public static final String EXTRA_URL = "url";

    public interface OnPlusOneClickListener
    {
        void onPlusOneClick(Intent intent);
    }

    private String url = null;
    private OnPlusOneClickListener plusOneClickListener = null;

    public PlusOneButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setText("+1");
    }

    /**
     * The request code is ignored in this stub, unlike Play services, which uses it to start the
     * +1 activity on a click.
     */
    public void initialize(String url, int activityRequestCode)
    {
        this.url = url;
    }

    public void setOnPlusOneClickListener(OnPlusOneClickListener listener)
    {
        this.plusOneClickListener = listener;
    }

    @Override
    public boolean performClick()
    {
        boolean handled = super.performClick();
        if (plusOneClickListener != null)
        {
            Intent intent = new Intent(ACTION_PLUS_ONE);
            intent.putExtra(EXTRA_URL, url);
            plusOneClickListener.onPlusOneClick(intent);
            handled = true;
        }
        return handled;
    }
}
