/*
 * Stand-in for the Google Play licensing library's server-managed policy (not served by any registry).
 * Riboot only declares a field of this type.
 */
package com.google.android.vending.licensing;

public class ServerManagedPolicy
{
}
