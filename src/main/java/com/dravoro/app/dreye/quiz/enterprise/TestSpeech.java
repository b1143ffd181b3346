/*
 * Runs one speaking-test screen: it shows a question in a WebView built from an HTML asset
 * template, reads the question aloud through the shared VTReadSpeaker, records the user's voice
 * while streaming audio bytes over a websocket, and shows the score that comes back. Clicks inside
 * the page arrive as "runjs:" URLs, which the WebViewClient catches and dealUserClick turns into
 * steps of the mListenFlag and mRecordFlag state machines. Before recording, initSpeech reuses,
 * registers or refreshes an access token, switching Api to the speech host for those calls and
 * back afterwards; mCanRecord stays false until such a call answers. When a recording is
 * converted, "EOS" is sent on the socket, and the reply fills mSpeechScore and mWordsScore. The
 * top-right button then uploads the score, fetches the next question and reloads the page.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.dravoro.app.dreye.quiz.enterprise.api.SocketUtil;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.RefreshToken;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.RegisterBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.RegisterResp;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.SpeechBean;
import com.dravoro.app.dreye.quiz.enterprise.api.bean.SpeechScoreBean;
import com.dravoro.app.dreye.quiz.enterprise.dialog.MyAlertDialog;
import com.dravoro.app.dreye.record.AudioRecorder;
import com.dravoro.app.dreye.record.FileUtil;
import com.dravoro.app.dreye.record.RecordStreamListener;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import readspeaker.vtapi.VTReadSpeaker;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// 口說檢測
public class TestSpeech extends AppCompatActivity implements SocketUtil.Listener, RecordStreamListener {


    private static final String TAG = TestSpeech.class.getName();
    /**
     * Selectors for switchBaseUrl; any value other than SPEECH_URL selects the main quiz server.
     */
    public static int BASE_SERVER_URL = 0;
    public static int SPEECH_URL = 1;
    /**
     * Used only by the static verifyPermissions; onCreate uses verifyPermissions_new, which builds
     * a list that depends on the SDK level instead.
     */
    private static String[] PERMISSION_ALL = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * 2 MiB buffer filled by readWavFile, which copies every chunk it reads into the start of this
     * array.
     */
    private byte[] mWavContent = new byte[2 * 1024 * 1024];
    private String mExamSpeechHtmlStr;
    private WebView mContentWebView;
    private String mSocketUrlStr;
    private int mRecordFlag;    // 0: 尚未錄音，1: 錄音中，2: 錄音完成、未播放，3: 回放錄音中，
    private MediaPlayer mMediaPlayer;
    private SocketUtil mSocketUtil;
    private VTReadSpeaker mVTReadSpeaker = null;
    /**
     * mListenFlag is 0 when the question is not being spoken and 1 while TTS plays it; mScoreFlag
     * becomes 1 once a final score is shown and is reset to 0 on retry or reload.
     */
    private int mListenFlag, mScoreFlag;
    /**
     * Auto-stop timer for a recording; null whenever no timer is running, so stopCountTime can be
     * called at any time.
     */
    private CountDownTimer mCountTime;
    private long mCurrentTime;
    /**
     * Empty string means no score yet; UploadSpeechScore then sends 0.0, otherwise it parses this
     * formatted text back to a float.
     */
    private String mSpeechScore;
    /**
     * Per-word results passed as a JSON string to SpeechScoreDetails; null until the first final
     * socket result arrives.
     */
    private JSONArray mWordsScore;
    /**
     * mAccessToken is appended to the socket URL; an empty value makes the next record click call
     * getToken.
     */
    private String mAccessToken, mRefreshToken;
    /**
     * Gate for record clicks; false while a register or refresh call is in flight, so a second
     * request can't start.
     */
    private boolean mCanRecord;
    private AudioRecorder audioRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_speech);
        WindowCompat.setDecorFitsSystemWindows(getWindow(),
                true);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        initTitleBar();
        // The TTS engine is shared through ConstValue; it is created and stored only when no
        // instance exists yet.
        this.mVTReadSpeaker = ConstValue.getVTReadSpeaker();
        if (mVTReadSpeaker == null) {
            mVTReadSpeaker = new VTReadSpeaker(this);
            ConstValue.setVTReadSpeaker(mVTReadSpeaker);
        }


        audioRecorder = AudioRecorder.getInstance();
        // The permission request is asynchronous; its answer arrives in
        // onRequestPermissionsResult, so setup continues without waiting for it.
        verifyPermissions_new();
        // Must run after mVTReadSpeaker is assigned above; the listener uses mContentWebView,
        // which initView sets before any speech can start.
        setTTSEndListener();
        // Recording starts disabled; initSpeech re-enables it at once if the stored token is still
        // valid, otherwise only after the token call answers.
        DisableRecord();
        initSpeech();
        initView();
        initVar();
    }

    @Override
    protected void onDestroy() {
        // Releases playback, the timer, the recorder, TTS and the socket, then points Api back at
        // the main server so later screens don't keep using the speech host.
        super.onDestroy();
        stopPlayRecord();
        stopCountTime();
        stopRecorder();
        stopTTS();
        closeWebSocket();
        switchBaseUrl(BASE_SERVER_URL);
    }


    @Override
    public void onPause() {
        // The socket is dropped whenever the screen is paused, so a score request still pending at
        // that moment gets no answer.
        SocketUtil.destroy();

        super.onPause();
    }

    /**
     * Resets per-question state; called from onCreate and again from UpdateUI when a new question
     * loads.
     */
    private void initVar() {
        mRecordFlag = 0;
        mSpeechScore = "";
        mListenFlag = 0;
        mScoreFlag = 0;
        mCurrentTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Uses request code 1, not REQUEST_CODE_ASK_PERMISSIONS, so onRequestPermissionsResult below
     * ignores its answer.
     */
    public static void verifyPermissions(Activity activity) {
        // Check the recording and storage permissions
        int record_permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        int write_permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int read_permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (record_permission != PackageManager.PERMISSION_GRANTED ||
                write_permission != PackageManager.PERMISSION_GRANTED ||
                read_permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSION_ALL,
                    1
            );
        }
    }

    private String[] checkPermission;
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * On Android 13 and later, READ_MEDIA_AUDIO takes the place of the two external-storage
     * permissions.
     */
    private void initPermissionsArray() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkPermission = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_MEDIA_AUDIO,
            };
        } else {
            checkPermission = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };
        }


    }

    /**
     * Only permissions not yet granted are requested; for example, if RECORD_AUDIO is granted but
     * READ_MEDIA_AUDIO is not, the request holds just one entry, and if all are granted no dialog
     * appears.
     */
    private void verifyPermissions_new() {
        initPermissionsArray();
        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : checkPermission) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }
        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            Log.d(TAG, "All permissions granted.");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers from other request codes, such as the 1 used by verifyPermissions, are ignored
        // here.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            boolean allPermissionsGranted = true;
            boolean hasDeniedPermissions = false;

            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    // After a denial, a false rationale result means the system will no longer
                    // prompt, so only the settings page can grant the permission.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        hasDeniedPermissions = true; // Check for permanent denial
                    }
                }
            }

            // A permanent denial takes precedence over an ordinary one: the user is sent toward
            // settings instead of the screen simply closing.
            if (allPermissionsGranted) {
                Log.d(TAG, "All requested permissions granted.");
            } else if (hasDeniedPermissions) {
                Log.d(TAG, "Some permissions denied with 'Don't ask again'. Redirecting to settings.");
                showPermissionSettingDialog();
            } else {
                Log.d(TAG, "Some permissions denied.");
                finish();
            }
        }
    }

    /**
     * The positive button opens this app's settings page, and the negative button closes the test
     * screen.
     */
    private void showPermissionSettingDialog() {
        new AlertDialog.Builder(this)
                .setMessage("应用缺少必要权限，请前往设置开启")
                .setPositiveButton("去设置", (dialog, which) -> getAppDetailSettingIntent(this))
                .setNegativeButton("取消", (dialog, which) -> finish())
                .create()
                .show();

    }

    /**
     * Opens the system app-details page for this package; FLAG_ACTIVITY_NEW_TASK lets it start
     * from the given context.
     */
    private void getAppDetailSettingIntent(Context context) {

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", getPackageName(), null));

        startActivity(intent);

    }


    /**
     * Shown when the user tries to leave or submit while recording; it offers only a cancel
     * button, so the user must stop recording first.
     */
    private void NextAlert() {
        new MyAlertDialog(this).init()
                .setMsg(getString(R.string.recording_warning))
                .setNegativeButton(getString(R.string.button_cancel), view -> {

                })
                .show();
    }

    /**
     * Confirms leaving the test; OK stops any question speech before finishing so TTS doesn't keep
     * playing.
     */
    private void AlertUser() {
        new MyAlertDialog(this).init()
                .setMsg(getString(R.string.exist_test))
                .setNegativeButton(getString(R.string.button_cancel), view -> {

                })
                .setPositiveButton(getString(R.string.button_ok),
                        view -> {
                            stopTTS();
                            finish();
                        })
                .show();
    }

    private void stopTTS() {
        if (mVTReadSpeaker.isPlay()) {
            mVTReadSpeaker.stop();
        }
    }

    private void setTTSEndListener() {
        // The end callback is moved onto the UI thread because it touches the WebView; it resets
        // the listen state and restores the page's play icon.
        mVTReadSpeaker.setVoiceEndListener(() -> runOnUiThread(() -> {
            mListenFlag = 0;
            mContentWebView.evaluateJavascript("playListen()", null);
        }));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: while recording it warns, otherwise it asks for confirmation
        // before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mRecordFlag == 1) {
                NextAlert();

            } else {
                AlertUser();

            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initTitleBar() {
        findViewById(R.id.bt_return).setOnClickListener(view -> {
            if (mRecordFlag == 1) {
                NextAlert();
            } else {
                AlertUser();
            }
        });
        // Submits and moves to the next question unless a recording is in progress.
        findViewById(R.id.bt_right).setOnClickListener(view -> {
            if (mRecordFlag == 1) {
                NextAlert();
            } else {
                stopTTS();
                stopPlayRecord();
                closeWebSocket();
                stopCountTime();
                // Api must point at the main server before UploadSpeechScore, because
                // switchBaseUrl re-runs Api.init with the selected host.
                switchBaseUrl(BASE_SERVER_URL);
                UploadSpeechScore();
            }
        });
    }

    /**
     * Sends the same score twice, as the total and for the first question's id; for example,
     * mSpeechScore "85.3" gives 85.3 in both. On success it loads the next question; on failure it
     * only logs, and the screen stays as it is.
     */
    private void UploadSpeechScore() {
        SpeechScoreBean speechScoreBean = new SpeechScoreBean();
        if (mSpeechScore.equals("")) {
            speechScoreBean.setScore(0.0);
        } else {
            speechScoreBean.setScore(Float.parseFloat(mSpeechScore));
        }
        List<SpeechScoreBean.QuestionDataBean> questionData = new ArrayList<>();
        SpeechScoreBean.QuestionDataBean questionDataBean = new SpeechScoreBean.QuestionDataBean();
        questionDataBean.setId(TestAPP.getSpeechData().getData().getQuestionData().get(0).getId());
        if (mSpeechScore.equals("")) {
            questionDataBean.setScore(0.0);
        } else {
            questionDataBean.setScore(Float.parseFloat(mSpeechScore));
        }
        questionData.add(questionDataBean);
        speechScoreBean.setQuestionData(questionData);
        // The bean is turned into a Gson JsonObject by going through its JSON text, which is the
        // form the Api methods take.
        JsonObject speechScoreObj = new JsonParser().parse(GsonUtils.toJson(speechScoreBean)).getAsJsonObject();

        Call<Object> call = Api.call().UploadSpeechScore(speechScoreObj);
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (response.isSuccessful() && response.body() != null) {
                    getNextSpeechTest();

                } else {
                    Log.e("UPLOAD_SPEECH", "Fail");

                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Log.e("UPLOAD_SPEECH", "Fail");
            }
        });


    }

    /**
     * Rebuilds the page from the template for the question now stored in TestAPP, then clears the
     * score and recording state for it.
     */
    private void UpdateUI() {
        String html = loadContent();
        StringBuffer sbHTML = new StringBuffer().append(html);
        this.mContentWebView.loadDataWithBaseURL("", sbHTML.toString(), "text/html", "UTF-8", "");
        initVar();
    }

    private void getNextSpeechTest() {
        // On success the new SpeechBean replaces the stored one before UpdateUI reads it; failures
        // are ignored and the current page stays.
        Call<SpeechBean> call = Api.call().getSpeechData();
        call.enqueue(new Callback<SpeechBean>() {
            @Override
            public void onResponse(Call<SpeechBean> call, Response<SpeechBean> response) {
                if (response.isSuccessful() && response.body() != null) {
                    SpeechBean speechBean = response.body();
                    TestAPP.setSpeechData(speechBean);
                    UpdateUI();
                }
            }

            @Override
            public void onFailure(Call<SpeechBean> call, Throwable error) {

            }
        });


    }

    /**
     * Api is re-initialised only when the base URL actually changes, so repeated calls with the
     * same selector do nothing.
     */
    private void switchBaseUrl(int baseurlID) {
        if(baseurlID == SPEECH_URL){
            if(!ConstValue.getBaseUrl().equals("https://speech.example")){
                ConstValue.setBaseUrl("https://speech.example");
                Api.init();
            }
        }else{
            if(!ConstValue.getBaseUrl().equals("https://equiz.example/")){
                ConstValue.setBaseUrl("https://equiz.example/");
                Api.init();

            }
        }
    }

    /**
     * Builds the socket URL from the websocket base, the content part, the cleaned prompt, a user
     * id and the token. For example, the content "Hello, world!" becomes prompt "Hello world" and
     * user id "Hello-world_" followed by the current millis.
     */
    private void createWebSocket() {
        mSocketUrlStr = TestSpeechValue.GetTestSpeechWebsocket();
        mSocketUrlStr += TestSpeechValue.GetTestSpeechContent();
        mSocketUrlStr += "&prompt=";

        String prompt = TestAPP.getSpeechData().getData().getQuestionData().get(0).getContent();
        prompt = prompt.replace((char) 63, (char) 32);   // ? to space
        prompt = prompt.replace((char) 33, (char) 32);   // exclamation mark
        prompt = prompt.replace((char) 44, (char) 32);   // comma
        prompt = prompt.replace((char) 45, (char) 32);   // minus
        prompt = prompt.replace((char) 46, (char) 32);   // dot to space
        prompt = prompt.replace((char) 59, (char) 32);   // semicolon to space
        prompt = prompt.replace((char) 34, (char) 32);   // quotation to space
        // The replacements above can leave several spaces in a row, so each run is collapsed into
        // one before trimming.
        prompt = prompt.replaceAll(" +"," ");
        prompt = prompt.trim();

        mSocketUrlStr = mSocketUrlStr.concat(prompt);
        mSocketUrlStr = mSocketUrlStr.concat("&user-id=");

        // Epoch milliseconds don't depend on the locale; the timestamp only makes each recording's
        // user id different.
        long timestamp = Calendar.getInstance(Locale.CHINESE).getTimeInMillis();
        String promptWithoutSpace = prompt.replace(" ","-");
        mSocketUrlStr = mSocketUrlStr.concat(promptWithoutSpace);
        mSocketUrlStr = mSocketUrlStr.concat("_" + timestamp);

        // A null token leaves out the parameter; an empty one still adds "&token=" with no value.
        if (mAccessToken != null) {
            mSocketUrlStr = mSocketUrlStr.concat("&token=");
            mSocketUrlStr = mSocketUrlStr.concat(mAccessToken);

        }
        // This activity becomes the socket listener, so replies arrive in message() and close
        // events in closing().
        mSocketUtil = SocketUtil.create(mSocketUrlStr);
        mSocketUtil.setListener(this);

    }

    private void closeWebSocket() {
        SocketUtil.destroy();
    }

    /**
     * Three cases: no stored token registers the device, an expired token is refreshed, and a
     * valid one enables recording at once. Both network calls need Api pointed at the speech host
     * first.
     */
    private void initSpeech() {


        mAccessToken = SPUtils.getInstance().getString("ACCESS_TOKEN", "");

        if (mAccessToken.equals("")) {
            switchBaseUrl(SPEECH_URL);
            getToken();
        } else {
            if (!InValidPeriod()) {
                switchBaseUrl(SPEECH_URL);
                refreshToken();
            } else {
                mCanRecord = true;
            }
        }
    }

    /**
     * A token is valid while the elapsed milliseconds are at most expiresIn seconds times 1000;
     * for example, one saved at T with EXPIRE_IN 3600 stays valid until T + 3,600,000 ms. With
     * nothing stored, both values are 0, and any positive current time gives false.
     */
    private boolean InValidPeriod() {
        long currentTimestamp = System.currentTimeMillis();
        int expiresIn = SPUtils.getInstance().getInt("EXPIRE_IN", 0);
        long getTokenTimestamp = SPUtils.getInstance().getLong("GET_TOKEN_TIME", 0);
        if (currentTimestamp - getTokenTimestamp <= expiresIn * 1000) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the values that initSpeech, InValidPeriod and refreshToken read on later runs.
     */
    private void saveToken(RegisterResp respBean) {
        SPUtils.getInstance().put("ACCESS_TOKEN", respBean.getAccessToken());
        SPUtils.getInstance().put("REFRESH_TOKEN", respBean.getRefreshToken());
        SPUtils.getInstance().put("EXPIRE_IN", respBean.getExpiresIn());
        SPUtils.getInstance().put("GET_TOKEN_TIME", System.currentTimeMillis());
    }

    private void EnableRecord() {
        mCanRecord = true;
    }

    private void DisableRecord() {
        mCanRecord = false;
    }

    /**
     * Registers the device with the client credentials and the stored USER_ID. Recording is
     * re-enabled whether or not this works; after a failure mAccessToken stays empty, so the next
     * record click calls this again.
     */
    private void getToken() {
        RegisterBean registerBean = new RegisterBean();
        registerBean.setClientID(TestSpeechValue.GetTestSpeechClientId());
        registerBean.setClientSecret(TestSpeechValue.GetTestSpeechClientSecret());
        registerBean.setDeviceSN(SPUtils.getInstance().getString("USER_ID"));

        JsonObject registerObj = new JsonParser().parse(GsonUtils.toJson(registerBean)).getAsJsonObject();

        Call<RegisterResp> call = Api.call().DeviceRegister(registerObj);
        call.enqueue(new Callback<RegisterResp>() {
            @Override
            public void onResponse(Call<RegisterResp> call, Response<RegisterResp> response) {
                if (response.isSuccessful() && response.body() != null) {
                    RegisterResp respBean = response.body();
                    mAccessToken = respBean.getAccessToken();
                    saveToken(respBean);
                    // The token calls are done, so Api goes back to the main server for the upload
                    // and next-question calls.
                    switchBaseUrl(BASE_SERVER_URL);

                } else {
                    Log.e("SPEECH_REGISTER", "Fail");
                }
                EnableRecord();
            }

            @Override
            public void onFailure(Call<RegisterResp> call, Throwable t) {
                Log.e("SPEECH_REGISTER", "Fail");
                EnableRecord();
            }
        });

    }

    /**
     * Exchanges the stored refresh token for a new access token; on any failure mAccessToken is
     * cleared, so the next record click falls back to a full getToken.
     */
    private void refreshToken() {
        RefreshToken refreshToken = new RefreshToken();
        refreshToken.setClientID(TestSpeechValue.GetTestSpeechClientId());
        refreshToken.setClientSecret(TestSpeechValue.GetTestSpeechClientSecret());
        refreshToken.setGrantType("refresh_token");
        refreshToken.setRefreshToken(SPUtils.getInstance().getString("REFRESH_TOKEN", ""));

        JsonObject refreshObj = new JsonParser().parse(GsonUtils.toJson(refreshToken)).getAsJsonObject();
        Call<RegisterResp> call = Api.call().TokenRefresh(refreshObj);
        call.enqueue(new Callback<RegisterResp>() {
            @Override
            public void onResponse(Call<RegisterResp> call, Response<RegisterResp> response) {
                if (response.isSuccessful() && response.body() != null) {
                    RegisterResp respBean = response.body();
                    mAccessToken = respBean.getAccessToken();
                    saveToken(respBean);
                    switchBaseUrl(BASE_SERVER_URL);

                } else {
                    Log.e("SPEECH_REFRESH", "Fail");
                    mAccessToken = "";
                }
                EnableRecord();
            }

            @Override
            public void onFailure(Call<RegisterResp> call, Throwable t) {
                Log.e("SPEECH_REFRESH", "Fail");
                mAccessToken = "";
                EnableRecord();

            }
        });
    }

    // read html from assets
    private void readAssetExamHtml() {
        this.mExamSpeechHtmlStr = "";
        try {
            InputStream in = getResources().getAssets().open("exam_speak.html");
            InputStreamReader isr = new InputStreamReader(in, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String data = "";
            while ((data = br.readLine()) != null) {
                this.mExamSpeechHtmlStr += data;
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads speak.wav in 32 KiB chunks; a missing file is only logged, and the success log line is
     * written either way.
     */
    private void readWavFile() {
        byte[] buffer = new byte[1024 * 32];
        try {
            InputStream is = new FileInputStream(FileUtil.getWavFileAbsolutePath("speak.wav"));
            int bytesRead = 0;
            while ((bytesRead = is.read(buffer)) != -1) {
                System.arraycopy(buffer, 0, mWavContent, 0, bytesRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("readWavFile", "FileInputStream read success!");

    }

    private void initView() {
        // The template must be read before loadContent uses it.
        readAssetExamHtml();

        mContentWebView = findViewById(R.id.test_webview);
        mContentWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        WebSettings settings = mContentWebView.getSettings();
        // JavaScript must be on so evaluateJavascript can call the page's functions such as
        // playListen and changeScore.
        settings.setJavaScriptEnabled(true);
        // The client routes every link click in the page to dealUserClick.
        mContentWebView.setWebViewClient(webViewClient);

        String html = loadContent();
        StringBuffer sbHTML = new StringBuffer().append(html);
        mContentWebView.loadDataWithBaseURL("", sbHTML.toString(), "text/html", "UTF-8", "");
    }

    /**
     * Fills the two template placeholders. The question text is HTML-encoded, with null becoming
     * empty, and the audio link's href is a runjs: URL so a tap reaches shouldOverrideUrlLoading;
     * the image width is the screen width.
     */
    private String loadContent() {
        // 題目文字顯示
        String questionText = TestAPP.getSpeechData().getData().getQuestionData().get(0).getContent();
        String htmlWithQuestion = this.mExamSpeechHtmlStr.replace("###content_question_text###",
                TextUtils.htmlEncode(questionText == null ? "" : questionText));

        // 音檔呈現方式
        String audioTag = "";
        audioTag = audioTag.concat("<p>");
        audioTag = audioTag.concat("<a id=\"clicklisten\" href=\"runjs:runClickListen()\" onClick=\"clickListen()\">");
        audioTag = audioTag.concat("<img id=\"listen\" src=\"file:///android_asset/play.png\" height=\"60\" width=\"");
        audioTag = audioTag.concat("" + ConstValue.getScreenWidth(this));
        audioTag = audioTag.concat("\" />");
        audioTag = audioTag.concat("</a>");
        audioTag = audioTag.concat("</p>");

        htmlWithQuestion = htmlWithQuestion.replace("###content_question_voice###", audioTag);
        return htmlWithQuestion;
    }

    private boolean dealUserClick(String url) {
        // Toggles question speech: from 0 it switches the icon to pause and starts TTS, and from 1
        // it restores the play icon and stops TTS.
        if (url.startsWith("runjs:runClickListen()")) {
            switch (mListenFlag) {
                case 0: // 尚未點過聽題目
                    mListenFlag = 1;
                    mContentWebView.evaluateJavascript("pauseListen()", null);
                    mVTReadSpeaker.readText(TestAPP.getSpeechData().getData().getQuestionData().get(0).getContent(), 1);    // 文字傳給TTS
                    break;
                case 1: // 題目語音播放中
                    mListenFlag = 0;
                    mContentWebView.evaluateJavascript("playListen()", null);
                    stopTTS();
                    break;
            }
        } else if (url.startsWith("runjs:runClickSpeakRecord()")) {
            // When recording is disabled, the page is reset with initSpeak and a toast asks the
            // user to wait, so the page and mRecordFlag stay in step.
            if (mCanRecord) {
                // Without a token, this click only starts a token request; the user must click
                // again to record.
                if (mAccessToken == null || mAccessToken.equals("")) {
                    switchBaseUrl(SPEECH_URL);
                    DisableRecord();
                    getToken();
                } else {
                    // Steps through 0 to 1 to start recording, 1 to 2 to stop, 2 to 3 to play
                    // back, and 3 to 2 to stop playback.
                    switch (mRecordFlag) {
                        case 0: // 尚未錄音
                            mRecordFlag = 1;

                            startRecorder();

                            startCountTime();
                            break;
                        case 1: // 正在錄音
                            mRecordFlag = 2;
                            stopRecorder();
                            stopCountTime();
                            break;
                        case 2: // 已錄好音
                            mRecordFlag = 3;
                            playRecord();
                            break;
                        case 3: // 正在回放錄音
                            mRecordFlag = 2;
                            stopPlayRecord();
                            break;
                    }
                }
            } else {
                mContentWebView.evaluateJavascript("initSpeak()", null);
                mRecordFlag = 0;
                mScoreFlag = 0;
                Toast.makeText(this, "點擊太快，請稍後。", Toast.LENGTH_SHORT).show();
            }
        } else if (url.startsWith("runjs:runClickAgain()")) {
            // Retry drops playback and returns both flags to their initial state, so the next
            // record click starts a new recording.
            stopPlayRecord();
            mRecordFlag = 0;
            mScoreFlag = 0;
        } else if (url.startsWith("runjs:runClickScore()")) {
            toSpeechScoreDetails();
        }
        // Always true, so the WebView never tries to load a runjs: URL itself.
        return true;
    }

    /**
     * Both overloads end in dealUserClick; the WebResourceRequest form is the one newer Android
     * versions call.
     */
    protected WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return dealUserClick(url);
        }
    };

    private void startCountTime() {
        // Caps a recording at 45 seconds; onFinish does the same as a manual stop and also tells
        // the page recording has ended.
        mCountTime = new CountDownTimer(45 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                mContentWebView.evaluateJavascript("playRecordEnd()", null);
                mRecordFlag = 2;
                stopRecorder();
            }
        }.start();
    }

    /**
     * Clears the field after cancelling so the next recording builds a fresh timer.
     */
    private void stopCountTime() {
        if (mCountTime != null) {
            mCountTime.cancel();
            mCountTime = null;
        }
    }


    /**
     * A new recording starts only when the recorder reports STATUS_NO_READY, writing under the
     * name "speak"; this activity receives the audio chunks through recordOfByte, and the
     * PcmToWavListener callback calls toScore. In any other status, the click only stops the
     * recorder.
     */
    private void startRecorder() {

        if (audioRecorder.getStatus() == AudioRecorder.Status.STATUS_NO_READY) {
            audioRecorder.createDefaultAudio("speak");
            audioRecorder.startRecord(this, new AudioRecorder.PcmToWavListener() {
                @Override
                public void onFinish() {
                    toScore();
                }
            });

            // A new socket is opened for each recording, after recording has started.
            createWebSocket();
        } else {
            audioRecorder.stopRecord();
        }

    }

    private void stopRecorder() {
        audioRecorder.stopRecord();
    }

    /**
     * Releases the player only while it is playing; afterwards mMediaPlayer is null.
     */
    private void stopPlayRecord() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Plays speak.wav with a new MediaPlayer each time. On completion or on an IOException, the
     * player is released, the page is told playback ended, and the state returns to 2, so another
     * click can replay.
     */
    private void playRecord() {
        mMediaPlayer = new MediaPlayer();
        String audioFileStr = FileUtil.getWavFileAbsolutePath("speak.wav");
        if (mMediaPlayer == null || (mMediaPlayer != null && !mMediaPlayer.isPlaying())) {

            try {
                mMediaPlayer.setDataSource(audioFileStr);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mMediaPlayer.stop();
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                        mContentWebView.evaluateJavascript("playRecordEnd()", null);
                        mRecordFlag = 2;
                    }
                });


            } catch (IOException e) {
                e.printStackTrace();
                mMediaPlayer.release();
                mMediaPlayer = null;
                mContentWebView.evaluateJavascript("playRecordEnd()", null);
                mRecordFlag = 2;
            }
        }
    }

    /**
     * Scoring is started by ending the stream; the score itself arrives later in message().
     */
    private void toScore() {
        commitWavContent();
    }

    /**
     * Opens the details screen with the total and per-word scores; mWordsScore must already hold a
     * final result, since toString is called on it.
     */
    private void toSpeechScoreDetails() {
        Intent speechDetailIntent = new Intent(TestSpeech.this, SpeechScoreDetails.class);
        speechDetailIntent.putExtra("TOTAL_SCORE", mSpeechScore);
        speechDetailIntent.putExtra("WORDS_SCORE", mWordsScore.toString());
        startActivity(speechDetailIntent);
    }

    private void commitWavContent() {
        // "EOS" marks the end of the audio stream, which the server answers with the result
        // handled in message().
        mSocketUtil.sendMessage("EOS");
        Log.i("TestSpeech", "commit the last : EOS");
    }

    /**
     * Handles two reply formats, chosen by TestSpeechValue.isUseNewWebsocket. Status 0 with a
     * final result shows a score, status 0 without one shows the generic error, status 9 refreshes
     * the token and disables recording, and any other status goes to ErrorMessage; malformed JSON
     * is only logged.
     */
    private void displaySpeechScore(String socketMsg) {
        try {
            int readSpeakerStatus;

            if (TestSpeechValue.isUseNewWebsocket()) {

                JSONObject socketMsgObj = new JSONObject(socketMsg);
                readSpeakerStatus = socketMsgObj.getInt("status");

                if (readSpeakerStatus == 0) {
                    DecimalFormat decimalFormat = new DecimalFormat("0.0");
                    boolean isFinal = socketMsgObj.getBoolean("final");
                    if (isFinal) {
                        mWordsScore = new JSONArray();
                        // Each hyp entry becomes a [word, score] pair with the score as text; for
                        // example, avg_score 87.456 formats as "87.5" with the "0.0" pattern.
                        JSONArray recognizeResult = socketMsgObj.getJSONArray("hyp");
                        for (int i = 0; i < recognizeResult.length(); i++) {
                            JSONObject recognizeResultObj = recognizeResult.getJSONObject(i);
                            String recognizeWord = recognizeResultObj.getString("input_word");
                            String recognizeScore = decimalFormat.format(recognizeResultObj.getDouble("avg_score"));

                            JSONArray recognizeElement = new JSONArray(new String[]{recognizeWord, recognizeScore});
                            mWordsScore.put(recognizeElement);
                        }

                        mSpeechScore = decimalFormat.format((socketMsgObj.getDouble("avg_score")));
                        // The score is passed to the page as a quoted string argument to
                        // changeScore.
                        String changeTextJS = "changeScore(\"".concat(mSpeechScore).concat("\");");

                        mScoreFlag = 1;
                        mContentWebView.evaluateJavascript(changeTextJS, null);
                    } else {
                        ErrorMessage(0);
                    }
                } else if (readSpeakerStatus == 9) {
                    // Only the token is renewed here; the user has to record again to get a score.
                    switchBaseUrl(SPEECH_URL);
                    DisableRecord();
                    refreshToken();
                } else {
                    ErrorMessage(readSpeakerStatus);
                }

            } else {
                JSONObject socketMsgObj = new JSONObject(socketMsg);
                readSpeakerStatus = socketMsgObj.getInt("status");
                if (readSpeakerStatus == 0) {
                    JSONObject result = socketMsgObj.getJSONObject("result");
                    boolean isFinal = result.getBoolean("final");
                    if (isFinal) {
                        JSONObject hypotheses = result.getJSONObject("hypotheses");
                        JSONArray GOP = hypotheses.getJSONArray("GOP");

                        int wordsCount = 0;
                        double wordsScore = 0, scoreSum = 0;
                        // Each GOP entry's element 1 is a list of [word, score] pairs; the inner
                        // loop leaves out the last pair of each list.
                        for (int i = 0; i < GOP.length(); i++) {
                            JSONArray GOP1 = GOP.getJSONArray(i);
                            JSONArray GOP2 = (JSONArray) GOP1.get(1);

                            for (int j = 0; j < GOP2.length() - 1; j++) {
                                JSONArray word = GOP2.getJSONArray(j);
                                wordsScore = word.getDouble(1);
                                scoreSum += wordsScore;
                                wordsCount++;
                            }
                        }
                        // The overall score is the mean of those scores; for example,
                        // [[w1,80],[w2,90],[end]] gives 170 / 2 = 85, shown as "85.0", while 0.5
                        // would show as ".5".
                        DecimalFormat df = new DecimalFormat("###.0");
                        mSpeechScore = df.format(scoreSum / wordsCount);
                        // The raw GOP array is kept for the details screen, unlike the new
                        // format's pairs.
                        mWordsScore = GOP;
                        String changeTextJS = "changeScore(\"".concat(mSpeechScore).concat("\");");

                        mScoreFlag = 1;
                        mContentWebView.evaluateJavascript(changeTextJS, null);
                    } else {
                        ErrorMessage(0);
                    }
                } else if (readSpeakerStatus == 9) {
                    switchBaseUrl(SPEECH_URL);
                    DisableRecord();
                    refreshToken();
                } else {
                    ErrorMessage(readSpeakerStatus);
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void message(final String message) {
        runOnUiThread(() -> {
            if (message != null) {
                Log.i("TestSpeech", "receive message!");
                try {
                    displaySpeechScore(message);
                    closeWebSocket();
                } catch (JsonIOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts its own toast on the UI thread, so it can be called from any thread; 5 reports a word
     * that can't be scored, 1 and 14 report no speech, and every other code, including 0, shows
     * the generic network message.
     */
    private void ErrorMessage(int mSwitch) {
        runOnUiThread(() -> {
            switch (mSwitch) {
                case 5:
                    Toast.makeText(this, "您的句子內有無法評測的單字。", Toast.LENGTH_SHORT).show();
                    break;
                case 14:
                case 1:
                    Toast.makeText(this, "您沒有說話，系統無法評測。", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(this, "网络开小差了，請再試一次", Toast.LENGTH_SHORT).show();
                    break;
            }
        });
    }

    @Override
    public void recordOfByte(byte[] data, int start, int end) {
        if (data != null) {
            mSocketUtil.sendMessage(data);
        } else {
            Log.i("TestSpeech", "null data");
        }
    }

    private RecordStreamListener recordListener = (data, start, end) -> {
        if (data != null) {
            mSocketUtil.sendMessage(data.toString());
        }
    };

    @Override
    public void closing() {
    }
}
