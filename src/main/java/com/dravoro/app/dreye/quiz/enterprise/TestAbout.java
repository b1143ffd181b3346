/*
 * Shows the about screen, with the app version prefixed by "V" and a return button that closes the
 * activity.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

public class TestAbout extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_about);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        initTitleBar();
        // For example, if getAPPVersion returns "1.2.0", the label shows "V1.2.0".
        String version = "V" + ConstValue.getAPPVersion(this);
        TextView TextViewAboutVersion = findViewById(R.id.TextViewAboutVersion);
        TextViewAboutVersion.setText(version);
    }

    private void initTitleBar() {
        TextView bt_return = findViewById(R.id.bt_return);
        bt_return.setOnClickListener(view -> finish());
    }
}
