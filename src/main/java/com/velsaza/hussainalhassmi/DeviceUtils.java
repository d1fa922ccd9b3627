/*
 * Static helpers that read screen facts from a Context's resources.
 */
package com.velsaza.hussainalhassmi;

import android.content.Context;
import android.content.res.Configuration;

/**
 * What ColumnGridLayoutManager needs to know of the device, read from its configuration and
 * display metrics.
 */
public final class DeviceUtils {

    private DeviceUtils() { }

    /** A large or extra-large screen counts as a tablet. */
    public static boolean isTablet(Context context) {
        // Masking screenLayout keeps only the size bits. The size constants rise from small
        // through normal and large to extra-large, so the >= LARGE test accepts both large and
        // extra-large screens.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The width of the display in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
