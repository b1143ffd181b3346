/*
 * Builds the Retrofit proxy for IApi and an OkHttp interceptor that adds a bearer token to
 * outgoing requests once a token is set. init must run before call(), which otherwise returns
 * null. On a 401 the interceptor first tries the refresh endpoint, then a fresh login from stored
 * values, and retries the original request with the new token. If both fail, or on a 404, it
 * clears the token and opens the TestLogin screen. The proxy, the token and the login bean are
 * static fields shared by all callers and by the interceptor itself.
 */
package com.dravoro.app.dreye.quiz.enterprise.api;

import android.content.Intent;
import android.util.Log;

import com.dravoro.app.dreye.quiz.enterprise.ConstValue;
import com.dravoro.app.dreye.quiz.enterprise.TestAPP;
import com.dravoro.app.dreye.quiz.enterprise.TestLogin;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.LoginBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.LoginResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.RefreshResp;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonParser;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Api {
    /**
     * Proxy created by init; the interceptor also calls through it for refresh and login, so those
     * calls pass through the same interceptor again.
     */
    private static IApi iApi;
    /**
     * Access token read by the interceptor on each request; while it is null, requests go out
     * without an Authorization header.
     */
    private static String token;
    /**
     * Rebuilt by getLoginBean just before each automatic re-login in the interceptor.
     */
    private static LoginBean loginBean;

    /**
     * A new OkHttpClient and interceptor are built on each call, so calling init again replaces
     * the whole proxy.
     */
    public static void init() {
        try {
            iApi = new Retrofit.Builder()
                    .baseUrl(ConstValue.getBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(genericClient())
                    .build()
                    .create(IApi.class);
        } catch (Exception e) {
            // If the builder rejects the base URL (Retrofit needs an absolute URL ending in '/'),
            // the error is only logged and iApi keeps its earlier value, null on the first call.
            Log.e("Illegal URL:", e.toString());
        }
    }

    public static OkHttpClient genericClient() {
        return new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request()
                            .newBuilder()
                            .addHeader("content-type", "\"application/json\"")
                            .build();
                    // The base URL is read again on every request, so requests go out unsigned
                    // whenever it equals this address, even if a token is set.
                    if (ConstValue.getBaseUrl().equals("https://service.example")) {
                        return chain.proceed(request);
                    } else if (token == null) {//没有登录
                        return chain.proceed(request);
                    }
                    Request request2;
                    boolean refreshing;
                    // Any URL containing "refresh" is sent with the stored refresh token instead
                    // of the access token. The refreshing flag, local to this call, keeps a 401 on
                    // that call from starting another refresh inside itself.
                    if (request.url().toString().contains("refresh")) {
                        request2 = request.newBuilder().header("Authorization", "Bearer " + SPUtils.getInstance().getString("USER_REFRESH_TOKEN")).build();
                        refreshing = true;
                    } else {
                        request2 = request.newBuilder().header("Authorization", "Bearer " + token).build();//修改请求头后发送给网站服务器
                        refreshing = false;
                    }

                    // First attempt; this response is returned unchanged when the 401 handling
                    // cannot get a new token.
                    Response response = chain.proceed(request2);//response为网站服务器响应消息
                    if (response.code() == 401 && !refreshing) {//token过期错误
                        {
                            // This synchronous call runs through this same interceptor: its URL
                            // contains "refresh", so it carries the refresh token and refreshing
                            // is true, which stops a 401 on it from re-entering this block.
                            retrofit2.Response<RefreshResp> refreshResponse = Api.call().RefreshUserToken().execute();
                            if (refreshResponse.isSuccessful() && refreshResponse.body() != null) {
                                RefreshResp data = refreshResponse.body();
                                // The new access token is kept in memory and also persisted as
                                // USER_TOKEN.
                                Api.setToken(data.getAccessToken());
                                SPUtils.getInstance().put("USER_TOKEN", data.getAccessToken());
                                // Built from the original request so only the Authorization header
                                // changes; the 401 body is closed to release its connection before
                                // the retry.
                                Request newRequest = request.newBuilder().header("Authorization", "Bearer " + token).build();//修改请求头后发送给网站服务器
                                response.body().close();
                                return chain.proceed(newRequest);
                            } else {
                                // Clearing the token makes the login call below take the token ==
                                // null branch, so it is sent without an Authorization header.
                                Api.setToken(null);
                                getLoginBean();
                                // UserLogin takes a JsonObject, so the bean goes through Gson to
                                // JSON text and back into a tree.
                                retrofit2.Response<LoginResp> loginResponse = Api.call().UserLogin(new JsonParser().parse(GsonUtils.toJson(loginBean)).getAsJsonObject()).execute();
                                if (loginResponse.isSuccessful() && loginResponse.body() != null) {
                                    TestAPP.setUserInfo(loginResponse.body());
                                    Api.setToken(loginResponse.body().getAccessToken());
                                    SPUtils.getInstance().put("KEY_USER_LOGIN_IN_TIME", System.currentTimeMillis());
                                    SPUtils.getInstance().put("KEY_USER_NET_ERROR_TIME", 0);
                                    Request newRequest = request.newBuilder().header("Authorization", "Bearer " + token).build();//修改请求头后发送给网站服务器
                                    response.body().close();
                                    return chain.proceed(newRequest);
                                } else {
                                    // Any exception while opening TestLogin is swallowed; control
                                    // then falls through and the original 401 response is
                                    // returned.
                                    try {
                                        Api.setToken(null);
                                        Intent intent = new Intent(ActivityUtils.getTopActivity(), TestLogin.class);
                                        ActivityUtils.startActivity(intent);
                                        ActivityUtils.getTopActivity().finish();
                                    } catch (Exception e) {

                                    }
                                }
                            }
                        }
                    } else if (response.code() == 404) {
                        // A 404 on any request that gets this far, a refresh call included, clears
                        // the token and opens TestLogin, yet the 404 response is still returned to
                        // the caller.
                        try {
                            Api.setToken(null);
                            Intent intent = new Intent(ActivityUtils.getTopActivity(), TestLogin.class);
                            ActivityUtils.startActivity(intent);
                            ActivityUtils.getTopActivity().finish();
                        } catch (Exception e) {

                        }
                    }
                    // Returns the first response for every code not retried above.
                    return response;
                })
                .build();
    }

    /**
     * Fills loginBean from the company code and user name saved in SPUtils, plus the device id and
     * system model.
     */
    private static void getLoginBean() {
        loginBean = new LoginBean();
        loginBean.setCompanyCode(SPUtils.getInstance().getString("COMPANY_CODE"));
        loginBean.setUserName(SPUtils.getInstance().getString("USER_NAME"));
        loginBean.setPassWord("");
        String hardware = ConstValue.getDeviceId(TestAPP.getContext());
        loginBean.setHardware(hardware);
        loginBean.setFunctionCode("aom");
        loginBean.setPlatform("Android");
        loginBean.setDeviceInfo(TestLogin.SystemUtil.getSystemModel());
    }

    public static IApi call() {
        return iApi;
    }

    public static String getToken() {
        return token;
    }

    /**
     * Changes only the in-memory token; nothing is written to SPUtils here.
     */
    public static void setToken(String token) {
        Api.token = token;
    }

}
