/*
 * Routes each launch. With an empty stored USER_TOKEN it opens HintActivity. Otherwise it gives
 * the token to Api and opens HomeActivity. It then finishes itself.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.blankj.utilcode.util.SPUtils;

public class MainActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toNext();

    }

    // 跳转到下一窗口
    private void toNext() {

        if (SPUtils.getInstance().getString("USER_TOKEN").equals("")){
            startActivity(new Intent(this, HintActivity.class));
        }
        else{
            Api.setToken(SPUtils.getInstance().getString("USER_TOKEN"));
            startActivity(new Intent(this, HomeActivity.class));
        }
        // Finishing removes this screen from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }
}
