/*
 * Robolectric tests that drive the account screens as a user does, using AppTestBase helpers
 * against the shared test servers, which are reset before each test. They cover QR scanning with
 * its camera permission, choosing a group on the wheel, the profile screen with log-out, and
 * recovering an expired token through refresh or a fresh login. They also cover the register
 * form's outcomes and input checks. Most tests log in first, then assert on saved SPUtils keys and
 * on what the quiz server recorded.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.blankj.utilcode.util.SPUtils;
import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.UserDegreeResp;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import retrofit2.Response;

/** QR scan, group choice, profile and log out, token recovery, register. */
public class AccountTest extends AppTestBase {

    @Test
    public void qrScanAsksForTheCameraThenFillsTheUrlOrReportsFailure() {
        // setup() takes the activity through create, start and resume, so its click handlers are
        // wired.
        TestLogin login = Robolectric.buildActivity(TestLogin.class).setup().get();
        login.findViewById(R.id.bt_qr).performClick();
        // Robolectric records the permission request, and also reports it as a started activity
        // with the request-permissions action, which the next assertion checks.
        ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(login).getNextStartedActivity().getAction());

        // Granting in the shadow application and then calling onRequestPermissionsResult by hand
        // replays what the system does after the user accepts. The screen is expected to answer by
        // starting the scanner for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadowOf(login).getNextStartedActivityForResult();
        assertOpens(CaptureActivity.class, scan.intent);

        // the camera stand-in answers a failed scan
        CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // The scanner activity is built from the very intent the login screen sent. Its result
        // code and intent are handed back, and the login screen treats them as a failed scan and
        // shows a toast.
        shadowOf(login).receiveResult(scan.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertEquals("QR code failure", ShadowToast.getTextOfLatestToast());

        // With the camera permission now held, the second click is expected to start the scanner
        // straight away, so the test reads that request directly.
        login.findViewById(R.id.bt_qr).performClick();
        scan = shadowOf(login).getNextStartedActivityForResult();
        // A success type plus the scanned text is what the login screen copies into its URL field.
        Intent found = new Intent().putExtra(CodeUtils.RESULT_TYPE, CodeUtils.RESULT_SUCCESS)
                .putExtra(CodeUtils.RESULT_STRING, servers.plainUrl());
        shadowOf(login).receiveResult(scan.intent, Activity.RESULT_OK, found);
        assertEquals(servers.plainUrl(), text(login, R.id.login_url));
    }

    @Test
    public void theWheelChoiceIsSentSavedAndHomeOpens() {
        // For this account, logging in is expected to lead to GroupsSelect, which open() then
        // starts.
        GroupsSelect groups = open(logIn("NEWCO", "dora", "pw-dora"));
        // Back is consumed (onKeyDown returns true) and the screen stays open, so the user cannot
        // skip choosing a group.
        assertTrue(groups.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(groups.isFinishing());
        View wheel = groups.findViewById(R.id.groups_wheel);
        // An upward drag of 55 × 1.3 = 71.5 px, which the test expects to leave the wheel on the
        // group with id 4.
        drag(wheel, 200, 200 - 55 * 1.3f);
        groups.findViewById(R.id.go_next).performClick();
        assertOpens(HomeActivity.class, nextStarted(groups));
        // The chosen name is saved locally, and the server holds the id for user 201.
        assertEquals("Logistics", SPUtils.getInstance().getString("USER_GROUP"));
        assertEquals(Arrays.asList(4), servers.quiz.groupsOf("201"));
    }

    /**
     * Sends down, one move and up through dispatchTouchEvent, so the view's own touch handling
     * runs. All three events are at x = 50 and span 100 ms. For the drag above the move lands at
     * the midpoint, (200 + 128.5) / 2 = 164.25.
     */
    static void drag(View v, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    @Test
    public void profileShowsTheUserAndOkLogsOut() {
        logIn("DRV", "amy", "pw-amy");
        // Set after login but before the screen opens, so the screen reads it and picks the female
        // icon.
        SPUtils.getInstance().put("USER_SEX", ConstValue.USER_FEMALE);
        PersonalCenter center = Robolectric.buildActivity(PersonalCenter.class).setup().get();
        assertEquals("amy", text(center, R.id.user_account));
        assertEquals("Dravoro Trading", text(center, R.id.company_name));
        assertEquals("Sales", text(center, R.id.user_group));
        // With no expiry saved, the field stays empty, without the prefix that the next test
        // expects.
        assertEquals("", text(center, R.id.expired_date));
        assertEquals(R.drawable.icon_female, shadowOf(((android.widget.ImageView) center.findViewById(R.id.user_icon)).getDrawable()).getCreatedFromResId());

        center.findViewById(R.id.login_out).performClick();
        assertEquals(center.getString(R.string.login_out_alert), dialogMessage());
        // The negative button only closes the dialog: nothing starts and the user id is still
        // saved.
        pressDialogButton(R.id.btn_neg);
        assertNull(shadowOf(center).getNextStartedActivity());
        assertEquals("101", SPUtils.getInstance().getString("USER_ID"));

        center.findViewById(R.id.login_out).performClick();
        dialogMessage();
        // The positive button logs out. The login screen opens and both tokens are saved as empty
        // strings; the "unset" default tells an empty value from a removed key. The server also no
        // longer holds a bound device for the user.
        pressDialogButton(R.id.btn_pos);
        assertOpens(TestLogin.class, nextStarted(center));
        assertEquals("", SPUtils.getInstance().getString("USER_TOKEN", "unset"));
        assertEquals("", SPUtils.getInstance().getString("USER_REFRESH_TOKEN", "unset"));
        assertNull(servers.quiz.boundDevice("101"));
    }

    @Test
    public void profileShowsTheExpiryWithItsPrefix() {
        // No login in this test: only the expiry is saved before the screen opens.
        SPUtils.getInstance().put("USER_EXPIRE_DATE", "2027-12-31");
        PersonalCenter center = Robolectric.buildActivity(PersonalCenter.class).setup().get();
        assertEquals(center.getString(R.string.string_expired) + "2027-12-31", text(center, R.id.expired_date));
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallRetried() throws Exception {
        logIn("DRV", "amy", "pw-amy");
        String first = Api.getToken();
        // Invalidates the tokens on the server only, so the app still sends the old one.
        servers.quiz.expireAccessTokens();
        // One execute() succeeds, so the client must have refreshed the token and retried within
        // the same call. The new token is then both in memory and in USER_TOKEN.
        Response<UserDegreeResp> r = Api.call().getUserDegree().execute();
        assertTrue(r.isSuccessful());
        assertNotEquals(first, Api.getToken());
        assertEquals(Api.getToken(), SPUtils.getInstance().getString("USER_TOKEN"));
    }

    @Test
    public void aRefusedRefreshLogsInAgainWithTheBoundDevice() throws Exception {
        logIn("DRV", "amy", "pw-amy");
        String first = Api.getToken();
        servers.quiz.expireAccessTokens();
        // With refresh refused too, the client is expected to log in again as the device bound at
        // login. The call still succeeds and the saved user id stays the same.
        servers.quiz.forgetRefreshTokens();
        Response<UserDegreeResp> r = Api.call().getUserDegree().execute();
        assertTrue(r.isSuccessful());
        assertNotEquals(first, Api.getToken());
        assertEquals("101", SPUtils.getInstance().getString("USER_ID"));
    }

    @Test
    public void whenRefreshAndLoginFailTheLoginScreenOpens() throws Exception {
        logIn("DRV", "amy", "pw-amy");
        // logging in elsewhere binds amy to another device
        Api.call().UserLogin(new com.google.gson.JsonParser().parse(
                "{\"company_code\":\"DRV\",\"username\":\"amy\",\"password\":\"pw-amy\",\"hardware\":\"other-phone\"}")
                .getAsJsonObject()).execute();
        servers.quiz.expireAccessTokens();
        servers.quiz.forgetRefreshTokens();
        // Opened before the call so that a screen is on top for the app to start the login screen
        // from.
        TestAbout screen = Robolectric.buildActivity(TestAbout.class).setup().get();
        Response<UserDegreeResp> r = Api.call().getUserDegree().execute();
        // With refresh and re-login both failing, the 401 reaches the caller, the token is cleared
        // and the login screen opens.
        assertEquals(401, r.code());
        assertNull(Api.getToken());
        assertOpens(TestLogin.class, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aNotFoundAnswerOpensTheLoginScreen() throws Exception {
        logIn("DRV", "amy", "pw-amy");
        TestAbout screen = Robolectric.buildActivity(TestAbout.class).setup().get();
        // The test server answers this call with 404, which the app also treats as logged out.
        assertEquals(404, Api.call().getTestData("101", 1, 1).execute().code());
        assertNull(Api.getToken());
        assertOpens(TestLogin.class, shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Each call opens a new register screen, fills the three fields and presses register; the
     * caller then reads the dialog.
     */
    private static HamiRegister register(String email, String pw, String confirm) {
        HamiRegister reg = Robolectric.buildActivity(HamiRegister.class).setup().get();
        type(reg, R.id.register_email, email);
        type(reg, R.id.register_password, pw);
        type(reg, R.id.confirm_password, confirm);
        reg.findViewById(R.id.button_register).performClick();
        return reg;
    }

    @Test
    public void registerShowsEachOutcomeAndClosesOnOk() {
        // The outcomes follow the server's accounts: a new address succeeds, and OK closes the
        // screen.
        HamiRegister reg = register("new.user@example.com", "pw1", "pw1");
        assertEquals(reg.getString(R.string.register_true), dialogMessage());
        pressDialogButton(R.id.btn_pos);
        assertTrue(reg.isFinishing());
        // Registering the same address again yields the existing-user message.
        reg = register("new.user@example.com", "pw1", "pw1");
        assertEquals(reg.getString(R.string.register_old_user), dialogMessage());
        reg = register("idle@example.com", "secret2", "secret2");
        assertEquals(reg.getString(R.string.register_false), dialogMessage());
        // This address gives the FA0003 message, and its OK also closes the screen.
        reg = register("known@example.com", "other", "other");
        assertEquals(reg.getString(R.string.register_fa0003), dialogMessage());
        pressDialogButton(R.id.btn_pos);
        assertTrue(reg.isFinishing());
    }

    @Test
    public void aFailedRegisterReplyShowsTheError() throws Exception {
        // Only the register path gets a 500 with an empty body; the screen shows its generic error
        // and closes the loading dialog.
        failing(500, "", "api/v1/dreye_register");
        HamiRegister reg = register("new.user@example.com", "pw1", "pw1");
        assertEquals("error!", dialogMessage());
        assertFalse(loading(reg));
    }

    @Test
    public void registerChecksTheAddressAndTheConfirmation() {
        // The address format and length are checked before any request is sent.
        HamiRegister reg = register("not-an-address", "a", "a");
        assertEquals(reg.getString(R.string.email_error), dialogMessage());
        // 32 characters: one past the limit
        reg = register("abcdefghijklmnopqrstu@example.com".substring(1), "a", "a");
        assertEquals(reg.getString(R.string.email_error), dialogMessage());
        // Mismatched passwords give a password error, and OK here leaves the screen open, unlike
        // the success and FA0003 cases.
        reg = register("ok@example.com", "a", "b");
        assertEquals(reg.getString(R.string.password_error), dialogMessage());
        pressDialogButton(R.id.btn_pos);
        assertFalse(reg.isFinishing());
    }
}
