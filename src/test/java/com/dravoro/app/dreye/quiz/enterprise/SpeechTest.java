/*
 * Robolectric tests for the speaking test. After login, TestSpeech is opened through a speaking
 * TestHint and fetches a speech token kept in SPUtils. It records through AudioRecorder from a
 * fake microphone and streams each take to the speech server stub, and the score reaches the page
 * through script calls into its WebView. Controls are driven by passing runjs: links to the
 * WebView's client, and results are read from the last evaluated script, toasts, dialogs and the
 * stubs' records. AudioRecorder is a singleton shared by all tests, so releaseMicrophone stops it
 * after each test and waits for STATUS_NO_READY.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.dravoro.app.dreye.record.AudioRecorder;
import com.dravoro.app.dreye.record.FileUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The speaking test and its score details. */
public class SpeechTest extends AppTestBase {

    /** A microphone that hears a square wave of the given amplitude, delivered in real time. */
    private static void microphone(int amplitude) {
        // Fills each read with 16-bit little-endian samples that alternate between +amplitude and
        // -amplitude, a square wave; an amplitude of 0 is silence.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // The condition i + 1 < sizeInBytes stops before a trailing odd byte, which is
                // left unwritten.
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    // The value (i / 2) % 2 flips the sign on every sample.
                    short v = (short) ((i / 2) % 2 == 0 ? amplitude : -amplitude);
                    // The low byte goes first, then the high byte.
                    audioData[offsetInBytes + i] = (byte) v;
                    audioData[offsetInBytes + i + 1] = (byte) (v >> 8);
                }
                try {
                    Thread.sleep(sizeInBytes / 32); // 16 kHz, 16 bit: 32 bytes a millisecond
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
    }

    @After
    public void releaseMicrophone() {
        // Stopping ends asynchronously, so the wait for STATUS_NO_READY must finish before the
        // source is cleared.
        AudioRecorder.getInstance().stopRecord();
        waitFor("the recorder", () -> AudioRecorder.getInstance().getStatus() == AudioRecorder.Status.STATUS_NO_READY);
        ShadowAudioRecord.clearSource();
    }

    private TestSpeech openSpeech() {
        // Granting both permissions up front skips the runtime request. openSpeechAsking leaves
        // them ungranted, so a test can answer the request by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_AUDIO);
        return openSpeechAsking();
    }

    private TestSpeech openSpeechAsking() {
        logIn("DRV", "amy", "pw-amy");
        TestHint hint = Robolectric.buildActivity(TestHint.class, new Intent().putExtra("TEST_TYPE", TestHint.EXAM_SPEAK)).setup().get();
        assertEquals(hint.getString(R.string.test_speak), text(hint, R.id.text_title));
        hint.findViewById(R.id.go_test).performClick();
        Intent next = nextStarted(hint);
        assertOpens(TestSpeech.class, next);
        TestSpeech speech = open(next);
        // The screen fetches a speech token when it opens, and tests start only once ACCESS_TOKEN
        // is stored.
        waitFor("a speech token", () -> !SPUtils.getInstance().getString("ACCESS_TOKEN", "").isEmpty());
        return speech;
    }

    /**
     * Passes a link to the WebView's client as if the page had requested it, returning whether the
     * client handled it.
     */
    private static boolean link(TestSpeech speech, String url) {
        WebView web = speech.findViewById(R.id.test_webview);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private static String lastScript(TestSpeech speech) {
        return shadowOf((WebView) speech.findViewById(R.id.test_webview)).getLastEvaluatedJavascript();
    }

    /** Records for a while and stops, waiting for the answer of the scoring socket. */
    private static void takeAndWait(TestSpeech speech, String what, java.util.function.BooleanSupplier answered) throws Exception {
        // Two taps 600 ms apart start and stop recording; the score arrives later over the socket,
        // hence the wait.
        link(speech, "runjs:runClickSpeakRecord()");
        Thread.sleep(600);
        link(speech, "runjs:runClickSpeakRecord()");
        waitFor(what, answered);
    }

    @Test
    public void aTakeIsStreamedScoredShownAndTheNextQuestionFollowsItsUpload() throws Exception {
        TestSpeech speech = openSpeech();
        String html = shadowOf((WebView) speech.findViewById(R.id.test_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Could we move the meeting to Friday?") && !html.contains("###"));
        // Opening the speech test leaves the quiz base URL unchanged.
        assertEquals("https://equiz.example/", ConstValue.getBaseUrl());

        link(speech, "runjs:runClickListen()");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Could we move the meeting to Friday?", shadowOf(tts).getLastSpokenText());
        // When the utterance is done, the screen calls playListen() in the page.
        shadowOf(tts).getUtteranceProgressListener().onDone("x");
        ShadowLooper.idleMainLooper();
        assertEquals("playListen()", lastScript(speech));

        microphone(6997);
        // An amplitude of 6997 scores 87.5, which the page receives through changeScore. The
        // prompt sent to the socket has lost its question mark.
        takeAndWait(speech, "the score", () -> lastScript(speech).startsWith("changeScore"));
        assertEquals("changeScore(\"87.5\");", lastScript(speech));
        assertEquals("Could we move the meeting to Friday", servers.speech.prompts().get(0));
        // The take is also saved as a WAV file longer than the standard 44-byte header.
        File wav = new File(FileUtil.getWavFileAbsolutePath("speak.wav"));
        assertTrue(wav.length() > 44);

        // Giving the file a 600 ms media length lets playback end within the idled second. A tap
        // after scoring plays the take instead of recording.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(600, 0));
        link(speech, "runjs:runClickSpeakRecord()");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("playRecordEnd()", lastScript(speech));

        // "again" starts over: the next tap records a new take
        link(speech, "runjs:runClickAgain()");
        link(speech, "runjs:runClickSpeakRecord()");
        // After "again", a tap records once more instead of playing the take.
        assertEquals(AudioRecorder.Status.STATUS_START, AudioRecorder.getInstance().getStatus());
        Thread.sleep(400);
        link(speech, "runjs:runClickSpeakRecord()");
        waitFor("the new take's score", () -> servers.speech.prompts().size() == 2
                && AudioRecorder.getInstance().getStatus() == AudioRecorder.Status.STATUS_NO_READY);

        // runClickScore opens the details: the score and one row per word of the seven-word
        // prompt.
        link(speech, "runjs:runClickScore()");
        Intent details = shadowOf(speech).getNextStartedActivity();
        assertOpens(SpeechScoreDetails.class, details);
        SpeechScoreDetails scores = open(details);
        assertEquals("87.5", text(scores, R.id.text_score));
        ListView words = scores.findViewById(R.id.list_word_score);
        assertEquals(7, words.getAdapter().getCount());
        android.view.View first = words.getAdapter().getView(0, null, words);
        assertEquals("could", ((TextView) first.findViewById(R.id.item_word)).getText().toString());
        assertEquals("87.5", ((TextView) first.findViewById(R.id.item_word_score)).getText().toString());

        // Moving on uploads the score of question 1 to the quiz stub, and then the next question
        // loads.
        speech.findViewById(R.id.bt_right).performClick();
        waitFor("the next question", () -> shadowOf((WebView) speech.findViewById(R.id.test_webview))
                .getLastLoadDataWithBaseURL().data.contains("Please send me the invoice"));
        assertEquals(87.5, servers.quiz.speakingScores("101").get(1), 0.001);

        // the next prompt goes to the socket cleaned of its punctuation
        microphone(4000);
        takeAndWait(speech, "the next score", () -> lastScript(speech).equals("changeScore(\"50.0\");"));
        // The socket's third prompt is the second question's text with its punctuation removed.
        assertEquals("Please send me the invoice thank you", servers.speech.prompts().get(2));
    }

    @Test
    public void silenceIsReportedAndAnUnscoredQuestionUploadsZero() throws Exception {
        TestSpeech speech = openSpeech();
        microphone(0);
        // A silent take gets no score. The screen shows a toast instead, and moving on uploads 0
        // for question 1.
        takeAndWait(speech, "the silence answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("您沒有說話，系統無法評測。", ShadowToast.getTextOfLatestToast());
        speech.findViewById(R.id.bt_right).performClick();
        waitFor("the upload", () -> servers.quiz.speakingScores("101").containsKey(1));
        assertEquals(0.0, servers.quiz.speakingScores("101").get(1), 0.0);
    }

    @Test
    public void theFortyFiveSecondTimerEndsATake() {
        TestSpeech speech = openSpeech();
        microphone(4000);
        link(speech, "runjs:runClickSpeakRecord()");
        assertEquals(AudioRecorder.Status.STATUS_START, AudioRecorder.getInstance().getStatus());
        // A main-looper timer cuts the recording at 45 seconds, and the take is then scored as
        // usual.
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        assertEquals("playRecordEnd()", lastScript(speech));
        waitFor("the score", () -> lastScript(speech).startsWith("changeScore"));
    }

    @Test
    public void anExpiredTokenIsRefreshedAndABadSocketTokenRefreshesAgain() throws Exception {
        TestSpeech first = openSpeech();
        String registered = SPUtils.getInstance().getString("ACCESS_TOKEN");
        first.finish();
        // fetched long enough ago to have run out
        SPUtils.getInstance().put("GET_TOKEN_TIME", System.currentTimeMillis() - 3601_000L);
        TestSpeech speech = Robolectric.buildActivity(TestSpeech.class).setup().get();
        waitFor("a refreshed token", () -> !SPUtils.getInstance().getString("ACCESS_TOKEN").equals(registered));
        String refreshed = SPUtils.getInstance().getString("ACCESS_TOKEN");

        // expireTokens makes the socket reject the current token, so starting a take refreshes it
        // once more.
        servers.speech.expireTokens();
        microphone(4000);
        link(speech, "runjs:runClickSpeakRecord()");
        waitFor("a token refreshed for the socket", () -> !SPUtils.getInstance().getString("ACCESS_TOKEN").equals(refreshed));
        assertEquals("https://equiz.example/", ConstValue.getBaseUrl());
    }

    @Test
    public void aRefusedRefreshClearsTheTokenSoTheNextTapRegisters() {
        TestSpeech first = openSpeech();
        first.finish();
        // A fetch time of 0 makes the token expired. With refresh tokens forgotten, the refresh is
        // refused and the screen clears mAccessToken.
        SPUtils.getInstance().put("GET_TOKEN_TIME", 0L);
        servers.speech.forgetRefreshTokens();
        TestSpeech speech = Robolectric.buildActivity(TestSpeech.class).setup().get();
        String old = SPUtils.getInstance().getString("ACCESS_TOKEN");
        waitFor("the refused refresh", () -> "".equals(ReflectionHelpers.getField(speech, "mAccessToken")));
        // With no token, the tap registers for a new one instead of recording, so the recorder
        // stays not ready.
        link(speech, "runjs:runClickSpeakRecord()");
        waitFor("a new registration", () -> !SPUtils.getInstance().getString("ACCESS_TOKEN").equals(old));
        assertEquals(AudioRecorder.Status.STATUS_NO_READY, AudioRecorder.getInstance().getStatus());
    }

    @Test
    public void leavingAsksFirstAndWarnsWhileRecording() {
        TestSpeech speech = openSpeech();
        // Return asks before leaving, and declining keeps the screen open.
        speech.findViewById(R.id.bt_return).performClick();
        assertEquals(speech.getString(R.string.exist_test), dialogMessage());
        pressDialogButton(R.id.btn_neg);
        microphone(4000);
        link(speech, "runjs:runClickSpeakRecord()");
        // Moving on while recording shows a warning instead of leaving.
        speech.findViewById(R.id.bt_right).performClick();
        assertEquals(speech.getString(R.string.recording_warning), dialogMessage());
        pressDialogButton(R.id.btn_neg);
        // The second tap stops recording. The back key then asks to leave, and confirming finishes
        // the screen.
        link(speech, "runjs:runClickSpeakRecord()");
        speech.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(speech.getString(R.string.exist_test), dialogMessage());
        pressDialogButton(R.id.btn_pos);
        assertTrue(speech.isFinishing());
    }

    @Test
    public void aDenialThatMayBeAskedAgainClosesTheScreen() {
        TestSpeech speech = openSpeechAsking();
        String[] asked = shadowOf(speech).getLastRequestedPermission().requestedPermissions;
        // With a rationale allowed, denying the microphone closes the screen even though the
        // second permission was granted.
        shadowOf(speech.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        speech.onRequestPermissionsResult(123, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(speech.isFinishing());
    }

    @Test
    public void deniedPermissionsOfferTheSettings() {
        TestSpeech speech = openSpeechAsking();
        String[] asked = shadowOf(speech).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        // When both permissions are denied without a rationale, an alert offers the settings, and
        // its positive button opens the app's details page.
        speech.onRequestPermissionsResult(123, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        android.app.AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        settings.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(speech).getNextStartedActivity();
        // Other activities may have been started before, so the loop skips ahead to the settings
        // intent.
        while (open != null && !"android.settings.APPLICATION_DETAILS_SETTINGS".equals(open.getAction())) {
            open = shadowOf(speech).getNextStartedActivity();
        }
        assertEquals("package:" + speech.getPackageName(), open.getData().toString());
    }
}
