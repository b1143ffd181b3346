/*
 * Robolectric tests for the practice flow, from the TestSelect tiles through TimeSelect or
 * TestHint to TestActivity, then the AnswerSheet, the TestReport and the analysis view. The
 * screens share state through static holders: TestAPP keeps the fetched test data and the answer
 * records, and ConstValue keeps the exam type and mode, so a later screen reads what an earlier
 * one set. Answers, listening and stars are driven by passing runjs: and searchurl: links to the
 * test's WebViewClient. Timers are advanced with ShadowLooper instead of real waiting. Results are
 * checked against what the quiz server stub recorded.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;

/** Practice menu, time choice, hints, taking a test, answer sheet, report. */
public class PracticeTest extends AppTestBase {

    /**
     * Clicks a cell the way a user would: the adapter builds the cell's view, so the item click
     * listener gets a real view, with the position doubling as the id.
     */
    static void clickCell(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void eachPracticeTileOpensItsNextStep() {
        logIn("DRV", "amy", "pw-amy");
        TestSelect select = Robolectric.buildActivity(TestSelect.class).setup().get();
        GridView grid = select.findViewById(R.id.grid_select);
        assertEquals(6, grid.getAdapter().getCount());
        // Each row gives the screen a tile opens and the TEST_TYPE extra it must carry; -1 means
        // the extra is not checked. Tiles 0 and 2 choose a time first, tiles 1 and 3 show a hint,
        // and tiles 4 and 5 open bank and tag selection.
        Object[][] expect = {{TimeSelect.class, 0}, {TestHint.class, 1}, {TimeSelect.class, 2},
                {TestHint.class, 3}, {TestBankSelect.class, -1}, {TagSelect.class, -1}};
        // The tiles are clicked one after another on the same screen, and nextStarted takes the
        // intent each click started.
        for (int i = 0; i < expect.length; i++) {
            clickCell(grid, i);
            Intent next = nextStarted(select);
            assertOpens((Class) expect[i][0], next);
            if ((int) expect[i][1] >= 0) {
                assertEquals(expect[i][1], next.getIntExtra("TEST_TYPE", -1));
            }
        }
        // the ten-minute test fetched one group before its hint
        assertEquals(1, TestAPP.getTestData().getData().getExerciseData().size());
        select.findViewById(R.id.bt_return).performClick();
        Intent home = shadowOf(select).getNextStartedActivity();
        assertOpens(HomeActivity.class, home);
        // The return button goes home with FLAG_ACTIVITY_CLEAR_TASK, so the practice screens are
        // dropped from the back stack.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void hintsShowTitleTimeAndTextPerType() {
        logIn("DRV", "amy", "pw-amy");
        TestSelect select = Robolectric.buildActivity(TestSelect.class).setup().get();
        // Tile 3 is the ten-minute test, and its first hint is for listening.
        clickCell(select.findViewById(R.id.grid_select), 3);
        TestHint ten = open(nextStarted(select));
        assertEquals(ten.getString(R.string.test_ten_minute), text(ten, R.id.text_title));
        assertEquals("10" + ten.getString(R.string.time_minute), text(ten, R.id.time_minute));
        assertEquals(ten.getString(R.string.hint_listen_test), text(ten, R.id.text_hint));
        ten.findViewById(R.id.go_test).performClick();
        assertOpens(TestActivity.class, shadowOf(ten).getNextStartedActivity());
        // the next ten-minute test is a reading one
        clickCell(select.findViewById(R.id.grid_select), 3);
        TestHint reading = open(nextStarted(select));
        assertEquals(reading.getString(R.string.hint_read_test), text(reading, R.id.text_hint));

        // A hint built directly with EXAM_NORMAL shows the normal title and the required time in
        // whole minutes by integer division of seconds; for example, 2400 s shows as "40" followed
        // by the minute suffix.
        TestHint normal = Robolectric.buildActivity(TestHint.class, new Intent().putExtra("TEST_TYPE", TestHint.EXAM_NORMAL)).setup().get();
        assertEquals(normal.getString(R.string.test_normal), text(normal, R.id.text_title));
        assertEquals(TestAPP.getTestData().getData().getTimeRequired() / 60 + normal.getString(R.string.time_minute), text(normal, R.id.time_minute));
        // Opening the normal hint also sets the exam type to EXAM_TYPE_TEST.
        assertEquals(ConstValue.EXAM_TYPE_TEST, ConstValue.getExamType());
    }

    @Test
    public void aFailedQuestionRequestClosesTheLoadingDialog() throws Exception {
        logIn("DRV", "amy", "pw-amy");
        // Both question endpoints now answer 500, so every kind of test start fails.
        failing(500, "", "api/v1/exercise/questions", "api/v1/exercise/speaking_question");
        TestSelect select = Robolectric.buildActivity(TestSelect.class).setup().get();
        clickCell(select.findViewById(R.id.grid_select), 3);
        // The request ends asynchronously, so waitFor polls until that screen's loading dialog is
        // gone.
        waitFor("the ten-minute test's dialog to close", () -> !loading(select));
        TimeSelect time = Robolectric.buildActivity(TimeSelect.class, new Intent().putExtra("TEST_TYPE", 0)).setup().get();
        time.findViewById(R.id.go_test).performClick();
        waitFor("the timed test's dialog to close", () -> !loading(time));
        TestHint speak = Robolectric.buildActivity(TestHint.class, new Intent().putExtra("TEST_TYPE", TestHint.EXAM_SPEAK)).setup().get();
        speak.findViewById(R.id.go_test).performClick();
        waitFor("the speaking test's dialog to close", () -> !loading(speak));
        // No screen may move on after a failed fetch.
        assertEquals(null, shadowOf(select).getNextStartedActivity());
        assertEquals(null, shadowOf(time).getNextStartedActivity());
        assertEquals(null, shadowOf(speak).getNextStartedActivity());
    }

    /** Picks listening, takes the wheel's time, and returns the test screen it opens. */
    private TestActivity startListeningTest(float dragBy) {
        logIn("DRV", "amy", "pw-amy");
        TimeSelect time = Robolectric.buildActivity(TimeSelect.class, new Intent().putExtra("TEST_TYPE", 0)).setup().get();
        assertEquals(time.getString(R.string.test_listen), text(time, R.id.text_select));
        // AccountTest.drag swipes the wheel from y = 300 by dragBy pixels; a drag of 0 keeps the
        // wheel's starting time of 30 minutes.
        AccountTest.drag(time.findViewById(R.id.time_wheel), 300, 300 + dragBy);
        time.findViewById(R.id.go_test).performClick();
        Intent test = nextStarted(time);
        assertOpens(TestActivity.class, test);
        // The timed test runs in EXAM_MODE; the report later switches the mode to
        // EXAM_ANALYZE_MODE for review.
        assertEquals(ConstValue.EXAM_MODE, ConstValue.getExamMode());
        return open(test);
    }

    /**
     * Shows page i without animation and reads its WebView from the activity's private
     * mList_viewPager list by reflection, so the view matches pager item i.
     */
    private static WebView page(TestActivity test, int i) {
        ViewPager pager = test.findViewById(R.id.test_viewpager);
        // Selecting the page matters: leaving a page is when its time is counted, which the
        // used-time check relies on.
        pager.setCurrentItem(i, false);
        java.util.List<View> pages = org.robolectric.util.ReflectionHelpers.getField(test, "mList_viewPager");
        return (WebView) pages.get(i);
    }

    @Test
    public void theWheelTimeDecidesTheGroupCount() {
        // one item up from 30 minutes is 40 minutes: four groups, of which the data has two
        TestActivity test = startListeningTest(55 * 1.3f);
        // Forty minutes is 2400 seconds. The data holds only two groups, which give three
        // sub-questions, the last two being parts of one question, so the pager has three pages.
        assertEquals(2400, TestAPP.getTestData().getData().getTimeRequired());
        assertEquals(3, TestAPP.getTestData().getData().getQuestionCount());
        // The second part of the second question has index 1, shown to the user as part 2.
        assertEquals(2, TestAPP.getTestData().getData().getExerciseData().get(0).getQuestionData().get(1).getSubQuestions().get(1).getSubQuestionsIndex() + 1);
        assertEquals(3, ((ViewPager) test.findViewById(R.id.test_viewpager)).getAdapter().getCount());
    }

    @Test
    public void takingATestRecordsAnswersMarksListensAndSubmits() throws Exception {
        TestActivity test = startListeningTest(0);
        WebView first = page(test, 0);
        String html = shadowOf(first).getLastLoadDataWithBaseURL().data;
        // Every ### placeholder in the page template must have been filled in.
        assertFalse(html, html.contains("###"));
        assertTrue(html, html.contains("The meeting room") && html.contains("Question 1"));
        String third = shadowOf(page(test, 2)).getLastLoadDataWithBaseURL().data;
        // Pages are numbered across sub-questions, so the second part of the two-part question is
        // "Question 3 (part 2/2)".
        assertTrue(third, third.contains("Question 3 (part 2/2)"));

        page(test, 0);
        // runClickAnswer(1) chooses the second option on page 0, and runClickListen starts
        // speaking the question's lines.
        test.webViewClient.shouldOverrideUrlLoading(first, "runjs:runClickAnswer(1)");
        test.webViewClient.shouldOverrideUrlLoading(first, "runjs:runClickListen()");
        // The sleep lets speech begin and makes the time spent on page 0 reach the 300 ms checked
        // later.
        Thread.sleep(300);
        assertEquals("Where is the meeting room?", ShadowTextToSpeech.getLastTextToSpeechInstance() == null ? null
                : shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Finishing one utterance makes the screen speak the next listening line.
        shadowOf(tts).getUtteranceProgressListener().onDone("x");
        assertEquals("It is on the second floor.", shadowOf(tts).getLastSpokenText());
        // a later part of a multi-part listening question speaks its own line
        test.webViewClient.shouldOverrideUrlLoading(page(test, 2), "runjs:runClickListen()");
        assertEquals("What should be sent today?", shadowOf(tts).getLastSpokenText());
        // a later part with no line of its own speaks the question's
        TestAPP.getTestData().getData().getExerciseData().get(0).getQuestionData().get(1).getSubQuestions().get(1)
                .getSubQuestionListenContent().clear();
        test.webViewClient.shouldOverrideUrlLoading(page(test, 2), "runjs:runClickListen()");
        assertEquals(TestAPP.getTestData().getData().getExerciseData().get(0).getQuestionData().get(1).getListenContent().get(0)
                .getItemContent(), shadowOf(tts).getLastSpokenText());

        WebView second = page(test, 1);
        test.webViewClient.shouldOverrideUrlLoading(second, "runjs:runClickAnswer(0)");
        // runCheckQuestion marks page 1 for checking.
        test.webViewClient.shouldOverrideUrlLoading(second, "runjs:runCheckQuestion()");
        // Page 0 was answered correctly, page 1 wrongly with the check flag set to 1, and
        // untouched page 2 stays not done.
        assertEquals(ConstValue.STATUS_CORRECT, TestAPP.getListRecord().get(0).getUserAnswerStatus());
        assertEquals(ConstValue.STATUS_WRONG, TestAPP.getListRecord().get(1).getUserAnswerStatus());
        assertEquals(1, TestAPP.getListRecord().get(1).getUserAnswerCheck());
        assertEquals(ConstValue.STATUS_NOT_DONE, TestAPP.getListRecord().get(2).getUserAnswerStatus());
        // the time spent on the first page was counted when it was left
        assertTrue(TestAPP.getListRecord().get(0).getUserUsedTime() >= 300);

        // The right button opens the answer sheet: 2 done (pages 0 and 1), 1 not done and 1 marked
        // for checking.
        test.findViewById(R.id.bt_right).performClick();
        Intent sheetIntent = shadowOf(test).getNextStartedActivity();
        assertOpens(AnswerSheet.class, sheetIntent);
        AnswerSheet sheet = open(sheetIntent);
        assertEquals("2", text(sheet, R.id.text_done));
        assertEquals("1", text(sheet, R.id.text_not_done));
        assertEquals("1", text(sheet, R.id.text_need_check));
        GridView cells = sheet.findViewById(R.id.grid_answer);
        // Each cell's background shows its state: done, need check, not done.
        assertEquals(R.drawable.shape_done, shadowOf(cells.getAdapter().getView(0, null, cells).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.shape_need_check, shadowOf(cells.getAdapter().getView(1, null, cells).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.shape_not_done, shadowOf(cells.getAdapter().getView(2, null, cells).getBackground()).getCreatedFromResId());

        // Submitting from the sheet uploads the answers and opens the report.
        sheet.findViewById(R.id.bt_right).performClick();
        Intent reportIntent = nextStarted(sheet);
        assertOpens(TestReport.class, reportIntent);
        JsonObject up = servers.quiz.lastUpload();
        // The rates are whole percentages: 1 correct of 2 answered is 50, 2 answered of 3 is 200 /
        // 3 = 66 after truncation, and the one checked question is wrong, giving 0.
        assertEquals(50, up.get("correct_rate").getAsInt());
        assertEquals(66, up.get("answer_rate").getAsInt());
        assertEquals(0, up.get("check_correct_rate").getAsInt());
        JsonArray qs = up.getAsJsonArray("exercise_data").get(0).getAsJsonObject().getAsJsonArray("question_data");
        // Each sub-question's answer_id is the option chosen: 112 on the first question and 211 on
        // the second.
        assertEquals(112, qs.get(0).getAsJsonObject().getAsJsonArray("sub_question").get(0).getAsJsonObject().get("answer_id").getAsInt());
        assertEquals(211, qs.get(1).getAsJsonObject().getAsJsonArray("sub_question").get(0).getAsJsonObject().get("answer_id").getAsInt());
        // The wrongly answered sub-question 21 is recorded for user 101 under list 6 on the
        // server.
        assertEquals(Arrays.asList(21), servers.quiz.userSubs("101", 6));

        TestReport report = open(reportIntent);
        // The report counts the unanswered question as wrong, so it shows 1 correct and 2 wrong.
        assertEquals("1", text(report, R.id.text_correct));
        assertEquals("2", text(report, R.id.text_wrong));
        // The detail link toggles the rates panel, whose rates end with a percent sign.
        report.findViewById(R.id.text_detail).performClick();
        assertEquals(View.VISIBLE, report.findViewById(R.id.layout_detail).getVisibility());
        assertEquals("66%", text(report, R.id.text_rate_answer));
        assertEquals("50%", text(report, R.id.text_correct_rate));
        report.findViewById(R.id.text_detail).performClick();
        assertEquals(View.GONE, report.findViewById(R.id.layout_detail).getVisibility());

        // A report cell opens the test in analysis mode at that page, passed as ANALYZE_POS.
        clickCell(report.findViewById(R.id.grid_report), 1);
        Intent analysis = shadowOf(report).getNextStartedActivity();
        assertEquals(1, analysis.getIntExtra("ANALYZE_POS", -1));
        assertEquals(ConstValue.EXAM_ANALYZE_MODE, ConstValue.getExamMode());
        TestActivity review = open(analysis);
        String jx = shadowOf(page(review, 1)).getLastLoadDataWithBaseURL().data;
        // In analysis, the page script highlights the right option and the wrong chosen one and
        // includes the explanation text.
        assertTrue(jx.contains("HighlightRightAnswer(2);") && jx.contains("HighlightErrorAnswer(1);"));
        assertTrue(jx.contains("The speaker moves the deadline"));

        // The report's right button opens the score curve. Return asks first, and confirming goes
        // back to TestSelect.
        report.findViewById(R.id.bt_right).performClick();
        assertOpens(TestCurve.class, shadowOf(report).getNextStartedActivity());
        report.findViewById(R.id.bt_return).performClick();
        assertEquals(report.getString(R.string.exist_test), dialogMessage());
        pressDialogButton(R.id.btn_pos);
        assertOpens(TestSelect.class, shadowOf(report).getNextStartedActivity());
    }

    @Test
    public void starringAndLookingUpAWordGoThroughTheServer() throws Exception {
        TestActivity test = startListeningTest(0);
        WebView first = page(test, 0);
        // Starring and looking up words are checked in analysis mode.
        ConstValue.setExamMode(ConstValue.EXAM_ANALYZE_MODE);
        // own reads the first sub-question's isUserOwn flag, which the star toggles.
        java.util.function.BooleanSupplier own = () -> TestAPP.getTestData().getData().getExerciseData().get(0).getQuestionData().get(0).getSubQuestions().get(0).getIsUserOwn();
        test.webViewClient.shouldOverrideUrlLoading(first, "runjs:runClickStar()");
        // The star goes through the server asynchronously, so the flag is polled. Each toggle adds
        // sub-question 11 to list 5 or removes it.
        waitFor("the star", own);
        assertEquals(Arrays.asList(11), servers.quiz.userSubs("101", 5));
        test.webViewClient.shouldOverrideUrlLoading(first, "runjs:runClickStar()");
        waitFor("the un-star", () -> !own.getAsBoolean());
        assertEquals(Arrays.asList(), servers.quiz.userSubs("101", 5));
        test.webViewClient.shouldOverrideUrlLoading(first, "runjs:runClickStar()");
        waitFor("the star again", own);
        assertEquals(Arrays.asList(11), servers.quiz.userSubs("101", 5));

        // A searchurl: link opens a dictionary dialog whose WebView loads the lookup page for that
        // word.
        test.webViewClient.shouldOverrideUrlLoading(first, "searchurl:invoice");
        android.app.Dialog lookUp = ShadowDialog.getLatestDialog();
        WebView dict = lookUp.findViewById(R.id.wv_searchcontent);
        assertEquals("https://dict.example/dict_new/dict_mobile_quiz.php?addnote=1&w=invoice&prac=no", shadowOf(dict).getLastLoadedUrl());
        // Clicking the add-note link adds the word the first time; the second attempt is reported
        // as a duplicate.
        HomeTest.click(dict, ConstValue.ADD_NOTE_URL + "invoice");
        assertEquals(test.getString(R.string.add_word_note_OK), dialogMessage());
        HomeTest.click(dict, ConstValue.ADD_NOTE_URL + "invoice");
        waitFor("the duplicate", () -> dialogMessage().equals(test.getString(R.string.add_word_duplicate)));
        // When the endpoint refuses with a status body, the dialog shows the fixed failure text.
        failing(403, "{\"status\":\"FA1099\"}", "api/v1/dictionary/add_word_note");
        HomeTest.click(dict, ConstValue.ADD_NOTE_URL + "agenda");
        waitFor("the refusal", () -> dialogMessage().equals("add word note fail!"));
    }

    @Test
    public void timeOverShowsTheSubmitCountdownThenUploads() {
        TestActivity test = startListeningTest(0);
        page(test, 0);
        // After one answer on page 0, 1800 seconds (the full 30 minutes) pass and the submit hint
        // appears.
        test.webViewClient.shouldOverrideUrlLoading(page(test, 0), "runjs:runClickAnswer(1)");
        ShadowLooper.idleMainLooper(1800, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(test.getString(R.string.submit_hint), dialogMessage());
        // The hint shows a countdown in seconds. Seven seconds after time ran out, the test has
        // submitted and opened the report.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_time_count)).getText().toString().endsWith("s"));
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertOpens(TestReport.class, nextStarted(test));
        // The uploaded used time is the whole allowed 1800 seconds.
        assertEquals(1800, servers.quiz.lastUpload().get("used_time").getAsInt());
    }

    @Test
    public void timeOverWhileTheSheetIsOpenSubmitsFromTheSheet() {
        TestActivity test = startListeningTest(0);
        test.findViewById(R.id.bt_right).performClick();
        AnswerSheet sheet = open(shadowOf(test).getNextStartedActivity());
        // If time runs out while the sheet is on top, the sheet shows the submit hint itself and
        // submits on confirm.
        ShadowLooper.idleMainLooper(1800, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(sheet.getString(R.string.submit_hint), dialogMessage());
        pressDialogButton(R.id.btn_pos);
        assertOpens(TestReport.class, nextStarted(sheet));
    }

    @Test
    public void aCellOfTheSheetReturnsToThatQuestion() {
        TestActivity test = startListeningTest(0);
        test.findViewById(R.id.bt_right).performClick();
        org.robolectric.android.controller.ActivityController<AnswerSheet> shown =
                Robolectric.buildActivity(AnswerSheet.class, shadowOf(test).getNextStartedActivity()).setup();
        AnswerSheet sheet = shown.get();
        clickCell(sheet.findViewById(R.id.grid_answer), 2);
        // A sheet cell returns its position both as the result code and as the TestNo string
        // extra, and then the sheet closes.
        assertEquals(2, shadowOf(sheet).getResultCode());
        assertEquals("2", shadowOf(sheet).getResultIntent().getStringExtra("TestNo"));
        assertTrue(sheet.isFinishing());
        // the closed sheet no longer answers the test's time-over broadcast
        shown.destroy();
        // The timer broadcast is sent after destroy. No shown dialog may belong to the sheet, so
        // each dialog's base context is compared with it.
        LocalBroadcastManager.getInstance(sheet).sendBroadcast(new Intent("com.dreye.quiz.timer"));
        ShadowLooper.idleMainLooper();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(((android.content.ContextWrapper) d.getContext()).getBaseContext() == sheet);
        }
    }
}
