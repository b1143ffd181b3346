/*
 * Stand-in for the QR scanner library's set-up call (not served by any registry). The real one
 * sizes its camera preview from the screen; there is no camera here, so there is nothing to set up.
 */
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public class ZXingLibrary {

    public static void initDisplayOpinion(Context context) {
    }
}
