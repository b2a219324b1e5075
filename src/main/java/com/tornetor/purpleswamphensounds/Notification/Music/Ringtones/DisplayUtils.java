/*
 * Small readers of device and settings state: the current display width in pixels from the
 * resources' display metrics, and the adaptive_columns flag from the app's default shared
 * preferences.
 */
package com.tornetor.purpleswamphensounds.Notification.Music.Ringtones;

import android.content.Context;
import android.preference.PreferenceManager;

public class DisplayUtils {
    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * On unless the "adaptive_columns" preference was set to false.
     */
    public static boolean useAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("adaptive_columns", true);
    }
}
