/*
 * Stand-in for the QR scanner library's set-up call (not served by any registry). The real one
 * reads the screen size for its camera preview; there is no camera here, so it only keeps the
 * display metrics.
 */
package com.uuzuche.lib_zxing.activity;

import android.content.Context;
import android.util.DisplayMetrics;

public class ZXingLibrary {
    static DisplayMetrics displayMetrics;

    public static void initDisplayOpinion(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
    }
}
