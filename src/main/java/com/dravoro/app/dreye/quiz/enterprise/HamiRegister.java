/*
 * Registers a new account by email and password. The register button reads the three input fields,
 * checks the email format and length, and requires the password and its confirmation to match and
 * be non-empty before calling toRegister. toRegister shows a loading dialog and posts a
 * DreyeRegisterBean. The reply is routed to RegisterOK or RegisterFail, which each show a dialog
 * whose OK button closes the activity. Input errors and network failures show dialogs that leave
 * the user on the form.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.DreyeRegisterBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.DreyeRegisterResp;
import com.dravoro.app.dreye.quiz.enterprise.dialog.MyAlertDialog;
import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HamiRegister extends Activity{

    private EditText txt_email;           //E-mail input box
    private EditText txt_password;        //Password input box
    private EditText confirm_password;    //Comfirm Password input box
    private String mUserEmail;            //E-mail Address
    private String mUserPassword;         //Password
    private LoadingDialog mLoading;
    public static Pattern emailPattern= Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hami_register);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        // 实现状态栏和导航栏图标颜色为暗色
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        initView();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Closes the loading dialog if the screen stops while a request is still pending.
        if(mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
        }
    }

    private void initView() {
        TextView backBtn =this.findViewById(R.id.bt_return);
        backBtn.setOnClickListener(v -> finish());

        Button loginBtn = this.findViewById(R.id.button_register);
        loginBtn.setOnClickListener(v ->
        {
            // The fields are looked up again on every click, and the member references are
            // assigned here rather than in initView.
            txt_email = this.findViewById(R.id.register_email);
            txt_password = this.findViewById(R.id.register_password);
            confirm_password = this.findViewById(R.id.confirm_password);
            mUserEmail = txt_email.getText().toString().trim();
            // Unlike the email, the password and its confirmation are compared and sent untrimmed,
            // so a leading or trailing space counts.
            String tmp = txt_password.getText().toString();
            String tmpConfirm = confirm_password.getText().toString();
            // The format and the 31-character limit are checked on the trimmed text, which is
            // what is sent. A 32-character address is rejected.
            if(isEmail(mUserEmail)&&mUserEmail.length()<=31)
            {
                // The two fields must match and must not be empty.
                if(!tmp.equals(tmpConfirm) || tmp.isEmpty())
                {
                    //add password confirm error
                    MyAlertDialog a = new MyAlertDialog(HamiRegister.this).init().setMsg(getString(R.string.password_error))
                            .setPositiveButton(getString(R.string.button_ok), (OnClickListener)-> {
                            });
                    a.show();
                }
                else
                {
                    // mUserEmail and mUserPassword must both be set before toRegister, which reads
                    // them from these fields.
                    mUserPassword = tmp;//add password
                    toRegister();
                }
            }
            else
            {
                //add E-mail Error
                MyAlertDialog a = new MyAlertDialog(HamiRegister.this).init().setMsg(getString(R.string.email_error))
                        .setPositiveButton(getString(R.string.button_ok), (OnClickListener)-> {
                        });
                a.show();
            }
        });
    }

    private void toRegister() {
        DreyeRegisterBean mDreyeRegisterBean = new DreyeRegisterBean();
        mDreyeRegisterBean.setEmail(mUserEmail);
        mDreyeRegisterBean.setPassword(mUserPassword);

        // A fresh dialog is created for each request, so the isShowing check guards only against a
        // dialog that shows itself on creation.
        mLoading = new LoadingDialog(this);
        if(!mLoading.isShowing()) {
            mLoading.show();
        }
        JsonParser jsonParser = new JsonParser();
        // The bean goes through a Gson round-trip so that the call receives a JsonObject body.
        JsonObject object = jsonParser.parse(GsonUtils.toJson(mDreyeRegisterBean)).getAsJsonObject();
        Call<DreyeRegisterResp> call = Api.call().UserRegister(object);
        call.enqueue(new Callback<DreyeRegisterResp>() {
            @Override
            public void onResponse(Call<DreyeRegisterResp> call, Response<DreyeRegisterResp> response) {
                // A non-2xx reply or an empty body closes the loading dialog and shows the error.
                if (response.isSuccessful() && (response.body() != null)) {
                    DreyeRegisterResp mDreyeRegisterResp = response.body();
                    // Only the status string "SUCCESS" counts as success; any other status goes to
                    // RegisterFail.
                    if(mDreyeRegisterResp.getData().getStatus().equals("SUCCESS"))
                    {
                        if(mLoading != null && mLoading.isShowing()) {
                            mLoading.dismiss();
                        }
                        // Active and newUser choose which success message RegisterOK shows.
                        RegisterOK(mDreyeRegisterResp.getData().getActive(), mDreyeRegisterResp.getData().getNewUser());//Register
                    }
                    else
                    {
                        if(mLoading != null && mLoading.isShowing()) {
                            mLoading.dismiss();
                        }
                        RegisterFail(mDreyeRegisterResp.getData().getStatus());
                    }
                }
                else
                {
                    if(mLoading != null && mLoading.isShowing()) {
                        mLoading.dismiss();
                    }
                    // An empty status falls through to the generic "error!" message in
                    // RegisterFail.
                    RegisterFail("");
                }
            }
            @Override
            public void onFailure(Call<DreyeRegisterResp> call, Throwable t) {
                // A network failure hides the loading dialog and shows the error.
                if(mLoading != null && mLoading.isShowing()) {
                    mLoading.dismiss();
                }
                // The message shown is the throwable's toString, and dismissing it keeps the form
                // open for another try.
                new MyAlertDialog(HamiRegister.this).init().setMsg(t.toString())
                        .setPositiveButton(getString(R.string.button_ok), (OnClickListener)-> {
                        }).show();
            }
        });
    }

    /**
     * If active and newUser are both true, the register_true message is shown. If active is true
     * and newUser is false, register_old_user is shown. If active is false, register_false is
     * shown regardless of newUser. OK then finishes the activity.
     */
    private void RegisterOK(boolean active, boolean newUser)
    {
        String title = "";
        if(active == true)
        {
            if(newUser == true)
                title = getString(R.string.register_true);
            else
                title = getString(R.string.register_old_user);
        }
        else
            title = getString(R.string.register_false);

        MyAlertDialog mDialog = new MyAlertDialog(HamiRegister.this).init()
                .setMsg(title).setPositiveButton(getString(R.string.button_ok), (OnClickListener)-> {
                    finish();
                });
        mDialog.show();

    }

    private void RegisterFail(String status)
    {
        String title ="";
        // Only "FA0003" has its own message; any other status, including the empty one from a
        // failed reply, shows "error!".
        if(status.equals("FA0003"))
            title = getString(R.string.register_fa0003);
        else
            title = "error!";

        MyAlertDialog mDialog = new MyAlertDialog(HamiRegister.this).init()
                .setMsg(title).setPositiveButton(getString(R.string.button_ok), (OnClickListener)-> {
                    finish();
                });
        mDialog.show();

    }

    public static boolean isEmail(String email){
        // Null or empty input returns false before matching. matches() then requires the whole
        // string, not just a substring, to fit the pattern.
        if (null==email || "".equals(email)) return false;
        Matcher m = emailPattern.matcher(email);
        return m.matches();
    }
}
