package com.dravoro.app.dreye.quiz.enterprise;

import android.content.Context;

public class DensityUtil {
    /**
     * Converts dp to whole pixels for the screen's density.
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
