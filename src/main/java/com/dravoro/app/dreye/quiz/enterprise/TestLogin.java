/*
 * Signs a user in from a form of company code, user name, password and an optional server address,
 * then routes the user by group membership. A tap on the login button first picks the server base
 * address: the typed one if it parses as an HTTP URL, otherwise the built-in default. It then
 * checks the fields and the network, builds mLoginBean and posts it. A successful login stores the
 * response and token, then asks for the user's groups. With groups it saves their names and opens
 * HomeActivity; without them it fetches the company's groups and opens GroupsSelect, or
 * HomeActivity if that list is empty too. The QR button fills the address field from a scanned
 * code once the camera permission is held.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.LoginBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.LoginErrorResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.LoginResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.UserGroupsResp;
import com.dravoro.app.dreye.quiz.enterprise.dialog.MyAlertDialog;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TestLogin extends Activity {


    private static final String CHANGE_PASSWORD = "quiz";
    private static final String CHANGE_TO_FORMAL = "changeserverformal";
    private static final String CHANGE_TO_BETA = "changeserverbeta";
    /**
     * Request code passed to startActivityForResult for the scanner; onActivityResult acts on this
     * value only.
     */
    private static final int QR_REQUEST_CODE = 0x6f;
    /**
     * Request code for the camera permission prompt, kept distinct from the scan code so
     * onRequestPermissionsResult can tell the two apart.
     */
    private static final int QR_REQUEST_OPEN_CAMERA = 0x70;
    private EditText txt_enterprise;
    private EditText txt_user;
    private EditText txt_password;
    private EditText txt_url;
    /**
     * Request body built by getLoginBean; toLogin serializes whatever it holds, so getLoginBean
     * has to run first.
     */
    private LoginBean mLoginBean;
    /**
     * Progress dialog created anew on each login attempt. Failure paths and onStop dismiss it,
     * while success paths leave it up until the next screen starts.
     */
    private LoadingDialog mLoading;
    /**
     * Selector values for switchBaseUrl: 1 uses the address typed by the user, while 0 (or any
     * other value) restores the default server.
     */
    public static int ENTERPRISE_URL = 1;
    public static int BASE_SERVER_URL = 0;
    /**
     * User name read from the form at the moment login was tapped.
     */
    private String mUserName;

    /**
     * Runtime permissions the QR scanner needs; checkCameraPermission returns the subset not yet
     * granted.
     */
    private static String[] permissions = new String[]{
            Manifest.permission.CAMERA
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.test_login);

        //浅色状态栏和导航栏
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        // The light-bar flags make the system bar icons dark so they stay visible over a light
        // layout.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        initView();
        ZXingLibrary.initDisplayOpinion(this);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing here keeps the dialog from outliving the visible activity, for instance once
        // HomeActivity or GroupsSelect has been started.
        if (mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        txt_enterprise = findViewById(R.id.login_enterprise_code);
        txt_user = findViewById(R.id.login_user);
        txt_password = findViewById(R.id.login_password);
        txt_url = findViewById(R.id.login_url);

        //登录按钮监听点击
        Button btn_login = findViewById(R.id.button_login);
        // Field values are read at tap time. An empty address field means the default server. A
        // non-empty one must parse as an HTTP URL, or an alert is shown and no request is sent.
        btn_login.setOnClickListener(v -> {
            String password;
            mUserName = txt_user.getText().toString();
            password = txt_password.getText().toString();
            //判断是否替换BaseUrl
            if (txt_url.getText().toString().equals("")) {
                //输入框为空->默认云环境
                switchBaseUrl(BASE_SERVER_URL);
                // switchBaseUrl runs before userLogin so the base URL is already updated when
                // toLogin calls Api.call().
                userLogin(TestLogin.this, mUserName, password);
            } else {
                //输入框不为空->替换BaseUrl
                //判断输入的是否为url或ip
                if (!isHttpUrl(txt_url.getText().toString())) {
                    new MyAlertDialog(TestLogin.this).init().setMsg(getString(R.string.server_url_error))
                            .setPositiveButton(getString(R.string.button_ok), v1 -> {}).show();
                } else {
                    //执行登录
                    switchBaseUrl(ENTERPRISE_URL);
                    userLogin(TestLogin.this, mUserName, password);
                }
            }
        });

        ImageButton bt_QR = findViewById(R.id.bt_qr);
        bt_QR.setOnClickListener(v -> {
            // 权限可用后操作
            initCameraPermission();
        });
    }

    /**
     * Rewrites and persists the base URL and reinitializes Api only when the value actually
     * differs, so repeated logins to the same server keep the current setup.
     */
    private void switchBaseUrl(int urlType) {
        //判断BaseUrl是否发生改变
        if (urlType == ENTERPRISE_URL) {
            //读取URL输入框内容，判断BaseUrl是否有发生改变
            if (!ConstValue.getBaseUrl().equals(txt_url.getText().toString())) {
                //替换BaseUrl
                ConstValue.setBaseUrl(txt_url.getText().toString());
                //保存到SharedPreferences
                ConstValue.saveBaseUrl(txt_url.getText().toString());
                Api.init();
            }

        } else {
            //重设BaseUrl为云环境url
            if (!ConstValue.getBaseUrl().equals("https://equiz.example/")) {
                //替换BaseUrl
                ConstValue.setBaseUrl("https://equiz.example/");
                //保存到SharedPreferences
                ConstValue.saveBaseUrl("https://equiz.example/");
                Api.init();
            }
        }
    }

    private void initCameraPermission() {
        // An empty array means every listed permission is already granted, so the scanner opens at
        // once; otherwise only the missing ones are requested.
        String[] permissionArray = checkCameraPermission(this);
        if (permissionArray.length == 0) {
            //已授权，直接进行相应的业务操作
            scanQRCode();
        } else {
            //再次申请权限
            ActivityCompat.requestPermissions(this, permissionArray, QR_REQUEST_OPEN_CAMERA);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request code is handled; a denial leaves the screen as it was.
        switch (requestCode) {
            case QR_REQUEST_OPEN_CAMERA://扫码相关
                // The requested list can only contain CAMERA, so index 0 is its result; an empty
                // results array is ignored.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanQRCode();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 权限可用后二维码操作
     */
    private void scanQRCode() {
        Intent intent = new Intent(this, CaptureActivity.class);
        this.startActivityForResult(intent, QR_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // A scan result only fills the address field; the user still has to tap login, which then
        // checks the text with isHttpUrl.
        switch (requestCode) {
            case QR_REQUEST_CODE://扫码相关
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        // A successful scan puts the decoded text into the server address field,
                        // and a failed decode shows a toast. A null intent, such as a cancelled
                        // scan, is only logged.
                        if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
                            String url = bundle.getString(CodeUtils.RESULT_STRING);
                            txt_url.setText(url);
                        } else if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_FAILED) {
                            Toast.makeText(this, "QR code failure", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Log.d("QRScan", "扫码失败或放弃");
                }

                break;
        }
    }

    public boolean isHttpUrl(String uri) {
        // OkHttp's HttpUrl.parse returns null for anything that is not a well-formed http or https
        // URL, so a bare host name without a scheme is rejected.
        return HttpUrl.parse(uri) != null;
    }
    /**
     * Static so it works with any Context; returns the entries of permissions that are currently
     * denied, in list order, as an array that may be empty.
     */
    public static String[] checkCameraPermission(Context mContext) {
        List<String> permissionList = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_DENIED) {
                permissionList.add(permission);
            }
        }
        String[] permissionsArray = new String[permissionList.size()];
        permissionList.toArray(permissionsArray);
        return permissionsArray;
    }

    /**
     * Checks run in order: company code (trimmed), user name, password, then network availability.
     * The first failing check shows its own alert and stops; only the company code is trimmed, so
     * user name and password are taken exactly as typed.
     */
    private void userLogin(Context mContext, String user, String password) {
        String company = txt_enterprise.getText().toString().trim();

        if (company.length() <= 0) {
            new MyAlertDialog(TestLogin.this)
                    .init()
                    .setMsg(getString(R.string.enterprise_code_null))
                    .setPositiveButton(getString(R.string.button_ok), v -> {})
                    .show();
        } else {
            if (user == null || user.length() <= 0) {
                new MyAlertDialog(TestLogin.this)
                        .init()
                        .setMsg(getString(R.string.please_input_username))
                        .setPositiveButton(getString(R.string.button_ok), v -> {})
                        .show();
            } else if (password == null || password.length() <= 0) {
                new MyAlertDialog(TestLogin.this)
                        .init()
                        .setMsg(getString(R.string.please_input_password))
                        .setPositiveButton(getString(R.string.button_ok), v -> {})
                        .show();
            } else if (ConstValue.isNetworkAvailable(mContext)) {
                //显示进度提示框
                mLoading = new LoadingDialog(this);
                if (!mLoading.isShowing()) {
                    mLoading.show();
                }
                // getLoginBean has to precede toLogin, which reads mLoginBean.
                getLoginBean(company, user, password);
                toLogin();
            } else {
                new MyAlertDialog(TestLogin.this)
                        .init()
                        .setMsg(getString(R.string.net_error))
                        .setPositiveButton(getString(R.string.button_ok), v -> {})
                        .show();
            }
        }
    }

    /**
     * Called only after a successful login. Stores the company code and user name as the form
     * fields hold them now, removes any stored password entry, and records the login time in
     * milliseconds since the epoch.
     */
    private void saveUserInfo() {
        SPUtils.getInstance().put("COMPANY_CODE", txt_enterprise.getText().toString());
        SPUtils.getInstance().put("USER_NAME", txt_user.getText().toString());
        // the password is not kept on the device: a re-login sends the bound device instead
        SPUtils.getInstance().remove("USER_PW");
        //存储用户登录的时间
        SPUtils.getInstance().put("KEY_USER_LOGIN_IN_TIME", System.currentTimeMillis());
    }

    private void toLogin() {
        //生成对应的JSON数据
        JsonParser parser = new JsonParser();  //创建JSON解析器
        // The bean is turned into JSON text and reparsed into a JsonObject because UserLogin takes
        // a JsonObject body.
        JsonObject object = parser.parse(GsonUtils.toJson(mLoginBean)).getAsJsonObject();  //创建JsonObject对象

        Call<LoginResp> call = Api.call().UserLogin(object);
        // enqueue sends the request asynchronously; Retrofit on Android delivers these callbacks
        // on the main thread, so they can touch dialogs directly.
        call.enqueue(new Callback<LoginResp>() {

            @Override
            public void onResponse(@NonNull Call<LoginResp> call, @NonNull Response<LoginResp> response) {
                if (response.isSuccessful() && response.body() != null) {
                    //获取返回的数据
                    LoginResp loginResp = response.body();
                    // The response is stored in the app-wide holder before the token is set and
                    // the groups are requested.
                    TestAPP.setUserInfo(loginResp);
                    //保存用户信息
                    saveUserInfo();
                    // The access token is handed to Api before toNext issues the group requests.
                    Api.setToken(loginResp.getAccessToken());

                    toNext();

                } else {
                    if (mLoading != null && mLoading.isShowing()) {
                        mLoading.dismiss();
                    }
                    String code = "";
                    // Only a 403 body is parsed for a status code. Other HTTP errors, or a 403
                    // whose body cannot be read or parsed, reach LoginFail with an empty code and
                    // show the generic message.
                    if (response.code() == 403) {
                        String jsonData = null;
                        LoginErrorResp loginErrorResp = null;
                        try {
                            jsonData = response.errorBody().string();
                            loginErrorResp = GsonUtils.fromJson(jsonData, LoginErrorResp.class);
                        } catch (IOException | JsonParseException e) {
                            e.printStackTrace();
                        }
                        if (loginErrorResp != null && loginErrorResp.getStatus() != null)
                            code = loginErrorResp.getStatus();
                    }

                    LoginFail(code);
                }
            }

            @Override
            public void onFailure(@NonNull Call<LoginResp> call, @NonNull Throwable t) {
                if (mLoading != null && mLoading.isShowing()) {
                    mLoading.dismiss();
                }
                // Network or conversion failures show the exception's toString text as the
                // message.
                new MyAlertDialog(TestLogin.this)
                        .init()
                        .setMsg(t.toString())
                        .setPositiveButton(getString(R.string.button_ok), v -> {})
                        .show();
            }
        });
    }

    /**
     * Keeps the progress dialog up across the group lookups that follow.
     */
    private void toNext() {
        if (!mLoading.isShowing()) {
            mLoading.show();
        }
        //获取小组信息，如果有，转到Home，如果没有，获取公司小组
        toGetUserGroups();
    }

    /**
     * Passes the company groups as JSON in the COMPANY_GROUPS extra. The flags clear the task, so
     * this login screen is removed from the back stack.
     */
    private void toSetUserGroup(UserGroupsResp companyGroupResp) {
        //切换到小组设定画面
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(this, GroupsSelect.class);
        intent.putExtra("COMPANY_GROUPS", GsonUtils.toJson(companyGroupResp.getData()));
        startActivity(intent);
    }

    private void toGetCompanyGroups() {
        Call<UserGroupsResp> call = Api.call().getCompanyGroups();
        call.enqueue(new Callback<UserGroupsResp>() {

            @Override
            public void onResponse(@NonNull Call<UserGroupsResp> call, @NonNull Response<UserGroupsResp> response) {
                if (response.isSuccessful() && response.body() != null) {
                    //获取返回的数据
                    UserGroupsResp companyGroupResp = response.body();
                    // A non-empty company group list leads to group selection; an empty one stores
                    // an empty USER_GROUP and goes home.
                    if (companyGroupResp.getData().getGroups().size() > 0) {
                        toSetUserGroup(companyGroupResp);
                    } else {
                        //切换到Home,小组为空
                        SPUtils.getInstance().put("USER_GROUP", "");
                        toHomePage();
                    }
                } else {
                    if (mLoading != null && mLoading.isShowing()) {
                        mLoading.dismiss();
                    }
                    LoginFail("");
                }
            }

            @Override
            public void onFailure(@NonNull Call<UserGroupsResp> call, @NonNull Throwable t) {
                if (mLoading != null && mLoading.isShowing()) {
                    mLoading.dismiss();
                }
                new MyAlertDialog(TestLogin.this)
                        .init()
                        .setMsg(t.toString())
                        .setPositiveButton(getString(R.string.button_ok), v -> {})
                        .show();
            }
        });
    }

    /**
     * First request after login: whether the user already has groups decides the route.
     */
    private void toGetUserGroups() {
        Call<UserGroupsResp> call = Api.call().getUserGroups();
        call.enqueue(new Callback<UserGroupsResp>() {

            @Override
            public void onResponse(@NonNull Call<UserGroupsResp> call, @NonNull Response<UserGroupsResp> response) {
                if (response.isSuccessful() && response.body() != null) {
                    //获取返回的数据
                    UserGroupsResp userGroupResp = response.body();
                    // Assigned groups are saved and the user goes straight home; with none, the
                    // company's groups are fetched instead.
                    if (userGroupResp.getData().getGroups().size() > 0) {
                        //用户有分配到小组
                        saveUserGroup(userGroupResp.getData().getGroups());
                        toHomePage();

                    } else {
                        //用户没有分配到小组
                        toGetCompanyGroups();
                    }
                } else {
                    if (mLoading != null && mLoading.isShowing()) {
                        mLoading.dismiss();
                    }
                    LoginFail("");
                }
            }

            @Override
            public void onFailure(@NonNull Call<UserGroupsResp> call, @NonNull Throwable t) {
                if (mLoading != null && mLoading.isShowing()) {
                    mLoading.dismiss();
                }
                new MyAlertDialog(TestLogin.this)
                        .init()
                        .setMsg(t.toString())
                        .setPositiveButton(getString(R.string.button_ok), v -> {})
                        .show();
            }
        });
    }

    private void toHomePage() {
        Intent intent = new Intent();
        // 清空原有任务栈，在新任务中启动Home
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(this, HomeActivity.class);
        startActivity(intent);
    }

    /**
     * Joins group names with commas and no spaces. For example, names A, B and C become "A,B,C", a
     * single group gives its name alone, and an empty list gives an empty string.
     */
    private void saveUserGroup(List<UserGroupsResp.DataBean.GroupBean> groups) {
        String group = "";
        for (int i = 0; i < groups.size(); i++) {
            if (i > 0) {
                group = group.concat(",");
            }
            group = group.concat(groups.get(i).getName());
        }
        SPUtils.getInstance().put("USER_GROUP", group);
    }

    /**
     * Maps the four known server status codes to localized messages. Any other code, including the
     * empty string, shows the plain "error!" text; errorCode must not be null.
     */
    private void LoginFail(String errorCode) {

        String msg = "error!";
        if (errorCode.equals("FA0011")) {
            msg = getString(R.string.error_fa0011);
        } else if (errorCode.equals("FA0012")) {
            msg = getString(R.string.error_fa0012);
        } else if (errorCode.equals("FA0016")) {
            msg = getString(R.string.error_fa0016);
        } else if (errorCode.equals("FA0017")) {
            msg = getString(R.string.error_fa0017);
        }

        new MyAlertDialog(TestLogin.this)
                .init()
                .setMsg(msg)
                .setPositiveButton(getString(R.string.button_ok), v -> {})
                .show();
    }

    /**
     * Fills a new LoginBean from the form values, plus the device id, fixed function code and
     * platform strings, and the device model from Build.MODEL.
     */
    private void getLoginBean(String company, String user, String password) {
        mLoginBean = new LoginBean();

        mLoginBean.setCompanyCode(company);
        mLoginBean.setUserName(user);
        mLoginBean.setPassWord(password);
        String ID = ConstValue.getDeviceId(this);
        mLoginBean.setHardware(ID);
        mLoginBean.setFunctionCode("aom");
        mLoginBean.setPlatform("Android");
        mLoginBean.setDeviceInfo(SystemUtil.getSystemModel());
    }

    /**
     * Static helpers around Locale and android.os.Build; getLoginBean takes the device model from
     * here.
     */
    public static class SystemUtil {


        public static String getSystemLanguage() {
            return Locale.getDefault().getLanguage();
        }


        public static Locale[] getSystemLanguageList() {
            // Returns every locale the runtime supports, not only those the user selected.
            return Locale.getAvailableLocales();
        }


        public static String getSystemVersion() {
            // User-visible Android release string, not the numeric API level.
            return Build.VERSION.RELEASE;
        }

        public static String getSystemModel() {
            return Build.MODEL;
        }


        public static String getDeviceBrand() {
            return Build.BRAND;
        }
    }
}
