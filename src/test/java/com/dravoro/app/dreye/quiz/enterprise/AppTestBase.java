package com.dravoro.app.dreye.quiz.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.dravoro.app.dreye.quiz.enterprise.api.Api;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import stubserver.StubServers;

/** Starts the server stand-ins once, clears what the app keeps, and drives screens as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServers servers;
    private MockWebServer front;

    @Before
    public void resetApp() throws Exception {
        servers = StubServers.shared();
        servers.reset();
        // On a phone the library's manifest provider runs this at start; Robolectric creates no providers.
        Utils.init(RuntimeEnvironment.getApplication());
        // a phone whose Wi-Fi has a MAC address, which ConstValue.getDeviceId falls back to
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("3c:5a:b4:00:00:01");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        SPUtils.getInstance().clear();
        Api.setToken(null);
        ConstValue.setBaseUrl("https://equiz.example/");
        Api.init();
        ConstValue.setExamMode(ConstValue.EXAM_MODE);
        ConstValue.setEnterpriseExam(ConstValue.NOT_ENTERPRISE_EXAM);
        TestAPP.getListRecord().clear();
        ConstValue.setVTReadSpeaker(null);
    }

    @After
    public void closeFront() throws IOException {
        if (front != null) {
            front.shutdown();
        }
    }

    /**
     * Puts a server of the test's own in front of the quiz stand-in and points the app at it, as a
     * typed server URL does: a call to one of the given paths, or below it, is answered with the
     * given status and body, every other call is passed on. Returns its URL.
     */
    protected String failing(int code, String body, String... paths) throws IOException {
        OkHttpClient client = new OkHttpClient();
        closeFront();
        front = new MockWebServer();
        front.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath().substring(1);
                for (String p : paths) {
                    if (path.equals(p) || path.startsWith(p + "/")) {
                        return new MockResponse().setResponseCode(code).setBody(body);
                    }
                }
                RequestBody sent = request.getBodySize() > 0
                        ? RequestBody.create(MediaType.parse("application/json"), request.getBody().readByteArray()) : null;
                Request.Builder on = new Request.Builder().url(servers.plainUrl() + path).method(request.getMethod(), sent);
                if (request.getHeader("Authorization") != null) {
                    on.header("Authorization", request.getHeader("Authorization"));
                }
                try (Response r = client.newCall(on.build()).execute()) {
                    return new MockResponse().setResponseCode(r.code()).setBody(r.body().string());
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(502);
                }
            }
        });
        front.start();
        String url = front.url("/").toString();
        ConstValue.setBaseUrl(url);
        Api.init();
        return url;
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive on it. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits for the next activity that the given one starts. */
    protected static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        waitFor("an activity to start", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static void assertOpens(Class<? extends Activity> expected, Intent intent) {
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /** Starts the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The message of the newest MyAlertDialog on screen, waiting for one to show. */
    protected static String dialogMessage() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)).getText().toString();
    }

    /** Presses a button of the newest dialog (R.id.btn_pos or R.id.btn_neg). */
    protected static void pressDialogButton(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        Button b = d.findViewById(id);
        assertTrue("button not shown", b.isShown());
        b.performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Opens TestLogin with the three fields typed in. */
    protected static TestLogin filled(String company, String user, String password) {
        TestLogin login = Robolectric.buildActivity(TestLogin.class).setup().get();
        type(login, R.id.login_enterprise_code, company);
        type(login, R.id.login_user, user);
        type(login, R.id.login_password, password);
        return login;
    }

    /** Logs in through TestLogin with an empty server URL and returns the screen it opens. */
    protected static Intent logIn(String company, String user, String password) {
        TestLogin login = filled(company, user, password);
        login.findViewById(R.id.button_login).performClick();
        return nextStarted(login);
    }

    /** Whether the screen's loading dialog is up. */
    protected static boolean loading(Activity a) {
        Dialog d = org.robolectric.util.ReflectionHelpers.getField(a, "mLoading");
        return d != null && d.isShowing();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
