package com.mivorio.dev483435.app943993;

import android.content.Context;

/**
 * Names this app: the screens share "listening to" it when no track is at hand.
 */
final class AppIdentity
{
    private AppIdentity()
    {
    }

    /** This program holds one app, at index 0. */
    static int getDefaultAppIndex(Context context)
    {
        // Always 0, whatever the context.
        return 0;
    }

    static String getAppName(Context context, int appIndex)
    {
        // appIndex is ignored. The label comes from the manifest, so it follows the device's
        // locale.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
