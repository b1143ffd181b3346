/*
 * These Robolectric tests cover the question bank screens: wrong-question, own-question and AI
 * practice, browsing the user's own questions, and level and tag practice. Each test logs in,
 * seeds the quiz server through the app's own Api calls, builds an activity, clicks grid or list
 * cells, and opens the next started activity. Screens share state through the global ConstValue
 * mode and type values and TestAPP's test data, and the tests read that state back. A picked
 * answer is a "runjs:" URL handed to the activity's webViewClient, followed by a press on
 * bt_right. waitFor polls until the asynchronous loads finish.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** Question bank practice, question browse, level and tag practice. */
public class BankTest extends AppTestBase {

    /** Saves a result through the app's own upload call: each sub-question with the given answer. */
    private static void upload(int[][] subAnswers) throws Exception {
        // Each row is {question id, sub id, answer id}, and each row becomes one question object
        // with answer_status fixed at 2 and used_time at 5. For example, {1, 11, 111} becomes
        // {"id":1,"sub_question":[{"sub_id":11,"answer_id":111,...}]}.
        StringBuilder qs = new StringBuilder();
        for (int[] s : subAnswers) {
            // A comma goes in only once the builder already holds text, so the first object has no
            // leading separator.
            qs.append(qs.length() > 0 ? "," : "").append("{\"id\":").append(s[0]).append(",\"sub_question\":[{\"sub_id\":")
                    .append(s[1]).append(",\"answer_id\":").append(s[2]).append(",\"answer_status\":2,\"answer_check\":0,\"used_time\":5}]}");
        }
        // The objects sit under exam_id 0 in a single exercise_data entry, and execute() runs
        // synchronously, so the server holds the result before any screen asks for it.
        Api.call().UploadTestResult(new JsonParser().parse("{\"exam_id\":0,\"exercise_data\":[{\"question_data\":[" + qs + "]}]}")
                .getAsJsonObject()).execute();
    }

    /**
     * Sends action "open" for one sub-question of one question and waits for the reply; the tests
     * then expect that question in the user's own bank.
     */
    private static void star(int questionId, int subId) throws Exception {
        Api.call().OperateUserQuestions(new JsonParser().parse("{\"action\":\"open\",\"question_data\":[{\"id\":" + questionId
                + ",\"sub_questions\":[{\"sub_id\":" + subId + "}]}]}").getAsJsonObject()).execute();
    }

    /**
     * Reads the activity's private page list by reflection and assumes page i exists and is a
     * WebView.
     */
    private static WebView page(TestActivity test, int i) {
        List<View> pages = ReflectionHelpers.getField(test, "mList_viewPager");
        return (WebView) pages.get(i);
    }

    /**
     * Reads the first question of the first exercise in the test data the app currently holds, so
     * its value changes once more questions load.
     */
    private static int questionId() {
        return TestAPP.getTestData().getData().getExerciseData().get(0).getQuestionData().get(0).getId();
    }

    @Test
    public void wrongQuestionsComeOneAtATimeWithAnalysisAndNext() throws Exception {
        logIn("DRV", "amy", "pw-amy");
        // The test expects these two results to make up the wrong-question bank, with question 1
        // first and question 3 next.
        upload(new int[][]{{1, 11, 111}, {3, 31, 312}});
        TestBankSelect bank = Robolectric.buildActivity(TestBankSelect.class).setup().get();
        GridView grid = bank.findViewById(R.id.grid_select);
        // Practice mode shows three cells, while browse mode shows two.
        assertEquals(3, grid.getAdapter().getCount());
        PracticeTest.clickCell(grid, 0);
        TestActivity test = open(nextStarted(bank));
        assertEquals(ConstValue.QUESTIONS_MODE, ConstValue.getExamMode());
        assertEquals(1, questionId());
        assertEquals(test.getString(R.string.text_analyze), text(test, R.id.bt_right));

        // Picks answer 1 on the first page, as the page script would, before the analysis is
        // requested.
        test.webViewClient.shouldOverrideUrlLoading(page(test, 0), "runjs:runClickAnswer(1)");
        test.findViewById(R.id.bt_right).performClick();
        waitFor("the analysis", () -> ConstValue.getExamMode() == ConstValue.ANALYZE_MODE);
        assertEquals(test.getString(R.string.next_one), text(test, R.id.bt_right));
        // The page is reloaded for the analysis, and its data must carry the script call that
        // marks the right answer.
        assertTrue(shadowOf(page(test, 0)).getLastLoadDataWithBaseURL().data.contains("HighlightRightAnswer(2);"));
        assertEquals(Arrays.asList(31), servers.quiz.userSubs("101", 6));

        // On the analysis page the same button now moves on and loads the second wrong question.
        test.findViewById(R.id.bt_right).performClick();
        waitFor("the next question", () -> ConstValue.getExamMode() == ConstValue.QUESTIONS_MODE);
        assertEquals(3, questionId());
    }

    @Test
    public void emptyBanksAlert() {
        // Nothing is uploaded or starred, so both banks are empty; btn_pos closes the first alert
        // before the second cell is tapped, and no activity may start.
        logIn("DRV", "amy", "pw-amy");
        TestBankSelect bank = Robolectric.buildActivity(TestBankSelect.class).setup().get();
        GridView grid = bank.findViewById(R.id.grid_select);
        PracticeTest.clickCell(grid, 0);
        assertEquals(bank.getString(R.string.wrongquestions_null), dialogMessage());
        pressDialogButton(R.id.btn_pos);
        PracticeTest.clickCell(grid, 1);
        assertEquals(bank.getString(R.string.myquestions_null), dialogMessage());
        assertEquals(null, shadowOf(bank).getNextStartedActivity());
    }

    @Test
    public void failedAnswersCloseTheLoadingDialog() throws Exception {
        logIn("DRV", "amy", "pw-amy");
        // The star gives the own bank something to count. Then every loading step is failed with a
        // 500, so each test below checks that its loading dialog closes instead of staying up.
        star(4, 41);
        failing(500, "", "api/v1/exercise/user_questions_count", "api/v1/exercise/questions",
                "api/v1/exercise/level_questions", "api/v1/exercise/tag_questions");
        TestBankSelect bank = Robolectric.buildActivity(TestBankSelect.class).setup().get();
        GridView grid = bank.findViewById(R.id.grid_select);
        PracticeTest.clickCell(grid, 1);
        waitFor("the count's dialog to close", () -> !loading(bank));
        PracticeTest.clickCell(grid, 2);
        waitFor("the AI questions' dialog to close", () -> !loading(bank));
        TagSelect tags = Robolectric.buildActivity(TagSelect.class).setup().get();
        PracticeTest.clickCell(tags.findViewById(R.id.grid_level), 1);
        waitFor("the level's dialog to close", () -> !loading(tags));
        ListView list = tags.findViewById(R.id.tag_list);
        waitFor("the tags", () -> list.getAdapter() != null);
        // Position 1 is the first selectable tag, because position 0 is a title row.
        list.performItemClick(null, 1, 1);
        waitFor("the tag's dialog to close", () -> !loading(tags));

        // A second pass fails only the question list, and that click must also close its dialog
        // and start nothing.
        failing(500, "", "api/v1/exercise/user_questions");
        PracticeTest.clickCell(grid, 1);
        waitFor("the bank's dialog to close", () -> !loading(bank));
        assertEquals(null, shadowOf(bank).getNextStartedActivity());
        assertEquals(null, shadowOf(tags).getNextStartedActivity());
    }

    @Test
    public void ownAndAiQuestionsOpenAndNextLoadsMore() throws Exception {
        logIn("DRV", "amy", "pw-amy");
        // The two stars put questions 4 and 5 in the own bank, and the test expects the own list
        // to open on question 4.
        star(4, 41);
        star(5, 51);
        TestBankSelect bank = Robolectric.buildActivity(TestBankSelect.class).setup().get();
        GridView grid = bank.findViewById(R.id.grid_select);
        PracticeTest.clickCell(grid, 1);
        open(nextStarted(bank));
        assertEquals(4, questionId());
        assertEquals(ConstValue.USER_QUESTIONS, ConstValue.getExamType());

        PracticeTest.clickCell(grid, 2);
        TestActivity ai = open(nextStarted(bank));
        assertEquals(ConstValue.AI_QUESTIONS, ConstValue.getExamType());
        // The AI set is expected to start at question 1 and, after an answer and its analysis, to
        // load question 2.
        assertEquals(1, questionId());
        ai.webViewClient.shouldOverrideUrlLoading(page(ai, 0), "runjs:runClickAnswer(1)");
        ai.findViewById(R.id.bt_right).performClick();
        waitFor("the analysis", () -> ConstValue.getExamMode() == ConstValue.ANALYZE_MODE);
        ai.findViewById(R.id.bt_right).performClick();
        // sub-question 11 is now seen and right, so the AI set moves on
        waitFor("more AI questions", () -> ConstValue.getExamMode() == ConstValue.QUESTIONS_MODE);
        assertEquals(2, questionId());
    }

    /** Drags the pager one step past its edge, as a swipe at the first or last page does. */
    private static void swipePastEdge(ViewPager pager, boolean forward) {
        // A fake drag needs begin, a drag, and end in this order. A negative offset pulls the
        // content left, toward the next page.
        pager.beginFakeDrag();
        pager.fakeDragBy(forward ? -400 : 400);
        pager.endFakeDrag();
    }

    @Test
    public void browsingPagesForwardAndBackAndUnstarringReloads() throws Exception {
        logIn("DRV", "amy", "pw-amy");
        // Twelve sub-questions are starred across eleven questions, with question 2 holding two.
        // Pages of ten sub-questions give 10 on the first page and 2 on the second, and unstarring
        // sub 101 leaves 1.
        int[][] subs = {{1, 11}, {2, 21}, {2, 22}, {3, 31}, {4, 41}, {5, 51}, {6, 61}, {7, 71}, {8, 81}, {9, 91}, {10, 101}, {11, 111}};
        for (int[] s : subs) {
            star(s[0], s[1]);
        }
        // The mode is set before the bank screen is built, so the grid shows only its two browse
        // cells.
        ConstValue.setExamMode(ConstValue.QUESTIONS_BROWSE_MODE);
        TestBankSelect bank = Robolectric.buildActivity(TestBankSelect.class).setup().get();
        GridView grid = bank.findViewById(R.id.grid_select);
        assertEquals(2, grid.getAdapter().getCount());
        PracticeTest.clickCell(grid, 1);
        TestActivity browse = open(nextStarted(bank));
        assertEquals(10, ConstValue.getQuestionsBrowseCount());
        ViewPager pager = browse.findViewById(R.id.test_viewpager);
        assertEquals(10, pager.getAdapter().getCount());

        // Swiping back past the first page shows the alert instead of loading anything.
        swipePastEdge(pager, false);
        assertTrue(dialogMessage().equals(browse.getString(R.string.last_qustion)));
        pressDialogButton(R.id.btn_pos);

        pager.setCurrentItem(9, false);
        // a page that fails to load leaves this one in place and paging on
        failing(500, "", "api/v1/exercise/user_questions");
        swipePastEdge(pager, true);
        waitFor("the failed page's dialog to close", () -> !loading(browse));
        assertEquals(10, pager.getAdapter().getCount());
        // A fresh base URL and Api.init() let the next page request reach the server again.
        ConstValue.setBaseUrl("https://equiz.example/");
        Api.init();
        swipePastEdge(pager, true);
        waitFor("the second page", () -> pager.getAdapter().getCount() == 2);
        assertTrue(shadowOf(page(browse, 0)).getLastLoadDataWithBaseURL().data.contains("Question 11"));

        // un-starring in the own list reloads the page without it
        browse.webViewClient.shouldOverrideUrlLoading(page(browse, 0), "runjs:runClickStar()");
        waitFor("the reloaded page", () -> pager.getAdapter().getCount() == 1);
        // The unstar reached the server, so sub 101 is gone from the list that was queried with 5.
        assertFalse(servers.quiz.userSubs("101", 5).contains(101));

        // Swiping back from the second page reloads the first page of ten.
        swipePastEdge(pager, false);
        waitFor("the first page", () -> pager.getAdapter().getCount() == 10);
    }

    @Test
    public void levelsAndTagsLoadTheirQuestions() {
        logIn("DRV", "amy", "pw-amy");
        TagSelect tags = Robolectric.buildActivity(TagSelect.class).setup().get();
        GridView levels = tags.findViewById(R.id.grid_level);
        // The level grid's sixth item is C2. Tapping cell 1 stores level id 2.
        assertEquals("C2", levels.getAdapter().getItem(5));
        PracticeTest.clickCell(levels, 1);
        TestActivity test = open(nextStarted(tags));
        assertEquals(2, ConstValue.getLevelId());
        assertEquals(ConstValue.LEVEL_TAG_MODE, ConstValue.getExamType());
        assertEquals(2, questionId());
        // No answer is picked here, yet the analysis still opens, and "next" loads more of the
        // level, reaching question 8.
        test.findViewById(R.id.bt_right).performClick();
        waitFor("the analysis", () -> ConstValue.getExamMode() == ConstValue.ANALYZE_MODE);
        test.findViewById(R.id.bt_right).performClick();
        waitFor("more of the level", () -> questionId() == 8);

        ListView list = tags.findViewById(R.id.tag_list);
        waitFor("the tags", () -> list.getAdapter() != null);
        // title, TOEIC, title, Office, Travel, Empty tag
        assertEquals(6, list.getAdapter().getCount());
        assertFalse(list.getAdapter().isEnabled(0));
        assertFalse(list.getAdapter().isEnabled(2));
        list.performItemClick(null, 1, 1);
        open(nextStarted(tags));
        assertEquals(1, ConstValue.getTagId());
        assertEquals(ConstValue.SPECIAL_HOT_TAG_MODE, ConstValue.getExamType());
        // The "Empty tag" row at position 5 has no questions, so it shows the alert instead of
        // starting a test.
        list.performItemClick(null, 5, 5);
        assertEquals(tags.getString(R.string.tag_questions_null), dialogMessage());
    }
}
