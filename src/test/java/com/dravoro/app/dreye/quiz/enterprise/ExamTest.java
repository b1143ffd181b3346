/*
 * These Robolectric tests cover the enterprise exam list and taking an exam from it through
 * TestActivity, AnswerSheet and TestReport. A row is checked by having the adapter build a fresh
 * view and reading its TextViews, and a tap is an item click on the ListView. Extra exams are
 * added on the quiz server, and the list's one-minute reload is driven by idling the main looper.
 * ConstValue's exam flags and TestAPP.getListRecord are the shared state read after each step. The
 * record list is cleared before a history tap, so only the report's records are counted.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Enterprise exams. */
public class ExamTest extends AppTestBase {

    /**
     * Builds the exam screen and returns only after the adapter holds at least one row.
     */
    private ExamSelect examList() {
        ExamSelect exams = Robolectric.buildActivity(ExamSelect.class).setup().get();
        ListView list = exams.findViewById(R.id.exam_list);
        waitFor("the exam list", () -> list.getAdapter().getCount() > 0);
        return exams;
    }

    /**
     * Passing a null convertView makes the adapter inflate and bind a new row, so the check reads
     * the adapter's binding rather than an on-screen child.
     */
    private static View row(ExamSelect exams, int i) {
        ListView list = exams.findViewById(R.id.exam_list);
        return list.getAdapter().getView(i, null, list);
    }

    private static String cell(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Clicks with no view and uses the position as the id as well.
     */
    private static void tap(ExamSelect exams, int i) {
        ListView list = exams.findViewById(R.id.exam_list);
        list.performItemClick(null, i, i);
    }

    @Test
    public void anOpenExamIsTakenSubmittedOnceAndThenShowsItsHistory() {
        logIn("DRV", "ben", "pw-ben");
        ExamSelect exams = examList();
        assertEquals(5, ((ListView) exams.findViewById(R.id.exam_list)).getAdapter().getCount());
        View first = row(exams, 0);
        assertEquals("Monthly listening check", cell(first, R.id.exam_name));
        assertEquals("Sales", cell(first, R.id.group_name));
        // The time cell joins the prefix string, the exam's 30 minutes, and the minute suffix.
        assertEquals(exams.getString(R.string.exam_time_1) + "30" + exams.getString(R.string.exam_time_min), cell(first, R.id.exam_time));
        assertEquals(exams.getString(R.string.exam_state_normal), cell(first, R.id.exam_state));

        tap(exams, 0);
        Intent start = nextStarted(exams);
        assertOpens(TestActivity.class, start);
        assertEquals(ConstValue.IS_ENTERPRISE_EXAM, ConstValue.getEnterpriseExam());
        assertEquals(ConstValue.EXAM_MODE, ConstValue.getExamMode());
        TestActivity test = open(start);
        List<View> pages = ReflectionHelpers.getField(test, "mList_viewPager");
        // Answer 1 on the first page is picked. bt_right then opens the answer sheet, and the
        // sheet's bt_right uploads the exam and opens the report.
        test.webViewClient.shouldOverrideUrlLoading((WebView) pages.get(0), "runjs:runClickAnswer(1)");
        test.findViewById(R.id.bt_right).performClick();
        AnswerSheet sheet = open(shadowOf(test).getNextStartedActivity());
        sheet.findViewById(R.id.bt_right).performClick();
        TestReport report = open(nextStarted(sheet));
        // Returning from the report raises the history alert, and its positive button goes back to
        // the exam list.
        report.findViewById(R.id.bt_return).performClick();
        assertEquals(report.getString(R.string.exist_exam_history), dialogMessage());
        pressDialogButton(R.id.btn_pos);
        assertOpens(ExamSelect.class, shadowOf(report).getNextStartedActivity());

        // a second upload of the same exam is refused
        sheet.findViewById(R.id.bt_right).performClick();
        assertEquals(sheet.getString(R.string.upload_duplicate), dialogMessage());

        ExamSelect again = examList();
        View done = row(again, 0);
        assertEquals(again.getString(R.string.exam_state_finish), cell(done, R.id.exam_state));
        // Cleared so that the records checked below come only from the history tap.
        TestAPP.getListRecord().clear();
        tap(again, 0);
        Intent history = nextStarted(again);
        assertOpens(TestReport.class, history);
        // The first record keeps answer index 1, as picked above, and the second sub-question
        // stays not done; TEST_SUM counts both.
        assertEquals(ConstValue.STATUS_CORRECT, TestAPP.getListRecord().get(0).getUserAnswerStatus());
        assertEquals(1, TestAPP.getListRecord().get(0).getUserAnswerIndex());
        assertEquals(ConstValue.STATUS_NOT_DONE, TestAPP.getListRecord().get(1).getUserAnswerStatus());
        assertEquals(2, history.getIntExtra("TEST_SUM", 0));
    }

    @Test
    public void eachStateShowsItsLabelAndItsTapAnswers() {
        logIn("DRV", "ben", "pw-ben");
        ExamSelect exams = examList();
        View notStarted = row(exams, 1);
        assertEquals("Sales,Support", cell(notStarted, R.id.group_name));
        assertEquals(exams.getString(R.string.exam_not_start), cell(notStarted, R.id.exam_state));
        SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        // The expected start is now plus 10080 minutes. Only the first ten characters, yyyy.MM.dd,
        // are compared, so the hour and minute don't matter.
        assertTrue(cell(notStarted, R.id.exam_start_time).startsWith(f.format(new Date(System.currentTimeMillis() + 10080 * 60000L)).substring(0, 10)));
        assertEquals(exams.getString(R.string.exam_state_in_test), cell(row(exams, 2), R.id.exam_state));
        TextView ended = row(exams, 3).findViewById(R.id.exam_state);
        assertEquals(exams.getString(R.string.exam_state_expired), ended.getText().toString());
        assertEquals(Color.rgb(0xea, 0x78, 0x65), ended.getCurrentTextColor());

        tap(exams, 1);
        assertEquals(exams.getString(R.string.exam_not_start_hint), dialogMessage());
        pressDialogButton(R.id.btn_pos);
        tap(exams, 2);
        assertEquals(exams.getString(R.string.exam_in_test_hint), dialogMessage());
        pressDialogButton(R.id.btn_pos);
        // Row 4 has no content; its alert is closed with btn_neg.
        tap(exams, 4);
        assertEquals(exams.getString(R.string.exam_content_null), dialogMessage());
        pressDialogButton(R.id.btn_neg);

        // The ended exam still opens a report, built from two records with the first not done.
        tap(exams, 3);
        Intent report = nextStarted(exams);
        assertOpens(TestReport.class, report);
        assertEquals(2, TestAPP.getListRecord().size());
        assertEquals(ConstValue.STATUS_NOT_DONE, TestAPP.getListRecord().get(0).getUserAnswerStatus());
    }

    @Test
    public void moreThanFiftyExamsAllArriveAndTheListReloadsEveryMinute() {
        logIn("DRV", "amy", "pw-amy");
        long now = System.currentTimeMillis();
        // Sixty extra exams on top of amy's four give 64 rows, which arrive as pages of 50 and 14.
        for (int i = 0; i < 60; i++) {
            servers.quiz.addExam(100 + i, "Extra exam " + i, Arrays.asList(1), now - 60000, now + 3600000, 600, Collections.singletonList(3));
        }
        ExamSelect exams = Robolectric.buildActivity(ExamSelect.class).setup().get();
        ListView list = exams.findViewById(R.id.exam_list);
        // the list is shown once both pages of 50 have arrived
        waitFor("both pages", () -> !((android.app.Dialog) ReflectionHelpers.getField(exams, "mLoading")).isShowing());
        // Sixty exams were added to the server, and amy's four existing exams are expected in the
        // list as well.
        assertEquals(64, list.getAdapter().getCount());
        servers.quiz.addExam(200, "Late exam", Arrays.asList(1), now - 60000, now + 3600000, 600, Collections.singletonList(3));
        // Idling sixty seconds fires the timed reload, which must pick up the late exam for a
        // total of 65.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // a tap while the list reloads is ignored
        tap(exams, 0);
        waitFor("the reloaded list", () -> list.getAdapter().getCount() == 65);
        // One more second lets anything a tap might have posted run, before checking that nothing
        // started.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(null, shadowOf(exams).getNextStartedActivity());
    }

    /**
     * Linear search by the bound exam name; it fails the test when no row matches.
     */
    private static int rowNamed(ExamSelect exams, String name) {
        ListView list = exams.findViewById(R.id.exam_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (cell(row(exams, i), R.id.exam_name).equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no exam " + name);
    }

    @Test
    public void aQuestionWithoutPartsGetsNoPageAndItsExamSubmitsAndReports() {
        logIn("DRV", "ben", "pw-ben");
        long now = System.currentTimeMillis();
        // question 15 of the data has no sub-questions
        servers.quiz.addExam(300, "Warehouse exam", Arrays.asList(1), now - 60000, now + 3600000, 600, Arrays.asList(15, 1));
        servers.quiz.addExam(301, "Old warehouse exam", Arrays.asList(1), now - 7200000, now - 3600000, 600, Arrays.asList(15, 1));
        ExamSelect exams = examList();
        tap(exams, rowNamed(exams, "Warehouse exam"));
        TestActivity test = open(nextStarted(exams));
        // Of questions 15 and 1, only question 1 has sub-questions, so the pager holds a single
        // page.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) test.findViewById(R.id.test_viewpager)).getAdapter().getCount());
        List<View> pages = ReflectionHelpers.getField(test, "mList_viewPager");
        test.webViewClient.shouldOverrideUrlLoading((WebView) pages.get(0), "runjs:runClickAnswer(1)");
        test.findViewById(R.id.bt_right).performClick();
        AnswerSheet sheet = open(shadowOf(test).getNextStartedActivity());
        sheet.findViewById(R.id.bt_right).performClick();
        assertOpens(TestReport.class, nextStarted(sheet));
        // The last upload the server received carries this exam's id.
        assertEquals(300, servers.quiz.lastUpload().get("exam_id").getAsInt());

        // the ended exam and the taken one report their one record
        TestAPP.getListRecord().clear();
        tap(exams, rowNamed(exams, "Old warehouse exam"));
        assertOpens(TestReport.class, nextStarted(exams));
        assertEquals(1, TestAPP.getListRecord().size());
        TestAPP.getListRecord().clear();
        tap(exams, rowNamed(exams, "Warehouse exam"));
        assertOpens(TestReport.class, nextStarted(exams));
        assertEquals(ConstValue.STATUS_CORRECT, TestAPP.getListRecord().get(0).getUserAnswerStatus());
        assertEquals(1, TestAPP.getListRecord().size());
    }

    @Test
    public void aFailedReloadLeavesTheListToTheNextReload() throws Exception {
        logIn("DRV", "ben", "pw-ben");
        ExamSelect exams = examList();
        ListView list = exams.findViewById(R.id.exam_list);
        // Only the count call fails, so the timed reload fails at its first step.
        failing(500, "", "api/v1/exam/exam_count");
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // the list view is laid out again while the reload runs
        list.requestLayout();
        list.layout(0, 0, 480, 800);
        waitFor("the failed reload", () -> !loading(exams));
        // Restoring the base URL and re-running Api.init lets the following timed reload succeed.
        ConstValue.setBaseUrl("https://equiz.example/");
        com.dravoro.app.dreye.quiz.enterprise.api.Api.init();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // The list is back to ben's five exams and still answers taps as before.
        waitFor("the next reload", () -> list.getAdapter().getCount() == 5);
        tap(exams, 1);
        assertEquals(exams.getString(R.string.exam_not_start_hint), dialogMessage());
    }

    @Test
    public void aRefusalShowsTheServersMessage() throws Exception {
        logIn("DRV", "ben", "pw-ben");
        ExamSelect exams = examList();
        // ben leaves the Sales group after the list was loaded
        com.dravoro.app.dreye.quiz.enterprise.api.Api.call().SetUserGroup(new com.google.gson.JsonParser()
                .parse("{\"group\":[{\"id\":2}]}").getAsJsonObject()).execute();
        tap(exams, 0);
        // The refusal's text comes from the server, not from app resources, and no activity
        // starts.
        assertEquals("This exam is not for your group", dialogMessage());
        assertEquals(null, shadowOf(exams).getNextStartedActivity());
    }

    @Test
    public void noExamsShowsTheAlertWhoseOkCloses() {
        // eve's company has no exams, so the empty-list alert shows at once, and its negative
        // button finishes the screen.
        logIn("SOLO", "eve", "pw-eve");
        ExamSelect exams = Robolectric.buildActivity(ExamSelect.class).setup().get();
        assertEquals(exams.getString(R.string.exam_list_null), dialogMessage());
        pressDialogButton(R.id.btn_neg);
        assertTrue(exams.isFinishing());
    }
}
