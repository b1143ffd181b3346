/*
 * Shows the stored user's profile, all read from SPUtils: avatar, expiry, company, account and
 * group. Its one action is logout. The confirm dialog's OK runs UnBindUser, which fills an unbind
 * request and sends it. LoginOut then clears both tokens and starts TestLogin in a fresh task.
 * LoginOut runs on a successful response with a body or on a transport failure. An error status or
 * an empty body triggers neither, and the user stays on this screen.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.UnbindBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.UnbindResp;
import com.dravoro.app.dreye.quiz.enterprise.dialog.MyAlertDialog;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonParser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PersonalCenter extends Activity {

    private UnbindBean mUnbindbean ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.personal_center);

        WindowCompat.setDecorFitsSystemWindows(getWindow(),true);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        initTitleBar();
        initView();
    }

    private void initTitleBar(){

        TextView mReturnButton = findViewById(R.id.bt_return);

        mReturnButton.setOnClickListener(v -> finish());
    }

    private void initView(){

        ImageView mIconView = findViewById(R.id.user_icon) ;

        if(SPUtils.getInstance().getInt("USER_SEX")== ConstValue.USER_MALE){
            mIconView.setImageResource(R.drawable.icon_man);
        }
        else if (SPUtils.getInstance().getInt("USER_SEX")== ConstValue.USER_FEMALE){
            mIconView.setImageResource(R.drawable.icon_female);
        }
        else {
            mIconView.setImageResource(R.drawable.icon_default);
        }


        // 有效期
        TextView mEffective =  findViewById(R.id.expired_date) ;

        // An empty expiry date is shown as empty text with no label. Otherwise the string_expired
        // label is placed in front of the date.
        if (SPUtils.getInstance().getString("USER_EXPIRE_DATE").equals("")){
            mEffective.setText(SPUtils.getInstance().getString("USER_EXPIRE_DATE"));
        }
        else
            mEffective.setText((getString(R.string.string_expired) +
                    SPUtils.getInstance().getString("USER_EXPIRE_DATE")));


        TextView mCompanyView = findViewById(R.id.company_name);
        mCompanyView.setText(SPUtils.getInstance().getString("COMPANY_NAME"));

        TextView mAccountView = findViewById(R.id.user_account);
        mAccountView.setText(SPUtils.getInstance().getString("USER_NAME"));

        TextView mGroupView = findViewById(R.id.user_group);
        mGroupView.setText(SPUtils.getInstance().getString("USER_GROUP"));

        Button mLoginOut = findViewById(R.id.login_out);
        // Logout goes through the confirmation dialog first, never straight to the request.
        mLoginOut.setOnClickListener(v -> AlertUser());

    }


    // 填充请求数据
    private void getUnbindBean(){

        // A fresh bean is built on each call. It carries this device's id, the fixed function code
        // and the platform name.
        mUnbindbean = new UnbindBean();

        String deviceId = ConstValue.getDeviceId(this);

        mUnbindbean.setHardware(deviceId);
        mUnbindbean.setFunctionCode("aom");
        mUnbindbean.setPlatform("Android");
    }

    // 用户下机
    private void userUnbind(){

        // The bean is turned into JSON with Gson and parsed back into a JsonObject, which becomes
        // the request body. mUnbindbean must already be filled, which UnBindUser ensures.
        Api.call().UserUnbind(new JsonParser().parse(
                GsonUtils.toJson(mUnbindbean)).getAsJsonObject()).enqueue(new Callback<UnbindResp>() {
            @Override
            public void onResponse(Call<UnbindResp> call, Response<UnbindResp> response) {

                if (response.isSuccessful() && response.body() != null){

                    LoginOut();
                }
            }

            @Override
            public void onFailure(Call<UnbindResp> call, Throwable t) {

                LoginOut();
            }
        });
    }


    // 用户下机
    private void UnBindUser(){

        // This order is required: userUnbind reads mUnbindbean, which stays null until
        // getUnbindBean runs.
        getUnbindBean();

        userUnbind();
    }


    // 退出登录
    private void LoginOut(){

        // Both tokens are blanked, so the next launch of MainActivity sees an empty USER_TOKEN and
        // opens HintActivity.
        SPUtils.getInstance().put("USER_TOKEN", "");
        SPUtils.getInstance().put("USER_REFRESH_TOKEN", "");

        Intent goLogin = new Intent(this, TestLogin.class);
        // NEW_TASK together with CLEAR_TASK finishes every activity in the current task, so Back
        // from the login screen cannot reach the signed-in screens.
        goLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(goLogin);
    }


    private void AlertUser() {

        new MyAlertDialog(this).init()
                .setMsg(getString(R.string.login_out_alert))
                .setNegativeButton(getString(R.string.button_cancel), view -> {
                })
                .setPositiveButton(getString(R.string.button_ok), view -> {
                    UnBindUser();
                }).show();

    }
}
