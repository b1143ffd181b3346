/*
 * Robolectric tests for the login screen, which fill the enterprise code, user, password and
 * optional server URL fields and press the login button. Each test then checks the screen started
 * next, the dialog message shown, and the values kept in SPUtils and ConstValue. Successful logins
 * open HomeActivity or GroupsSelect. Empty fields, refusals, a missing network, a malformed URL
 * and failing calls show a dialog and start no activity.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.blankj.utilcode.util.SPUtils;
import com.dravoro.app.dreye.quiz.enterprise.api.Api;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Log in. */
public class LoginTest extends AppTestBase {

    @Test
    public void loginSavesTheUserAndOpensHome() {
        // logIn returns the intent the screen started. The values checked below come from the
        // login answer for this account, and USER_TOKEN must equal the token the Api layer now
        // sends.
        Intent next = logIn("DRV", "amy", "pw-amy");
        assertOpens(HomeActivity.class, next);
        assertEquals("101", SPUtils.getInstance().getString("USER_ID"));
        assertEquals("amy", SPUtils.getInstance().getString("USER_NAME"));
        assertEquals("DRV", SPUtils.getInstance().getString("COMPANY_CODE"));
        // the password is not kept on the device
        assertEquals("unset", SPUtils.getInstance().getString("USER_PW", "unset"));
        assertEquals("Dravoro Trading", SPUtils.getInstance().getString("COMPANY_NAME"));
        assertEquals("Sales", SPUtils.getInstance().getString("USER_GROUP"));
        assertEquals(SPUtils.getInstance().getString("USER_TOKEN"), Api.getToken());
        // Logging in also binds the device to user 101 on the quiz server stub.
        assertNotNull(servers.quiz.boundDevice("101"));
    }

    @Test
    public void groupsDecideTheNextScreen() {
        // The account's groups pick the next screen: the NEWCO user must choose a group, while the
        // SOLO and DRV users go straight home.
        assertOpens(GroupsSelect.class, logIn("NEWCO", "dora", "pw-dora"));
        assertOpens(HomeActivity.class, logIn("SOLO", "eve", "pw-eve"));
        // With no group, USER_GROUP is stored as an empty string rather than left unset, so the
        // "unset" default is not returned.
        assertEquals("", SPUtils.getInstance().getString("USER_GROUP", "unset"));
        assertOpens(HomeActivity.class, logIn("DRV", "ben", "pw-ben"));
        // A user in several groups has them stored joined by a comma.
        assertEquals("Sales,Support", SPUtils.getInstance().getString("USER_GROUP"));
    }

    @Test
    public void emptyFieldsShowTheirDialogs() {
        // The fields are checked in the order enterprise code, user, password; each click fills
        // one more field, so the next missing one is reported.
        TestLogin login = Robolectric.buildActivity(TestLogin.class).setup().get();
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.enterprise_code_null), dialogMessage());
        type(login, R.id.login_enterprise_code, "DRV");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.please_input_username), dialogMessage());
        type(login, R.id.login_user, "amy");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.please_input_password), dialogMessage());
        // None of the three clicks may start an activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void refusalsShowTheirMessages() {
        // Each row holds the enterprise code, user, password and the name of the string resource
        // expected for that refusal; the name is resolved at run time with getIdentifier.
        String[][] cases = {
                {"NOPE", "amy", "pw-amy", "error_fa0016"},
                {"DRV", "zoe", "pw", "error_fa0012"},
                {"DRV", "amy", "wrong", "error_fa0011"},
                {"DRV", "carl", "pw-carl", "error_fa0017"}};
        for (String[] c : cases) {
            TestLogin login = filled(c[0], c[1], c[2]);
            login.findViewById(R.id.button_login).performClick();
            int id = login.getResources().getIdentifier(c[3], "string", login.getPackageName());
            assertEquals(login.getString(id), dialogMessage());
            assertNull(shadowOf(login).getNextStartedActivity());
        }
    }

    @Test
    public void withoutNetworkTheNetworkDialogShows() {
        TestLogin login = Robolectric.buildActivity(TestLogin.class).setup().get();
        android.net.ConnectivityManager cm = login.getSystemService(android.net.ConnectivityManager.class);
        // Clearing the active network makes the connectivity check fail, so the network error
        // dialog is shown instead of a login.
        shadowOf(cm).setActiveNetworkInfo(null);
        type(login, R.id.login_enterprise_code, "DRV");
        type(login, R.id.login_user, "amy");
        type(login, R.id.login_password, "pw-amy");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.net_error), dialogMessage());
    }

    @Test
    public void aTypedServerUrlIsUsedSavedAndReadAtTheNextStart() {
        TestLogin login = filled("DRV", "amy", "pw-amy");
        // A typed server URL replaces the base URL for this login.
        type(login, R.id.login_url, servers.plainUrl());
        login.findViewById(R.id.button_login).performClick();
        assertOpens(HomeActivity.class, nextStarted(login));
        assertEquals(servers.plainUrl(), ConstValue.getBaseUrl());
        // Resetting the base URL and re-running the application's onCreate shows that the typed
        // URL was persisted and is read back at start.
        ConstValue.setBaseUrl("https://equiz.example/");
        ((TestAPP) org.robolectric.RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(servers.plainUrl(), ConstValue.getBaseUrl());
    }

    @Test
    public void aServerUrlThatIsNoUrlIsRefused() {
        TestLogin login = filled("DRV", "amy", "pw-amy");
        type(login, R.id.login_url, "equiz-server");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(login.getString(R.string.server_url_error), dialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused URL is neither saved under BaseUrl nor applied to ConstValue, which keeps its
        // default.
        assertEquals("unset", SPUtils.getInstance().getString("BaseUrl", "unset"));
        assertEquals("https://equiz.example/", ConstValue.getBaseUrl());
    }

    @Test
    public void anUnreadableRefusalShowsTheError() throws Exception {
        TestLogin login = filled("DRV", "amy", "pw-amy");
        // failing returns a server URL whose login path answers 403 with an empty body; with
        // nothing to read, the dialog falls back to the fixed "error!" text.
        type(login, R.id.login_url, failing(403, "", "api/v1/security/login"));
        login.findViewById(R.id.button_login).performClick();
        assertEquals("error!", dialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aFailedCallShowsTheFailure() {
        TestLogin login = filled("DRV", "amy", "pw-amy");
        // Nothing is expected to answer on this loopback port, so the call fails and the dialog
        // carries the exception's text.
        type(login, R.id.login_url, "http://127.0.0.1:9/");
        login.findViewById(R.id.button_login).performClick();
        String msg = dialogMessage();
        assertEquals(true, msg.contains("Exception"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
